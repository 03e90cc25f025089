/*
 * Holds the fixed list of block kinds a script may use and maps a written kind onto one of them;
 * the script compiler checks every block against it.
 */
package app.scene.tools

/** The kinds of block this build draws. */
object BlockKindRegistry {
    private val kinds = listOf(
        "user", "service", "database", "queue", "cache", "function", "class", "step", "decision", "value", "box",
    )

    /** The known kind this name means (case and spaces aside), or null for one not drawn. */
    fun kindOf(name: String): String? = name.trim().lowercase().takeIf { it in kinds }

    fun kindNames(): List<String> = kinds
}
