/*
 * Applies a batch of scene edits that the model sends as one JSON string, and reports the outcome.
 * Execute parses the array into ScriptEdit values, passes the whole list to the session in a
 * single applyEdits call, and turns the resulting change into text.
 */
package app.scene.tools

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** The `edit_script` tool: applies a list of edits to the scene and answers whether it compiles. */
class EditScriptTool(
    private val session: ScriptDraft,
) : AgentTool {
    override val name = "edit_script"
    override val title = "Changing the scene"

    override val description =
        "Change the scene with a JSON array of edits, each with an op: " +
            "set_heading {title, summary}, set_block {block}, remove_block {id}, " +
            "set_link {link}, remove_link {key}, set_step {at, step}, insert_step {at, step}, " +
            "remove_step {at}, move_step {from, to}, set_pin {pin with id}, remove_pin {id}, " +
            "set_zone {zone}, remove_zone {id}. Steps count from 1. Answers whether the scene " +
            "compiles, with every problem."

    override val schema: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty("edits", "A JSON array of edits.")
            .required("edits")
            .build()

    override suspend fun execute(input: JsonNode, context: ToolContext): ToolReply {
        // The edits arrive as a string holding the array, so they are parsed here, and JSON that
        // cannot be parsed becomes a ToolFailure before anything is applied.
        val edits =
            SceneJson.parseJson(input.path("edits").asString(""), EditListType(), "a list of edits")
        val change = session.applyEdits(edits)
        // The text opens with whether the change was applied and then gives the compile result, so
        // problems are reported even when nothing changed.
        val text = SceneJson.describeChange(change)
        // Counts the edits sent, not those applied: one gives "(1 edit)" and three give "(3
        // edits)".
        val summary = "Changed the scene (${edits.size} ${if (edits.size == 1) "edit" else "edits"})"
        return ToolReply(text, summary)
    }
}
