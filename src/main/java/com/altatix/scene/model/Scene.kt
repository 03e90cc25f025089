/*
 * Holds the compiled scene that a player reads. It mirrors the script types, but it is resolved:
 * each step carries its full stage and focus, its flows are typed with enums, and the script's
 * tags arrive as badges. Phases, zones, pins, pages, metrics, panels, peeks and logs are reused
 * from the script types unchanged. Plays hold whole SceneSteps, so a scene nests: a step can
 * contain ways and variants that are complete steps in turn. Every enum writes as its lowercase
 * id.
 */
package com.altatix.scene.model

import com.altatix.diagram.DiagramSource
import com.altatix.scene.script.ScriptLog
import com.altatix.scene.script.ScriptMetric
import com.altatix.scene.script.ScriptPage
import com.altatix.scene.script.ScriptPanel
import com.altatix.scene.script.ScriptPeek
import com.altatix.scene.script.ScriptPhase
import com.altatix.scene.script.ScriptPin
import com.altatix.scene.script.ScriptZone
import com.fasterxml.jackson.annotation.JsonValue

/**
 * A compiled scene, as the reader plays it: every step says in full what is on stage, what it is
 * about and what moves, so a player needs nothing from the steps before.
 */
data class Scene(
    val title: String,
    val summary: String,
    val view: SceneView,
    val phases: List<ScriptPhase>,
    val blocks: List<SceneBlock>,
    val links: List<SceneLink>,
    val zones: List<ScriptZone>,
    val pins: List<ScriptPin>,
    val pages: List<ScriptPage>,
    val notes: String,
    val steps: List<SceneStep>,
)

/** How the scene is drawn. Jackson writes each as its id. */
enum class SceneView(@get:JsonValue val id: String) {
    /**
     * A script's free-text view must be one of these ids; any other, such as "board", is refused
     * with "view is floor or relay".
     */
    FLOOR("floor"),
    RELAY("relay"),
}

/** A block with its kind as the registry names it. */
data class SceneBlock(
    val id: String,
    val label: String,
    val kind: String,
    val detail: String,
    val tone: String?,
    val source: DiagramSource?,
    val path: String?,
    val logo: String?,
    val image: String?,
)

/** A link, keyed by [id]: the script's id, else "from>to". */
data class SceneLink(
    val id: String,
    val from: String,
    val to: String,
    val label: String,
    val expected: Boolean,
    val tone: String?,
    val claim: String?,
)

/**
 * A ScriptStep lists only what it adds or removes, but a SceneStep carries the whole stage, so any
 * step can be drawn alone. The script's tags become badges here, and its string kinds become
 * enums.
 */
data class SceneStep(
    val title: String,
    val short: String?,
    val phase: String?,
    /** Every block on stage in this step, in order. */
    val shown: List<String>,
    /** The blocks the step is about, lit. */
    val focus: List<String>,
    val flows: List<SceneFlow>,
    val badges: List<SceneBadge>,
    val alerts: List<String>,
    val metrics: List<ScriptMetric>,
    val panel: ScriptPanel?,
    val callout: SceneCallout?,
    val counters: List<SceneCounter>,
    val gates: List<SceneGate>,
    val ghosts: List<String>,
    val linePeeks: List<DiagramSource?>,
    val peek: ScriptPeek?,
    val play: ScenePlay?,
    val log: ScriptLog?,
    val page: String?,
    val body: List<String>,
)

/** Dots along the link keyed [link]; [reverse] when they walk it from its end to its start. */
data class SceneFlow(
    val link: String,
    val reverse: Boolean,
    val both: Boolean,
    val carry: String?,
    val back: String?,
    val kind: FlowKind,
    val backKind: FlowKind?,
    val dots: Int?,
    val wait: Double?,
)

/**
 * A script flow's kind is matched against these ids. An unknown one, such as "slow", is refused,
 * and the refusal lists all five.
 */
enum class FlowKind(@get:JsonValue val id: String) {
    REQUEST("request"),
    WRITE("write"),
    HEAVY("heavy"),
    ERROR("error"),
    DROPPED("dropped"),
}

/** A pill over a block. */
data class SceneBadge(val block: String, val text: String, val icon: String?, val meter: Double?)

/**
 * Carries a ScriptCounter's fields unchanged into the compiled step.
 */
data class SceneCounter(val block: String, val label: String, val value: Int, val from: Int?)

/**
 * Carries the script's gate for [block], open or shut, into this step.
 */
data class SceneGate(val block: String, val open: Boolean)

/**
 * Carries the script's callout text; its string kind is turned into a CalloutKind.
 */
data class SceneCallout(val kind: CalloutKind, val text: String)

/**
 * A script callout's kind must be one of these ids.
 */
enum class CalloutKind(@get:JsonValue val id: String) {
    INSIGHT("insight"),
    WARN("warn"),
    NEXT("next"),
}

/** A question to the reader, with the steps each way leads through or each knob value shows. */
data class ScenePlay(
    val kind: PlayKind,
    val prompt: String,
    val answer: String?,
    val why: String?,
    val hints: List<String>,
    val ways: List<SceneWay>,
    val label: String?,
    val variants: List<SceneVariant>,
)

/**
 * A script play's kind must be one of these; "quiz" is refused. A predict answers with a block on
 * stage, a pick and a break carry ways, and a knob carries a label and 2 to 5 variants.
 */
enum class PlayKind(@get:JsonValue val id: String) {
    PREDICT("predict"),
    PICK("pick"),
    BREAK("break"),
    KNOB("knob"),
}

/**
 * A pick's labelled choice, or a break's downed [block], with its 1 to 3 steps already compiled
 * into full SceneSteps.
 */
data class SceneWay(val label: String, val block: String?, val steps: List<SceneStep>)

/** One knob value and the step as it looks at that value. */
data class SceneVariant(val value: String, val step: SceneStep)
