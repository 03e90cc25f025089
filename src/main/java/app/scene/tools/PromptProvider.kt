/*
 * A prompt provider hands a run its system text, its ordered context items and a token limit.
 */
package app.scene.tools

/** What a prompt hands its run: the context items, tools among them, in order. */
data class PromptParts(val tools: List<ContextItem>)

/** A prompt a host runs: its system text, its parts and its token allowance. */
interface PromptProvider {
    val id: String
    val promptParts: PromptParts
    val systemPrompt: String
    val maxTokens: Int
}
