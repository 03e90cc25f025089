/*
 * Replaces the draft with a whole script: the agent's JSON text is parsed into a SceneScript and
 * handed to the host, and the compile outcome is described back.
 */
package app.scene.tools

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

class WriteScriptTool(private val host: ScriptDraft) : AgentTool {

    override val name = "write_script"
    override val title = "Writing the scene"

    override val description =
        "Replace the scene with a whole script (JSON, the shape in your instructions). " +
            "Answers whether it compiles, with every problem to fix with edit_script."

    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("script", "The whole scene script as JSON.")
        .required("script")
        .build()

    override suspend fun execute(input: JsonNode, context: ToolContext): ToolReply {
        // SceneScriptType carries the target type to the parser, and if parseJson throws,
        // applyDraft is never reached, so the draft stays as it was.
        val script = SceneJson.parseJson(input.path("script").asString(""), SceneScriptType(), "a scene script")
        val result = host.applyDraft(script)

        return ToolReply(
            reply = SceneJson.describeChange(result),
            event = "Wrote the scene",
        )
    }
}
