/*
 * Turns each edit into a pure transform: applyTo returns a copy of the script and never changes
 * the one passed in. Set edits upsert by key through put, so a matching item is replaced in place
 * and a new one is appended. Remove edits go through without, which requires the key to exist and
 * lists the keys that do. Step edits take positions counted from 1 and check them through
 * stepIndex. Every failure is an IllegalArgumentException from require, worded as advice for the
 * model. Edits do not check consistency: removing a block leaves untouched any links and steps
 * that still name it, and the compiler catches that later.
 */
package com.altatix.scene.script.edit

import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptBlock
import com.altatix.scene.script.ScriptLink
import com.altatix.scene.script.ScriptPin
import com.altatix.scene.script.ScriptStep
import com.altatix.scene.script.ScriptZone
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * One change to a scene script, read from `{"op": ...}`. [applyTo] gives the changed script, or
 * throws IllegalArgumentException, with what to do instead, when the change cannot be made.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "op")
@JsonSubTypes(
    JsonSubTypes.Type(SetHeading::class, name = "set_heading"),
    JsonSubTypes.Type(SetBlock::class, name = "set_block"),
    JsonSubTypes.Type(RemoveBlock::class, name = "remove_block"),
    JsonSubTypes.Type(SetLink::class, name = "set_link"),
    JsonSubTypes.Type(RemoveLink::class, name = "remove_link"),
    JsonSubTypes.Type(SetStep::class, name = "set_step"),
    JsonSubTypes.Type(InsertStep::class, name = "insert_step"),
    JsonSubTypes.Type(RemoveStep::class, name = "remove_step"),
    JsonSubTypes.Type(MoveStep::class, name = "move_step"),
    JsonSubTypes.Type(SetPin::class, name = "set_pin"),
    JsonSubTypes.Type(RemovePin::class, name = "remove_pin"),
    JsonSubTypes.Type(SetZone::class, name = "set_zone"),
    JsonSubTypes.Type(RemoveZone::class, name = "remove_zone"),
)
/**
 * The interface is sealed, so the classes in this file are the whole set; an op name missing from
 * the JsonSubTypes list fails when the JSON is read.
 */
sealed interface ScriptEdit {
    fun applyTo(script: SceneScript): SceneScript
}

/** Sets the title and the summary; one left out stays as it is. */
data class SetHeading(val title: String? = null, val summary: String? = null) : ScriptEdit {
    /**
     * Null means the field was left out, so neither field can be cleared to null; an empty string
     * does replace it.
     */
    override fun applyTo(script: SceneScript) =
        script.copy(title = title ?: script.title, summary = summary ?: script.summary)
}

/** Replaces the block with this block's id, or adds it. */
data class SetBlock(val block: ScriptBlock) : ScriptEdit {
    /**
     * Matching is by id, so a replaced block keeps its place in the list and a new block goes
     * last.
     */
    override fun applyTo(script: SceneScript) = script.copy(blocks = put(script.blocks, block) { it.id })
}

data class RemoveBlock(val id: String) : ScriptEdit {
    /**
     * Only the block list changes; links, zones and steps that name the id are left as they are.
     */
    override fun applyTo(script: SceneScript) =
        script.copy(blocks = without(script.blocks, id, "block", ScriptBlock::id))
}

/** Replaces the link with this link's key, or adds it. */
data class SetLink(val link: ScriptLink) : ScriptEdit {
    /**
     * Matching is by key(), so giving a link an id it lacked adds a second link instead of
     * replacing the "from>to" one.
     */
    override fun applyTo(script: SceneScript) = script.copy(links = put(script.links, link) { it.key() })
}

data class RemoveLink(val key: String) : ScriptEdit {
    /**
     * The key is the id when one is set, so a link with an id cannot be removed by its "from>to"
     * form.
     */
    override fun applyTo(script: SceneScript) =
        script.copy(links = without(script.links, key, "link", ScriptLink::key))
}

