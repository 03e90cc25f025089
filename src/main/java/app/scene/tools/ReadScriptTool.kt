/*
 * Gives the agent the whole draft as text by passing the host's script, its current compile result
 * and the requested page of steps to the renderer together.
 */
package app.scene.tools

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

class ReadScriptTool(private val host: ScriptDraft) : AgentTool {

    override val name = "read_script"
    override val title = "Reading the scene"
    override val description =
        "The scene script as it stands: its blocks, links, zones and notes, its steps (6 a page), " +
            "and whether it compiles, with every problem."

    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addIntegerProperty("page", "Which page of steps, from 1.")
        .build()

    override suspend fun execute(input: JsonNode, context: ToolContext): ToolReply {
        // A missing page defaults to 1, and the renderer decides how steps are split into pages.
        val page = input.path("page").asInt(1)

        return ToolReply(
            reply = SceneTextRenderer.describeScript(host.script, host.currentResult(), page),
            event = "Read the scene",
        )
    }
}
