/*
 * Gives the outcome of a compile or of a batch of edits. A ScriptPath is plain text built from a
 * root, such as "step 2", with child parts joined by spaces. A ScriptProblem prints as "path:
 * message". A run either yields the script together with its scene, or refuses with every problem
 * it found rather than only the first.
 */
package com.altatix.scene.script

import com.altatix.scene.model.Scene

/** Where in a script (or in a batch of edits) a problem is, as the model reads it. */
class ScriptPath private constructor(private val text: String) {
    /** A part inside this one: "step 2 flows 1". */
    fun child(part: String) = ScriptPath("$text $part")

    override fun toString() = text
    /**
     * Equality and hashing go by the text alone, so two paths built the same way are equal.
     */
    override fun equals(other: Any?) = other is ScriptPath && other.text == text
    override fun hashCode() = text.hashCode()

    companion object {
        /** The [n]-th edit of a batch, from 1. */
        fun item(n: Int) = ScriptPath("edit $n")
        fun block(id: String) = ScriptPath("block $id")
        fun link(key: String) = ScriptPath("link $key")
        fun zone(id: String) = ScriptPath("zone $id")
        fun pin(id: String) = ScriptPath("pin $id")
        /** Step [n], from 1. */
        fun step(n: Int) = ScriptPath("step $n")
        // A path made of just a field name, as in "view: ..." or "steps: ...".
        fun field(name: String) = ScriptPath(name)
    }
}

/** What is wrong, and where; read as "<path>: <message>". */
data class ScriptProblem(val path: ScriptPath, val message: String) {
    override fun toString() = "$path: $message"
}

/** A script compiled to its scene, or refused with every problem found. */
sealed class ScriptResult {
    /**
     * Keeps the script next to its scene, so a caller holds the exact source of what was compiled.
     */
    data class Compiled(val script: SceneScript, val scene: Scene) : ScriptResult()
    data class Refused(val problems: List<ScriptProblem>) : ScriptResult()
}