/** Replaces step [at], from 1. */
data class SetStep(val at: Int, val step: ScriptStep) : ScriptEdit {
    /**
     * stepIndex runs before the assignment, so a bad position throws before the copied list is
     * changed.
     */
    override fun applyTo(script: SceneScript) =
        script.copy(steps = script.steps.toMutableList().also { it[stepIndex(script, at)] = step })
}

/** Puts [step] in place [at], from 1; the steps from there move one on. */
data class InsertStep(val at: Int, val step: ScriptStep) : ScriptEdit {
    override fun applyTo(script: SceneScript): SceneScript {
        // size + 1 is allowed so that a step can go last; on a script with no steps only 1 passes.
        require(at in 1..script.steps.size + 1) {
            "a step can be inserted at 1 to ${script.steps.size + 1}, not at $at"
        }
        // Inserting at 2 into [A, B] calls add(1, new) and gives [A, new, B].
        return script.copy(steps = script.steps.toMutableList().also { it.add(at - 1, step) })
    }
}

data class RemoveStep(val at: Int) : ScriptEdit {
    /**
     * Removing the only step leaves an empty list, which the compiler then refuses with "the scene
     * has no steps".
     */
    override fun applyTo(script: SceneScript) =
        script.copy(steps = script.steps.toMutableList().also { it.removeAt(stepIndex(script, at)) })
}

/** Moves step [from] so that it becomes step [to]. */
data class MoveStep(val from: Int, val to: Int) : ScriptEdit {
    override fun applyTo(script: SceneScript): SceneScript {
        val steps = script.steps.toMutableList()
        // Both positions are checked against the original size before the move.
        val moved = steps.removeAt(stepIndex(script, from))
        // After the removal the list is one shorter, so the top position becomes an append. With
        // [A, B, C], moving 1 to 3 gives [B, C] and then [B, C, A]; moving 3 to 1 gives [A, B] and
        // then [C, A, B].
        steps.add(stepIndex(script, to), moved)
        return script.copy(steps = steps)
    }
}

data class SetPin(val pin: ScriptPin) : ScriptEdit {
    /**
     * Pins are upserted by id, as blocks are.
     */
    override fun applyTo(script: SceneScript) = script.copy(pins = put(script.pins, pin) { it.id })
}

data class RemovePin(val id: String) : ScriptEdit {
    override fun applyTo(script: SceneScript) = script.copy(pins = without(script.pins, id, "pin", ScriptPin::id))
}

data class SetZone(val zone: ScriptZone) : ScriptEdit {
    /**
     * Zones are upserted by id; the zone's block list is replaced whole, not merged.
     */
    override fun applyTo(script: SceneScript) = script.copy(zones = put(script.zones, zone) { it.id })
}

data class RemoveZone(val id: String) : ScriptEdit {
    override fun applyTo(script: SceneScript) =
        script.copy(zones = without(script.zones, id, "zone", ScriptZone::id))
}

/** [item] in place of the one with its key, else added at the end. */
private fun <T> put(items: List<T>, item: T, key: (T) -> String): List<T> {
    // Only the first match is replaced, so when keys repeat the later copies stay.
    val at = items.indexOfFirst { key(it) == key(item) }
    return if (at < 0) items + item else items.toMutableList().also { it[at] = item }
}

/** [items] less the one keyed [id], which must be there. */
private fun <T> without(items: List<T>, id: String, what: String, key: (T) -> String): List<T> {
    // The message lists the keys present, or "none". Removing zone z from zones a and b says
    // "there is no zone z; the zones are: a, b".
    require(items.any { key(it) == id }) {
        "there is no $what $id; the ${what}s are: ${items.joinToString { key(it) }.ifEmpty { "none" }}"
    }
    // filterNot drops every item with that key, so repeated keys all go at once.
    return items.filterNot { key(it) == id }
}

/** The index of step [at], counted from 1, which must exist. */
private fun stepIndex(script: SceneScript, at: Int): Int {
    require(at in 1..script.steps.size) {
        // With no steps, no position is valid, so the message points to insert_step at 1.
        if (script.steps.isEmpty()) "there is no step $at: the scene has no steps yet; insert_step at 1"
        else "there is no step $at: the steps are 1 to ${script.steps.size}"
    }
    return at - 1
}
