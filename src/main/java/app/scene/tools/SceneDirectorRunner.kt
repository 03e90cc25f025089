package app.scene.tools

import com.altatix.ai.agent.ToolRead
import com.altatix.chatagent.maker.MakerWording

// Runs the scene director: an agent run with the given tools, this scene's
// wording and a time budget.
class SceneDirectorRunner(
    config: DirectorConfig,
    prompts: PromptParts,
    tools: Set<String>,
    onRead: (ToolRead) -> Unit,
    onEvent: (DirectorEvent) -> Unit,
    budgetMs: Int = DEFAULT_BUDGET_MS,
) {

    /**
     * Built once, so every draft call shares this config, tool set and budget.
     */
    private val runner = DirectorRun(
        config = config,
        prompts = prompts,
        tools = tools,
        wording = WORDING,
        budgetMs = budgetMs,
        onRead = onRead,
        onEvent = onEvent,
    )

    // Runs the director and returns its answer as text.
    suspend fun draft(system: String?, prompt: String?, rounds: Int): String {
        return runner.draft(system, prompt, rounds)
    }

    companion object {

        /**
         * 120_000 ms is two minutes.
         */
        private const val DEFAULT_BUDGET_MS = 120_000

        /**
         * The texts cover, in order: a read refused once the budget is spent, the last round with
         * tools, and the call for the final JSON answer.
         */
        private val WORDING = MakerWording(
            "scene-director",
            "Not run: the reading budget for this scene is spent.\n" +
                "Next: write or finish the scene from what you have read, with write_script " +
                "or edit_script.",
            "This is your last round with tools. If the scene is not written and compiling, write it " +
                "with write_script or fix it with edit_script now.",
            "Answer now with the JSON: summary, view, why.",
        )
    }
}
