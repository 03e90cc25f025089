/*
 * Shared test helpers: ScriptedModel stands in for the chat model, and call and answer build the
 * messages it replays. The json and input functions turn Kotlin values into JSON text and into a
 * JsonNode through Json.mapper, and ctx and checkout are the fixed context and script the tests
 * use.
 */
package app.scene.tools

import com.altatix.client.Json
import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptBlock
import com.altatix.scene.script.ScriptFlow
import com.altatix.scene.script.ScriptLink
import com.altatix.scene.script.ScriptStep
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import tools.jackson.databind.JsonNode

/** The tests' stand-in for the model server: plays [replies] in order and keeps every request. */
class ScriptedModel(vararg replies: AiMessage) : ChatModel {
    /**
     * Kotlin's ArrayDeque.removeFirst throws NoSuchElementException once the replies run out, so a
     * run that asks more often than scripted fails.
     */
    private val left = ArrayDeque(replies.toList())
    val requests = mutableListOf<ChatRequest>()

    override fun doChat(request: ChatRequest): ChatResponse {
        // Recorded first, so tests can inspect every prompt sent, in order.
        requests += request
        return ChatResponse.builder().aiMessage(left.removeFirst()).build()
    }
}

/**
 * The call id is "c-" plus the tool name, and the arguments become one JSON object string.
 */
fun call(name: String, vararg args: Pair<String, Any>): AiMessage = AiMessage.from(
    ToolExecutionRequest.builder().id("c-$name").name(name).arguments(json(mapOf(*args))).build(),
)

fun answer(vararg fields: Pair<String, String>): AiMessage = AiMessage.from(json(mapOf(*fields)))

/** A config with AI set up, talking to [model]. */
fun configWith(model: ChatModel) = DirectorConfig(DirectorSettings("http://127.0.0.1:1/v1", model = "scripted"), model)

fun json(value: Any): String = Json.mapper.writeValueAsString(value)

/**
 * Round-trips through JSON text, so the tool gets a JsonNode just as parsed arguments would be.
 */
fun input(vararg args: Pair<String, Any>): JsonNode = Json.mapper.readTree(json(mapOf(*args)))

val ctx = ToolContext("test", "call-1")

/** A user asks the api, which writes to the database; the api's call to the database is claimed. */
val checkout = SceneScript(
    title = "Checkout",
    blocks = listOf(
        ScriptBlock("user", "Shopper", "user"),
        ScriptBlock("api", "Take the order", "service"),
        ScriptBlock("db", "Orders", "database"),
    ),
    links = listOf(ScriptLink("user", "api"), ScriptLink("api", "db", claim = "call")),
    steps = listOf(
        ScriptStep("Ask", add = listOf("user", "api"), flows = listOf(ScriptFlow("user>api", carry = "cart"))),
        ScriptStep("Store", add = listOf("db"), flows = listOf(ScriptFlow("api>db", kind = "write"))),
    ),
)
