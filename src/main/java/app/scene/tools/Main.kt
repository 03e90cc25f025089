/*
 * Command-line entry point. It builds the director from environment settings, with the current
 * folder as the workspace, and dispatches on the first argument: a scene, a revise or play of a
 * script file, or an explanation. Replies and widgets are printed as pretty JSON. Known refusals
 * end the process with status 1; a wrong command prints the usage text and ends with status 2. It
 * also supplies the line counter and the one-shot page writer.
 */
package app.scene.tools

import com.altatix.chatagent.maker.MakerWording
import com.altatix.client.Json
import com.altatix.client.response.WidgetResponse
import com.altatix.scene.script.SceneScript
import com.altatix.scenedirector.DirectorMode
import com.altatix.scenedirector.DirectorRequest
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import java.nio.file.Files
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible

private const val USAGE = """Usage:
  scene <goal> [about...]        a scene, as the main chat asks for one with show_scene
  revise <script.json> <words>   change a scene script, or answer about it
  play <script.json> [words]     add a guess or a choice to a scene script
  explain <question>             explain on a canvas, with the draw tool"""

private val EXPLAIN_WORDING = MakerWording(
    "explain",
    "Not run: the reading budget for this explanation is spent.\nNext: explain from what you have read.",
    "This is your last round with tools: draw what is still missing now.",
    "Answer now with the explanation.",
)

/**
 * Group 1 takes the body of an html code fence. Otherwise group 2 takes a bare page from a doctype
 * or html tag to the last closing html tag. DOT_MATCHES_ALL lets both span lines.
 */
private val HTML = Regex("```html\\s*\\n(.*?)```|(<!doctype html.*</html>|<html.*</html>)", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))

/** Runs one command in the current folder as the workspace; a refusal prints its message and exits 1. */
fun main(args: Array<String>) {
    val workspace = Path.of("").toAbsolutePath()
    val config = DirectorConfig.fromEnvironment()
    val director = SceneDirector(config, ask = pageWriter(config), workspace = { workspace }, evidenceSource = CodeIndex::evidence)
    try {
        // runBlocking keeps main waiting for the run. inWorkspace puts the folder into the
        // coroutine context, where countLines finds it through readWorkspaceLines.
        runBlocking { inWorkspace(workspace) { run(args.toList(), config, director) } }
    } catch (refused: RuntimeException) {
        // Only ToolFailure, CodedFailure and DirectorError count as refusals. Any other exception
        // is rethrown unchanged.
        if (refused !is ToolFailure && refused !is CodedFailure && refused !is DirectorError) throw refused
        System.err.println(refused.message)
        exitProcess(1)
    }
}

private suspend fun run(args: List<String>, config: DirectorConfig, director: SceneDirector) {
    val words = args.drop(2).joinToString(" ")
    when (args.firstOrNull()) {
        "scene" -> {
            val tool = SceneTool(director, { emptyList() }, ::countLines) { { it } }
            // A missing goal becomes an empty string rather than the usage text, and about takes
            // every argument after the goal.
            val input = Json.mapper.createObjectNode().put("goal", args.getOrElse(1) { "" })
            input.putArray("about").apply { args.drop(2).forEach { add(it) } }
            val reply = tool.execute(input, ToolContext("cli", "show_scene"))
            println(reply.reply)
            reply.widget?.let(::printJson)
        }
        "revise", "play" -> {
            val file = args.getOrNull(1) ?: usage()
            val script = Json.mapper.readValue(Files.readString(Path.of(file)), SceneScript::class.java)
            val mode = if (args[0] == "revise") DirectorMode.REVISE else DirectorMode.PLAY
            printJson(director.direct(DirectorRequest(words, mode, script = script), emptyList(), ::countLines))
        }
        "explain" -> {
            // explain needs a model server, so it is refused with a non-retryable error while AI
            // is not configured.
            if (!config.settings().available) throw DirectorError("AI_OFF", "Set up AI to have things explained.", false)
            val prompt = ExplainPrompt(VisualTool(ClaimChecker(CodeIndex::evidence)), emptyList(), emptyList())
            val widgets = mutableListOf<WidgetResponse>()
            // Only draw counts as drafting, so it is never held to the 120000 ms reading budget.
            // Widgets from every tool event are gathered and printed after the answer text.
            val run = DirectorRun(config, prompt.promptParts, setOf("draw"), EXPLAIN_WORDING, 120_000, {}) { event ->
                event.widget?.let(widgets::add)
            }
            // Allows at most 12 rounds of tool calls. The question is made of every argument after
            // the command.
            println(run.draft(prompt.systemPrompt, args.drop(1).joinToString(" "), 12))
            widgets.forEach(::printJson)
        }
        else -> usage()
    }
}

private fun usage(): Nothing {
    System.err.println(USAGE)
    exitProcess(2)
}

private fun printJson(value: Any) = println(Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(value))

/** The line counter that cite checks with: a file's line count under the workspace, null for none. */
suspend fun countLines(file: String): Int? = readWorkspaceLines(file)?.size

/** The page writer for explain_page: one model call, the page's HTML, null when the reply holds none. */
fun pageWriter(config: DirectorConfig): suspend (String, String) -> String? = { goal, context ->
    val reply = runInterruptible(Dispatchers.IO) {
        // Each page asks a freshly built model. The reply's html is then taken out with HTML,
        // giving null when neither a fence nor a page is found.
        config.chatModel().chat(
            SystemMessage.from(
                "You write one small self-contained HTML page (inline CSS and JavaScript, nothing loaded from " +
                    "elsewhere) that a reader plays with to understand an idea. Answer with the page in one html block.",
            ),
            UserMessage.from("$context\nWhat it shows and how the reader plays with it: $goal"),
        ).aiMessage().text().orEmpty()
    }
    HTML.find(reply)?.let { it.groupValues[1].ifEmpty { it.groupValues[2] }.trim() }
}
