package app.scene.tools

import com.altatix.scene.script.ScriptPage
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * [AgentTool] that writes a page of the scene: a small interactive the floor cannot draw. The
 * markup is not echoed back in the reply.
 */
class WritePageTool(
    private val session: ScriptDraft,
    private val writer: suspend (goal: String, context: String) -> String?,
) : AgentTool {

    override val name = "explain_page"
    override val title = "Writing an explainer page"
    override val description =
        "Have the explainer agent write a page that a step shows in place of the floor: something to play with that the floor cannot draw (a guessing game, data moving through an algorithm, a toy). Give id, title and goal (what it shows and how the reader plays with it); then show it with page on a step (edit_script). It takes a minute; one or two a scene at most."
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("id", "The page's id, as a step names it: \"guess\".")
        .addStringProperty("title", "What it explains, in a few words.")
        .addStringProperty("goal", "What it shows and how the reader plays with it, with the example to use.")
        .required("id", "title", "goal")
        .build()

    override suspend fun execute(input: JsonNode, context: ToolContext): ToolReply {
        // A missing field reads as the empty string, and trimming makes an all-blank value count
        // as missing too.
        val id = input.path("id").asString("").trim()
        val title = input.path("title").asString("").trim()
        val goal = input.path("goal").asString("").trim()
        // A reply is returned instead of a ToolFailure, and nothing is written to the draft.
        if (id.isEmpty() || title.isEmpty() || goal.isEmpty()) {
            return ToolReply("Give id, title and goal.", "Not written")
        }
        val html = writer(
            goal,
            "A page in the scene \"${session.script.title}\", titled \"$title\", shown at a step in place of the floor.",
        ) ?: return ToolReply(
            "The page could not be written. Tell that step on the floor instead.",
            "Not written",
        )
        // The script is read again after the writer returns, so the copy starts from the draft as
        // it stands after that wait.
        val script = session.script
        // A page with the same id is replaced.
        session.applyDraft(
            script.copy(pages = script.pages.filterNot { it.id == id } + ScriptPage(id, title, goal, html)),
        )
        return ToolReply(
            "Page $id is written, checked and looked at. Show it with page \"$id\" on the step that should play it (edit_script).",
            "Wrote page $id",
        )
    }
}
