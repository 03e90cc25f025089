/*
 * Turns AI settings into the chat model a run talks to. The settings come from the environment, or
 * are copied with a per-round model choice through withChoice. A handed model, when present, is
 * returned as is, and the settings are then not used to build one. Otherwise each chatModel call
 * builds a new model: a blank or missing key is sent as "none", a blank thinking level sets no
 * reasoning effort, and the timeout is five minutes.
 */
package app.scene.tools

import com.altatix.ai.ModelChoice
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.openai.OpenAiChatModel
import java.time.Duration

/** The AI settings: an OpenAI-compatible server at [baseUrl], its [apiKey], the [model] and its [thinking] level. */
data class DirectorSettings(
    val baseUrl: String? = null,
    val apiKey: String? = null,
    val model: String? = null,
    val thinking: String? = null,
) {
    /** AI is set up once there is a server and a model to ask. */
    val available: Boolean get() = !baseUrl.isNullOrBlank() && !model.isNullOrBlank()
}

/** Which model the director asks, and how; [handed] is a model given in place of the server's. */
class DirectorConfig(private val settings: DirectorSettings, private val handed: ChatModel? = null) {
    fun settings(): DirectorSettings = settings

    /** This config with the choice's model and thinking in place; a null keeps the one set. */
    fun withChoice(choice: ModelChoice): DirectorConfig = DirectorConfig(
        settings.copy(model = choice.model ?: settings.model, thinking = choice.thinking ?: settings.thinking),
        handed,
    )

    /** The chat model a run talks to. */
    fun chatModel(): ChatModel = handed ?: OpenAiChatModel.builder()
        .baseUrl(settings.baseUrl)
        .apiKey(settings.apiKey?.takeIf { it.isNotBlank() } ?: "none")
        .modelName(settings.model)
        .apply { settings.thinking?.takeIf { it.isNotBlank() }?.let { reasoningEffort(it) } }
        .timeout(Duration.ofMinutes(5))
        .build()

    /**
     * Missing variables leave fields null, so available stays false until both the base URL and
     * the model variables are set and not blank.
     */
    companion object {
        /** The settings in the environment variables the README names. */
        fun fromEnvironment(env: Map<String, String> = System.getenv()) = DirectorConfig(
            DirectorSettings(
                baseUrl = env["SCENE_AI_BASE_URL"],
                apiKey = env["SCENE_AI_API_KEY"],
                model = env["SCENE_AI_MODEL"],
                thinking = env["SCENE_AI_THINKING"],
            ),
        )
    }
}
