/*
 * Lints the draft's current compiled result and reports what to improve. The Compiled branch runs
 * SceneReviewer.reviewScene over the script and scene, and it runs the optional claim checker over
 * the script for calls the index cannot confirm. A Refused result throws a ToolFailure instead of
 * linting. The reply text lists findings as bullets, then adds any unconfirmed calls with
 * guidance, and the short summary carries only their count.
 */
package app.scene.tools

import com.altatix.scene.script.ScriptResult
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * [AgentTool] that lints a compiled scene and checks its calls against the index.
 */
class LintScriptTool(
    private val session: ScriptDraft,
    private val claimChecker: ClaimChecker?,
) : AgentTool {

    override val name = "lint_script"
    override val title = "Checking how it teaches"
    override val description =
        "Checks a scene that compiles for how well it explains (too many steps, long names, whole classes cited, steps that neither move nor say anything, no question or no note where one would help) and for whether each arrow that claims a call is a call in the code."
    /**
     * The schema is empty and execute never reads input, so the tool takes no arguments.
     */
    override val schema: JsonObjectSchema = JsonObjectSchema.builder().build()

    override suspend fun execute(input: JsonNode, context: ToolContext): ToolReply {
        val findings: List<String>
        val unconfirmed: List<String>
        // The Refused branch throws, so findings and unconfirmed are read below only after the
        // Compiled branch has set them both.
        when (val compiled = session.currentResult()) {
            is ScriptResult.Compiled -> {
                findings = SceneReviewer.reviewScene(compiled.script, compiled.scene)
                // Without a claim checker the call check is skipped and no call is reported as
                // unconfirmed.
                unconfirmed = claimChecker?.findUncitedCalls(compiled.script).orEmpty()
            }
            is ScriptResult.Refused -> throw ToolFailure(
                SceneTextRenderer.describeResult(compiled),
                "make it compile first.",
            )
        }
        val text = buildString {
            // Findings go one per line with a "- " prefix, so two findings become "- a\n- b"; with
            // none, a single reassurance line takes their place.
            if (findings.isEmpty()) append("Nothing to improve: it reads well.")
            else findings.joinTo(this, "\n") { "- $it" }
            if (unconfirmed.isNotEmpty()) {
                // The leading blank line separates this block from the findings, and the block
                // appears only when at least one call is unconfirmed.
                append("\n\nThe index does not confirm these calls:\n")
                unconfirmed.joinTo(this, "\n") { "- $it" }
                append(
                    "\nFor each: read the code and draw the path it really takes (the block in between, with its own links), or take claim off an arrow that is not a call, or leave it when the call is real but made in a way the index cannot follow (a framework, a callback): it is then drawn dashed."
                )
            }
        }
        // Only unconfirmed calls are counted here, so three of them give "Checked how it teaches ·
        // 3 unconfirmed"; the number of findings never shows in the summary.
        val summary = when {
            unconfirmed.isNotEmpty() -> "Checked how it teaches · ${unconfirmed.size} unconfirmed"
            else -> "Checked how it teaches"
        }
        return ToolReply(text, summary)
    }
}
