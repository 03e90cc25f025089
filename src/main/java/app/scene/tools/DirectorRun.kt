/*
 * Drives a tool-using conversation with the chat model. draft sends the history with the tool
 * specifications, runs every tool call in the reply, appends the results and repeats until the
 * model answers in plain text or the rounds run out. The specifications the model sees and the
 * tools a call can reach both come from byName. Reads are timed against budgetMs from the start of
 * the draft and logged through onRead; every finished call goes to onEvent.
 */
package app.scene.tools

import com.altatix.ai.agent.ToolRead
import com.altatix.chatagent.maker.MakerWording
import com.altatix.client.Json
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull
import tools.jackson.core.JacksonException

/**
 * An agent run: the model with the tools of [prompts], round after round, until it answers. The
 * tools named in [tools] draft; any other is a read, refused once [budgetMs] have passed.
 */
class DirectorRun(
    private val config: DirectorConfig,
    prompts: PromptParts,
    private val tools: Set<String>,
    private val wording: MakerWording,
    private val budgetMs: Int,
    private val onRead: (ToolRead) -> Unit,
    private val onEvent: (DirectorEvent) -> Unit,
) {
    private val agentTools = prompts.tools.filterIsInstance<AgentTool>()

    // A drafting name always reaches the drafting tool, whatever else the context holds.
    private val byName = agentTools.associateBy { it.name } + agentTools.filter { it.name in tools }.associateBy { it.name }

    private val specifications = byName.values.map {
        ToolSpecification.builder().name(it.name).description(it.description).parameters(it.schema).build()
    }

    /**
     * A run has one session, shared by every tool call it makes, so ResponseIds gives each call a
     * channel under the same prefix.
     */
    private val session = "${wording.name}-${UUID.randomUUID()}"

    // Built once, on the first draft, and shared by the drafts after it.
    private val model by lazy { config.chatModel() }

    /** Runs up to [rounds] rounds of tool calls and gives the model's final text. */
    suspend fun draft(system: String?, prompt: String?, rounds: Int): String {
        val began = System.currentTimeMillis()
        val messages = mutableListOf<ChatMessage>()
        system?.let { messages += SystemMessage.from(it) }
        prompt?.let { messages += UserMessage.from(it) }
        for (round in 1..rounds) {
            // The model is warned before the last round with tools. With rounds set to 1, the
            // warning goes before the only request.
            if (round == rounds) messages += UserMessage.from(wording.lastRound)
            val request = ChatRequest.builder().messages(messages.toList()).toolSpecifications(specifications).build()
            val reply = runInterruptible(Dispatchers.IO) { model.chat(request) }.aiMessage()
            messages += reply
            if (!reply.hasToolExecutionRequests()) return reply.text().orEmpty()
            for (call in reply.toolExecutionRequests()) {
                messages += ToolExecutionResultMessage.from(call, runTool(call, began))
            }
        }
        // Reached only when every round ended in tool calls. One more request without tool
        // specifications leaves the model no choice but a text answer.
        messages += UserMessage.from(wording.finalAnswer)
        val request = ChatRequest.builder().messages(messages.toList()).build()
        return runInterruptible(Dispatchers.IO) { model.chat(request) }.aiMessage().text().orEmpty()
    }

    /** One tool call, answered as the text the model reads; a failure is answered, not thrown. */
    private suspend fun runTool(call: ToolExecutionRequest, began: Long): String {
        // An unknown name is answered with the list of known names. It is not held to the budget
        // and is not logged through onRead.
        val tool = byName[call.name()]
            ?: return "There is no tool ${call.name()}.\nNext: use one of: ${byName.keys.joinToString()}."
        val read = tool.name !in tools
        // Example: with budgetMs 120000, a read asked 125 s after began is refused with the budget
        // wording. A drafting tool still runs at that point.
        if (read && System.currentTimeMillis() - began >= budgetMs) return wording.budgetSpent
        val arguments = call.arguments().orEmpty().ifBlank { "{}" }
        return try {
            val input = try {
                Json.mapper.readTree(arguments)
            } catch (e: JacksonException) {
                throw ToolFailure("The arguments are not JSON: ${e.originalMessage}", "call ${tool.name} again with a JSON object.")
            }
            val context = ToolContext(session, call.id() ?: UUID.randomUUID().toString())
            val limit = tool.timeoutMillis
            // execute always returns a reply, so a null can only come from withTimeoutOrNull when
            // the limit passes; that is why limit!! holds in the message.
            val reply = (if (limit == null) tool.execute(input, context) else withTimeoutOrNull(limit) { tool.execute(input, context) })
                ?: throw ToolFailure("${tool.name} did not finish within ${limit!! / 1000} s.", "go on without it, or ask for less.")
            onEvent(DirectorEvent(tool.title, reply.event, reply.widget))
            reply.reply
        } catch (failure: ToolFailure) {
            // The failure's message, its observation followed by the next step, becomes the
            // result. The also after it logs reads that succeeded and reads that failed, but not
            // reads the budget refused.
            failure.message
        }.also { if (read) onRead(ToolRead(tool.name, arguments, it)) }
    }
}
