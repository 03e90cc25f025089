/*
 * Lets the agent ask a scene director to write an animated scene for a goal and put it in the
 * chat. The `execute` method first checks the goal and tidies the `about` list, then checks that
 * the director is available, then sends a WRITE request with a focus note. It then turns the
 * director's result into one of three outcomes: a reply in words, a failure, or a reply carrying a
 * scene widget. The `describeScene` method gives the model a text copy of the scene, so it can
 * talk about what the user sees.
 */
package app.scene.tools

import com.altatix.scene.model.Scene
import com.altatix.scene.model.SceneBlock
import com.altatix.scenedirector.DirectorMode
import com.altatix.scenedirector.DirectorRequest
import com.altatix.scenedirector.DirectorResult
import com.altatix.scenedirector.DirectorView
import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import tools.jackson.databind.JsonNode

/**
 * The three providers are called inside each `execute`, not once at construction, so every request
 * gets the context and result callback current at that moment.
 */
class SceneTool(
  private val director: SceneDirector,
  private val contextProvider: () -> List<ContextItem>,
  private val lineCounter: suspend (String) -> Int?,
  private val onResultProvider: () -> (suspend (DirectorResult) -> DirectorResult),
) : AgentTool {

  override val name = "show_scene"
  override val title = "Directing a scene"

  override val description =
    "Put a scene in the chat: a short animated story the user plays step by step, drawn from the code as " +
      "blocks on an isometric floor, with what moves between them (a request's path, a retry, a failure, a " +
      "decision). The scene director reads the code itself and writes it, which takes a minute. Use it when " +
      "the user asks for a scene, a story or an animation of how something works, or when an idea that " +
      "happens in order is easier watched than read. Give `goal` (what the scene explains) and `about` " +
      "(the files, folders or symbol ids it is about)."

  override val schema: JsonObjectSchema =
    JsonObjectSchema.builder()
      .addStringProperty(
        "goal",
        "What the scene explains, in the user's words: \"how a cart becomes a payment\", " +
          "\"what happens when the token expires\".",
      )
      .addProperty(
        "about",
        JsonArraySchema.builder()
          .description(
            "The files, folders or symbol ids the scene is about, exactly as the tools showed them; " +
              "empty to let the director find them.",
          )
          .items(JsonStringSchema.builder().build())
          .build(),
      )
      .required("goal")
      .build()

  /**
   * 600_000 ms is ten minutes.
   */
  override val timeoutMillis: Long? = 600_000

  override suspend fun execute(input: JsonNode, context: ToolContext): ToolReply {
    // A missing or non-text `goal` reads as the empty default, so a missing, empty or
    // whitespace-only goal fails here.
    val goal = input.path("goal").asString("").trim()
    if (goal.isEmpty()) {
      throw ToolFailure("goal is required.", "say what the scene should explain, in a sentence.")
    }
    // A non-array `about` is ignored, blank entries are dropped and duplicates are removed keeping
    // first order, e.g. ["a.kt", " a.kt ", ""] becomes ["a.kt"].
    val about =
      input.get("about")
        ?.takeIf { it.isArray }
        ?.mapNotNull { node -> node.asString("").trim().takeIf { trimmed -> trimmed.isNotEmpty() } }
        .orEmpty()
        .distinct()

    // Input is checked before availability, so a caller with bad input gets the input error even
    // when AI is off.
    if (!director.isAvailable) {
      throw ToolFailure("Scenes need AI, which is off.", "answer in words.")
    }

    val request =
      DirectorRequest(
        goal = goal,
        mode = DirectorMode.WRITE,
        context = buildFocusNote(about),
      )
    val result =
      director.direct(
        request = request,
        context = contextProvider(),
        citeLookup = lineCounter,
        onResult = onResultProvider(),
      )

    // No scene but a non-blank answer means the director answered in words; this returns a normal
    // reply, not a failure.
    if (result.scene == null && result.answer.isNotBlank()) {
      return ToolReply(
        reply = "No scene was made. The scene director says: ${result.answer}",
        event = "No scene: answered in words",
      )
    }
    // Reached with no scene only when the answer is blank; the error names the first reported
    // problem, or none if the list is empty.
    val scene =
      result.scene
        ?: throw ToolFailure(
          "The scene director could not make a scene that compiles${result.problems.firstOrNull()?.let { ": $it" }.orEmpty()}.",
          "answer in words, or show another card.",
        )

    // A blank title falls back to "Scene" in the event and to the goal in the widget title.
    return ToolReply(
      reply = describeScene(scene, result),
      event = "${scene.title.ifBlank { "Scene" }} · ${scene.steps.size} steps",
      widget =
        WidgetResponse(
          channelId = ResponseIds.idFor(context),
          type = SCENE_RESPONSE,
          title = scene.title.ifBlank { goal },
          data = mapOf(
            "scene" to scene,
            "goal" to goal,
            "about" to about,
            "summary" to result.summary,
            "view" to result.view.id,
            "why" to result.why,
            "warnings" to result.warnings,
          ),
        ),
      followUp =
        "the scene is on screen and plays itself. Do not retell its steps; " +
          "say in a sentence or two what to watch for.",
    )
  }

  /** The note handed to the director: where the scene is shown and which paths to read first. */
  fun buildFocusNote(paths: List<String>): String = buildString {
    append("Asked from the main chat: the scene is played inside the conversation, beside the assistant's answer.")
    if (paths.isNotEmpty()) {
      // `joinToString()` uses ", " as the separator, e.g. "It is about: a.kt, b/. Read these
      // first."
      append(" It is about: ${paths.joinToString()}. Read these first.")
    }
  }

  /** The scene's title, blocks, steps, view and warnings as plain text for the tool reply. */
  fun describeScene(scene: Scene, result: DirectorResult): String = buildString {
    // Each part ends with a newline, and the final `trimEnd` removes the last one.
    appendLine(
      "The user now sees the scene \"${scene.title}\" playing in the chat: " +
        "${scene.blocks.size} blocks, ${scene.steps.size} steps.",
    )
    if (result.summary.isNotBlank()) {
      appendLine("What it explains: ${result.summary}")
    }
    appendLine("Blocks: ${scene.blocks.joinToString("; ") { it.describe() }}")
    // Steps are numbered from 1; a step with body parts gets them joined by spaces after " · ".
    scene.steps.forEachIndexed { index, step ->
      val body = if (step.body.isEmpty()) "" else " · ${step.body.joinToString(" ")}"
      appendLine("Step ${index + 1}: ${step.title}$body")
    }
    if (result.view == DirectorView.BOARD) {
      appendLine("The director would rather draw this as a board: ${result.why}")
    }
    if (result.warnings.isNotEmpty()) {
      appendLine("It may teach less well where: ${result.warnings.joinToString("; ")}")
    }
  }.trimEnd()

  /**
   * Gives, for example, "Cart (service)".
   */
  private fun SceneBlock.describe(): String = "$label ($kind)"

  companion object {
    /**
     * The widget type that tells the client to render the data as a scene.
     */
    private const val SCENE_RESPONSE = "scene"
  }
}
