package app.scene.tools

import com.altatix.client.Json
import com.altatix.scenedirector.DraftChange
import tools.jackson.core.JacksonException
import tools.jackson.core.type.TypeReference

/**
 * The shared mechanics of the agent's tools: parsing the JSON a tool receives and turning a
 * [DraftChange] into the text the model reads.
 */
object SceneJson {
    /** Parse the tool's JSON input as [type], or refuse with a step the model can take. */
    fun <T> parseJson(text: String, type: TypeReference<T>, what: String): T =
        try {
            Json.mapper.readValue(text, type)
        } catch (e: JacksonException) {
            // Only Jackson's own failures become a refusal. originalMessage leaves out the source
            // location Jackson adds, which keeps the model's reply short.
            throw ToolFailure(
                "That is not $what: ${e.originalMessage}",
                "send $what as JSON, as the tool's description shows.",
            )
        }

    /** A draft change, as the model reads it back. */
    fun describeChange(change: DraftChange): String =
        (if (change.applied) "Applied. " else "Not applied: nothing changed. ") +
            SceneTextRenderer.describeResult(change.result)
}
