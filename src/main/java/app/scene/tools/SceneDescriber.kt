package app.scene.tools

/**
 * The facts of the script: the block kinds this build draws and the fields a script and a
 * step take, written out so the writing step sees the real names.
 */
object SceneDescriber {
    /** The block kinds known to the kind registry, comma-separated. */
    fun blockKindNames(): String = BlockKindRegistry.kindNames().joinToString(", ")

    /** The fields a script and a step take, with what each is for. */
    fun describeFields(): String {
        // The names are read from the schema and the registry on every call, so the text follows
        // what this build defines.
        return buildString {
            appendLine("Script fields:")
            ExplainerSchema.getSceneFields().forEach { (name, purpose) ->
                appendLine("- $name: $purpose")
            }
            appendLine("Step fields:")
            ExplainerSchema.getStepFields().forEach { (name, purpose) ->
                appendLine("- $name: $purpose")
            }
            // This part has no trailing newline, so the text ends on its full stop.
            append("Block kinds: ${blockKindNames()}.")
        }
    }
}
