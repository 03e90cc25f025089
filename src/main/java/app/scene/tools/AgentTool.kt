/*
 * Defines the contract between an agent run and the tools it offers the model. Each tool carries a
 * name, a title for the user, a description and a JSON schema, and answers a call with a reply for
 * the model and an event for the user. A ToolContext ties each call to its session and call id,
 * and ResponseIds joins those two, so calls with distinct ids in one session get distinct widget
 * channels.
 */
package app.scene.tools

import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** What a caller hands a run by name: the tools among them. */
interface ContextItem {
    val name: String
}

/** A tool the model may call: what it is, the input it takes, and the work it does. */
interface AgentTool : ContextItem {
    /** The short line the user sees while it runs. */
    val title: String
    val description: String
    val schema: JsonObjectSchema
    val kind: String get() = "tool"
    val readOnly: Boolean get() = true
    val concurrent: Boolean get() = true
    /** How long one call may take; null for no limit. */
    val timeoutMillis: Long? get() = null

    /**
     * The agent loop calls this with the parsed JSON arguments. A ToolFailure thrown here goes
     * back to the model as text and does not end the run.
     */
    suspend fun execute(input: JsonNode, context: ToolContext): ToolReply
}

/** The call a tool runs in: the session it belongs to and the call's own id. */
class ToolContext(private val session: String, val callId: String) {
    fun sessionId(): String = session
}

/**
 * What a tool answers: [reply] is what the model reads, [event] the short line shown to the user,
 * with an optional [widget] to draw and a [followUp] for the chat that called it.
 */
data class ToolReply(
    val reply: String,
    val event: String,
    val widget: WidgetResponse? = null,
    val followUp: String? = null,
)

/** One tool call of a run: the tool's title, its reply's event and its widget. */
data class DirectorEvent(val tool: String, val text: String, val widget: WidgetResponse? = null)

/** Widget channels. */
object ResponseIds {
    /** A channel of its own for this call: the session id and the call id. */
    fun idFor(context: ToolContext): String = "${context.sessionId()}:${context.callId}"
}
