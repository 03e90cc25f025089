/*
 * Turns a model's `draw` call into a compiled picture. The id is checked first, then the script
 * JSON is parsed, with unknown block kinds rewritten to "box". A script with no steps gets a
 * default step before the shared ScriptRunner compiles it. A script that does not compile comes
 * back as reply text only. A compiled one gets warnings from SceneReviewer and from the optional
 * ClaimChecker, plus a summary reply, an event line and a drawing widget keyed by session and
 * picture id.
 */
package app.scene.tools

import com.altatix.client.Json
import com.altatix.client.response.WidgetResponse
import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptResult
import com.altatix.scene.script.ScriptStep

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.core.JacksonException
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ObjectNode

/**
 * The `draw` tool: compiles a picture script (blocks, links, zones, pins, steps). When it compiles,
 * the reply carries a drawing widget; otherwise the reply lists every problem so the script can be
 * fixed and drawn again.
 */
class VisualTool(
    private val claimChecker: ClaimChecker? = null,
) : AgentTool {
    override val name = "draw"
    override val title = "Drawing"
    override val kind = "show"
    override val readOnly = false

    override val description =
        "Draw a picture of parts and arrows, with optional steps that light parts and move dots along arrows, played on the picture. " +
            "Place it in your answer with a line ::visual{id}. Draw the same id again to change it. " +
            "Answers whether it compiles, with every problem.\n" +
            "Script: {title, blocks: [{id, label, kind, detail?, source?: {file, startLine, endLine}}], " +
            "links: [{from, to, label?, claim?}], zones?: [{id, label, blocks}], " +
            "pins?: [{id, block, text}], steps?: [{title, body: [lines], add: [block ids], focus?: " +
            "[block ids], flows?: [\"from>to\"], tags?: [{block, text}], ghosts?: [block ids], " +
            "callout?: {kind: insight|warn|next, text}}]}. " +
            "A block comes on in the step that adds it; with no steps, the whole picture is one step. " +
            "claim \"call\" on an arrow says code calls code (both blocks cited); it is checked against " +
            "the index. kind is a word for what a block is (user, service, database, queue, cache, " +
            "function, class, step, decision, value…); one the picture does not know is a plain box."
    override val concurrent = false

    override val schema =
        JsonObjectSchema
            .builder()
            .addStringProperty("id", "The picture's id, as ::visual{id} places it: \"stairs\".")
            .addStringProperty("script", "The whole picture as JSON, the shape above.")
            .required("id", "script")
            .build()

    override suspend fun execute(
        input: JsonNode,
        context: ToolContext,
    ): ToolReply {
        // A missing or non-text id reads as an empty string here, which then fails the pattern
        // because it needs at least one character.
        val id = input.path("id").asString("").trim()
        // The whole trimmed id must match: "stairs" and "step_2" pass, while "my picture" fails on
        // the space and a 41-character id fails on length.
        if (!ID_PATTERN.matches(id)) {
            throw ToolFailure(
                "id must be a short word: letters, digits, - or _.",
                nextStep = "give an id such as \"stairs\".",
            )
        }
        // Parsing failures surface as ToolFailure from parseScript, and ensureStep runs before
        // compiling so the runner always receives at least one step.
        val script =
            ensureStep(parseScript(input.path("script").asString("")))
        // A script that does not compile comes back with every problem and nothing drawn.
        val result = scriptRunner.run(script)
        if (result !is ScriptResult.Compiled) {
            return ToolReply(
                reply = "Not drawn. ${SceneTextRenderer.describeResult(result)}\nFix every problem and draw $id again.",
                event = "Did not compile",
            )
        }
        // A call the index does not confirm is still drawn (dashed) but listed among the warnings.
        val uncited = claimChecker?.findUncitedCalls(result.script).orEmpty()
        val warnings = SceneReviewer.reviewScene(result.script, result.scene) +
            uncited.map { "Not confirmed by the index, drawn dashed. $it" }
        // The channelId joins the session id and the picture id, so drawing the same id again in
        // one session produces the same channel. Both the event and the widget title fall back to
        // the id when the scene title is blank.
        return ToolReply(
            reply = buildString {
                // The step count picks the word: 1 gives "1 step", while 0 or 3 give "steps".
                append(
                    "Drawn: ${result.scene.blocks.size} parts, ${result.scene.links.size} arrows, " +
                        "${result.scene.steps.size} ${if (result.scene.steps.size == 1) "step" else "steps"}. " +
                        "Place it with ::visual{$id}.",
                )
                // Each warning goes on its own "- " line after the summary sentence.
                warnings.forEach { append("\n- $it") }
            },
            event = "${result.scene.title.ifBlank { id }} \u00b7 ${result.scene.steps.size} " +
                "${if (result.scene.steps.size == 1) "step" else "steps"}",
            widget =
                WidgetResponse(
                    channelId = "${context.sessionId()}:visual:$id",
                    type = "drawing",
                    title = result.scene.title.ifBlank { id },
                    data =
                        mapOf(
                            "visual" to id,
                            "scene" to result.scene,
                            "script" to result.script,
                            "warnings" to warnings,
                        ),
                ),
        )
    }

    /** The JSON text → typed script. */
    private fun parseScript(json: String): SceneScript =
        try {
            // If "blocks" is absent, path yields a missing node with no elements, so the loop does
            // nothing. Entries that are not objects are skipped and left to the typed conversion.
            val node = Json.mapper.readTree(json)
            // A kind the drawer does not know is drawn as a plain box, not a broken script.
            node.path("blocks").filter { it is ObjectNode }.forEach { block ->
                val kind = block.path("kind").asString("").trim()
                // The trimmed kind is only used for the lookup, so a block with kind "gizmo"
                // becomes "box" in the tree before conversion.
                if (BlockKindRegistry.kindOf(kind) == null) (block as ObjectNode).put("kind", "box")
            }
            // A tree whose shape does not fit SceneScript also throws a JacksonException here,
            // caught below like malformed JSON.
            Json.mapper.treeToValue(node, SceneScript::class.java)
        } catch (e: JacksonException) {
            // originalMessage gives the parser's message without the location suffix.
            throw ToolFailure(
                "That is not a picture's script: ${e.originalMessage}",
                nextStep = "send the script as JSON, the shape in the tool's description.",
            )
        }

    companion object {
        /**
         * Ids are 1 to 40 characters of ASCII letters, digits, underscore or hyphen.
         */
        private val ID_PATTERN = Regex("[A-Za-z0-9_-]{1,40}")
        /**
         * One runner is shared by every VisualTool instance, and it is built on the same
         * BlockKindRegistry that parseScript uses to normalize kinds.
         */
        private val scriptRunner = ScriptRunner(BlockKindRegistry)

        /** A script with no steps gets one, on which every block appears. */
        fun ensureStep(
            script: SceneScript,
        ): SceneScript =
            if (script.steps.isNotEmpty()) {
                // A script that has any step passes unchanged. Otherwise, a script with an empty
                // title and blocks a and b gets one step titled "The picture" that adds [a, b].
                script
            } else {
                // Provide a single default step that introduces all blocks.
                script.copy(
                    steps =
                        listOf(
                            ScriptStep(
                                title = script.title.ifBlank { "The picture" },
                                add = script.blocks.map { it.id },
                            ),
                        ),
                )
            }
    }
}
