/*
 * Links a scene block to a checked line range of a project file. Execute finds the block in the
 * session's script, gets the file's line count from lineCounter, and rejects any range outside it.
 * It then hands the session a SetBlock edit carrying the new source, and each refusal is a
 * ToolFailure with a next step.
 */
package app.scene.tools

import com.altatix.diagram.DiagramSource
import com.altatix.scene.script.edit.SetBlock
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** The `cite` tool: ties a block to the lines it stands for, the reader then opens them. */
class CiteTool(
    private val session: ScriptDraft,
    private val lineCounter: suspend (String) -> Int?,
) : AgentTool {
    override val name = "cite"
    override val title = "Citing the code"

    override val description =
        "Tie a block to the lines it stands for (a function's own lines, as read): " +
            "the reader opens them by clicking the block. The file and lines are checked."

    override val schema: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty("block", "The block's id.")
            .addStringProperty("file", "The file, as listed.")
            .addIntegerProperty("start_line", "The first line.")
            .addIntegerProperty("end_line", "The last line.")
            .required("block", "file", "start_line", "end_line")
            .build()

    override suspend fun execute(input: JsonNode, context: ToolContext): ToolReply {
        val blockId = input.path("block").asString("")
        val file = input.path("file").asString("").trim()
        val start = input.path("start_line").asInt(0)
        // A missing end_line falls back to start, so leaving it out cites the single line start.
        val end = input.path("end_line").asInt(start)
        val block =
            session.script.blocks.firstOrNull { it.id == blockId }
                ?: throw ToolFailure(
                    "There is no block $blockId.",
                    "cite a block of the scene, by its id.",
                )
        // A null count from lineCounter is taken to mean the file is not in the project.
        val lines =
            lineCounter(file)
                ?: throw ToolFailure(
                    "There is no file $file in the project.",
                    "use a path as list_files or search_code gives it.",
                )
        // Passes only when 1 <= start <= end <= lines: for a 40-line file, 10 to 5 fails because
        // 10 is not in 1..5, and 30 to 45 fails because 45 > 40.
        if (start !in 1..end || end > lines) {
            throw ToolFailure(
                "$file has lines 1 to $lines; $start to $end is not within them.",
                "read the code again and cite its exact lines.",
            )
        }
        // The block is replaced whole with only its source changed, through the same edit path
        // that edit_script uses.
        session.applyEdits(listOf(SetBlock(block.copy(source = DiagramSource(file, start, end)))))
        // The first text gives the full path and range, while the second keeps only the name after
        // the last '/' and the start line.
        return ToolReply(
            "Cited $file:$start-$end on $blockId.",
            "Cited ${file.substringAfterLast('/')}:$start",
        )
    }
}
