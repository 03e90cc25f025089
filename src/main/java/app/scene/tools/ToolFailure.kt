/*
 * Three ways of reporting trouble: ToolFailure for a call the model can put right, DirectorError
 * for a refused or failed director request, and ErrorMessages to choose a message that is not
 * blank for the user.
 */
package app.scene.tools

/**
 * A tool call that could not be made, which the model can put right: a run hands it to the model
 * as its message, what happened and the next step, and goes on.
 */
class ToolFailure(val observation: String, val nextStep: String) : RuntimeException() {
    override val message: String = "$observation\nNext: $nextStep"
}

/** The director refused or failed: [code] names why, [retryable] says whether trying again may help. */
class DirectorError(val code: String, override val message: String, val retryable: Boolean) : RuntimeException(message)

/** Error text for the user. */
object ErrorMessages {
    /** The error's own message, else [fallback]. */
    fun describe(error: Throwable, fallback: String): String = error.message?.takeIf { it.isNotBlank() } ?: fallback
}
