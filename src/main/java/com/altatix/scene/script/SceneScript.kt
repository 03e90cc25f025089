/*
 * Holds a scene script as the model writes it, before it is checked. Nearly every field has a
 * default, so sparse JSON still reads. Kinds, views, flow kinds, callout kinds and play kinds stay
 * plain strings here, and the compiler checks them against its lists later. Steps mostly describe
 * change, through add and remove, and may replace the stage outright with stage. Links are named
 * by key() throughout, and a flow may be written as a bare key string. Edits and the compiler both
 * work on this type, and the compiled Scene reuses several of its small types as they are.
 */
package com.altatix.scene.script

import com.altatix.diagram.DiagramSource
import com.fasterxml.jackson.annotation.JsonCreator

/**
 * A scene as the model writes it: the cast (blocks, links, zones, pins), the pages and phases,
 * and the steps that tell the story. The field names are those the model is shown.
 */
data class SceneScript(
    val title: String,
    val summary: String = "",
    val view: String? = null,
    val phases: List<ScriptPhase> = emptyList(),
    val blocks: List<ScriptBlock> = emptyList(),
    val links: List<ScriptLink> = emptyList(),
    val zones: List<ScriptZone> = emptyList(),
    val pins: List<ScriptPin> = emptyList(),
    val pages: List<ScriptPage> = emptyList(),
    val steps: List<ScriptStep> = emptyList(),
    val notes: String = "",
)

/** A part of the picture; [source] the lines it stands for. */
data class ScriptBlock(
    val id: String,
    val label: String,
    val kind: String,
    val detail: String = "",
    val tone: String? = null,
    val source: DiagramSource? = null,
    val path: String? = null,
    val logo: String? = null,
    val image: String? = null,
)

/** What can travel from one block to another; [claim] "call" when it says code calls code. */
data class ScriptLink(
    val from: String,
    val to: String,
    val label: String = "",
    val id: String? = null,
    val expected: Boolean = false,
    val tone: String? = null,
    val claim: String? = null,
) {
    /** How steps and edits name the link: its id, else "from>to". */
    fun key(): String = id ?: "$from>$to"
}

/**
 * A named group of blocks, given by their ids; set_zone replaces a zone with the same id and
 * remove_zone drops it.
 */
data class ScriptZone(val id: String, val label: String, val blocks: List<String> = emptyList(), val tone: String? = null)

/**
 * A note pinned to the block [block]; set_pin replaces any pin with the same id, otherwise it adds
 * a new one.
 */
data class ScriptPin(val id: String, val block: String, val text: String, val title: String? = null, val image: String? = null)

/** An explainer page a step may show in place of the floor; [html] is null until it is written. */
data class ScriptPage(val id: String, val title: String, val goal: String, val html: String? = null)

/**
 * A named stretch of the story. Once a script names any phases, every step must name one of them,
 * and eight phases are refused as too many.
 */
data class ScriptPhase(
    val name: String,
    val verb: String = "",
    val does: String = "",
    val tone: String? = null,
    val source: DiagramSource? = null,
)

/** One step of the story: what comes on stage, what it is about, what moves, and what it says. */
data class ScriptStep(
    val title: String,
    val short: String? = null,
    val phase: String? = null,
    val add: List<String> = emptyList(),
    val remove: List<String> = emptyList(),
    val stage: List<String>? = null,
    val focus: List<String>? = null,
    val flows: List<ScriptFlow> = emptyList(),
    val tags: List<ScriptTag> = emptyList(),
    val alerts: List<String> = emptyList(),
    val metrics: List<ScriptMetric> = emptyList(),
    val panel: ScriptPanel? = null,
    val callout: ScriptCallout? = null,
    val counters: List<ScriptCounter> = emptyList(),
    val gates: List<ScriptGate> = emptyList(),
    val ghosts: List<String> = emptyList(),
    val linePeeks: List<DiagramSource?> = emptyList(),
    val peek: ScriptPeek? = null,
    val play: ScriptPlay? = null,
    val log: ScriptLog? = null,
    val page: String? = null,
    val body: List<String> = emptyList(),
)

/** Dots along a link, named by its key; also read from a bare "from>to" string. */
data class ScriptFlow @JsonCreator(mode = JsonCreator.Mode.PROPERTIES) constructor(
    val link: String,
    val reverse: Boolean = false,
    val dots: Int? = null,
    val kind: String? = null,
    val carry: String? = null,
    val both: Boolean = false,
    val back: String? = null,
    val backKind: String? = null,
    val wait: Double? = null,
) {
    // Lets Jackson read a flow written as a bare string. The DELEGATING creator takes the whole
    // string as the link and leaves every other field at its default, so "user>api" reads the same
    // as ScriptFlow("user>api").
    companion object {
        /**
         * Makes the creator a static method of ScriptFlow, where Jackson looks for factory
         * creators.
         */
        @JvmStatic
        @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
        fun of(link: String) = ScriptFlow(link)
    }
}

/**
 * Becomes a SceneBadge on [block] in the compiled step; the icon and the meter are optional.
 */
data class ScriptTag(val block: String, val text: String, val icon: String? = null, val meter: Double? = null)

/**
 * Goes into the compiled step unchanged, since SceneStep uses this same type for its metrics.
 */
data class ScriptMetric(val label: String, val value: String, val tone: String? = null, val icon: String? = null)

/**
 * SceneStep reuses this type as it is; each row is a label and a value with an optional mark.
 */
data class ScriptPanel(val title: String, val rows: List<ScriptPanelRow> = emptyList())

data class ScriptPanelRow(val label: String, val value: String, val mark: String? = null)

/**
 * [kind] is a string here; the compiler turns it into a CalloutKind: insight, warn or next.
 */
data class ScriptCallout(val kind: String, val text: String)

/**
 * Becomes a SceneCounter with the same fields.
 */
data class ScriptCounter(val block: String, val label: String, val value: Int, val from: Int? = null)

/**
 * Becomes a SceneGate with the same fields.
 */
data class ScriptGate(val block: String, val open: Boolean)

/**
 * Goes into the compiled step unchanged; both line bounds are optional.
 */
data class ScriptPeek(val block: String, val startLine: Int? = null, val endLine: Int? = null)

/** A question to the reader: predict, pick, break or knob. */
data class ScriptPlay(
    val kind: String,
    val prompt: String,
    val answer: String? = null,
    val why: String? = null,
    val hints: List<String> = emptyList(),
    val ways: List<ScriptWay> = emptyList(),
    val label: String? = null,
    val variants: List<ScriptVariant> = emptyList(),
)

/** A way the reader may choose (pick), or a block taken down (break), with the steps that follow. */
data class ScriptWay(val label: String = "", val block: String? = null, val steps: List<ScriptStep> = emptyList())

/** One value of a knob, with what it adds to the step. */
data class ScriptVariant(
    val value: String,
    val metrics: List<ScriptMetric> = emptyList(),
    val tags: List<ScriptTag> = emptyList(),
    val alerts: List<String> = emptyList(),
    val flows: List<ScriptFlow> = emptyList(),
    val counters: List<ScriptCounter> = emptyList(),
    val gates: List<ScriptGate> = emptyList(),
    val callout: ScriptCallout? = null,
)

/** A step's line in a relay's log. */
data class ScriptLog(val subject: String, val outcome: String = "", val mark: String? = null)
