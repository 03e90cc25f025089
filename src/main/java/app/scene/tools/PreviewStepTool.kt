/*
 * Describes one step of the draft scene for the agent. The host's current compile result decides
 * the path: a compiled scene is rendered at the requested step, and a refused one becomes a
 * ToolFailure that lists its problems and points the agent to edit_script.
 */
package app.scene.tools

import com.altatix.scene.script.ScriptResult
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

class PreviewStepTool(private val host: ScriptDraft) : AgentTool {

    override val name = "preview_step"
    override val title = "Looking at a step"
    override val description =
        "What the reader sees at step N (from 1): what is on stage, what the step is about, what moves " +
            "where carrying what, the words, what it asks, the notes in view."
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addIntegerProperty("step", "The step, from 1.")
        .required("step")
        .build()

    override suspend fun execute(input: JsonNode, context: ToolContext): ToolReply {
        val result = host.currentResult()
        // The step is read twice, once for the reply and once for the event text, and a missing
        // step falls back to 1 in both.
        return when (result) {
            is ScriptResult.Compiled -> ToolReply(
                reply = SceneTextRenderer.describeSceneStep(result.scene, input.path("step").asInt(1)),
                event = "Looked at step ${input.path("step").asInt(1)}",
            )
            is ScriptResult.Refused ->
                throw ToolFailure(
                    observation = SceneTextRenderer.describeResult(result),
                    nextStep = "fix these with edit_script, then preview again.",
                )
        }
    }
}
