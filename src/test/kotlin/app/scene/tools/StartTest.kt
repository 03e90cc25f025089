/*
 * Runs show_scene end to end over a ScriptedModel, and runs the explain prompt's draw tool inside
 * a DirectorRun. The scripted model answers with canned tool calls and text. The tests check the
 * reply, the event and the widget each path yields, and what was sent to the model.
 */
package app.scene.tools

import com.altatix.chatagent.maker.MakerWording
import com.altatix.scene.model.Scene
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The jobs as the start joins them: show_scene through SceneTool, and the explain prompt's draw tool. */
class StartTest {
    /**
     * The other SceneTool arguments are fixed to an empty list, null and a pass-through function.
     */
    private fun sceneTool(config: DirectorConfig) = SceneTool(SceneDirector(config), { emptyList() }, { null }) { { it } }

    @Test
    fun `show_scene gives a reply naming the scene's blocks and steps, and a scene widget`() = runBlocking {
        // The model first calls write_script with checkout, then answers with a JSON summary.
        val model = ScriptedModel(call("write_script", "script" to json(checkout)), answer("summary" to "How an order is kept."))
        val reply = sceneTool(configWith(model))
            .execute(input("goal" to "how checkout works", "about" to listOf("src/Api.kt", " src/Api.kt ", "")), ctx)
        assertTrue(reply.reply.contains("Blocks: Shopper (user); Take the order (service); Orders (database)\nStep 1: Ask\nStep 2: Store"), reply.reply)
        assertEquals("Checkout · 2 steps", reply.event)
        val widget = reply.widget!!
        // The channel id joins the two ids of ctx with a colon.
        assertEquals("scene" to "test:call-1", widget.type to widget.channelId)
        assertEquals(listOf("src/Api.kt"), widget.data["about"])
        assertEquals("Checkout", (widget.data["scene"] as Scene).title)
        val asked = model.requests[0].messages().filterIsInstance<UserMessage>().single().singleText()
        assertTrue("It is about: src/Api.kt. Read these first." in asked, asked)
    }

    @Test
    fun `show_scene refuses an empty goal, and refuses with AI off`() = runBlocking {
        val empty = assertThrows<ToolFailure> { runBlocking { sceneTool(configWith(ScriptedModel())).execute(input("goal" to " "), ctx) } }
        assertEquals("goal is required.", empty.observation)
        // Default DirectorSettings leave AI off.
        val off = assertThrows<ToolFailure> { runBlocking { sceneTool(DirectorConfig(DirectorSettings())).execute(input("goal" to "x"), ctx) } }
        assertEquals("Scenes need AI, which is off.", off.observation)
    }

    @Test
    fun `the explain prompt's draw tool draws a script, refuses a bad id, and answers problems`() = runBlocking {
        // The claim checker finds no evidence, so claimed links stay unconfirmed.
        val prompt = ExplainPrompt(VisualTool(ClaimChecker { emptyList() }), emptyList(), emptyList())
        val picture = json(checkout.copy(steps = emptyList()))
        // The model calls draw once with a script that has no steps, then gives the final text
        // citing the drawing's id.
        val model = ScriptedModel(call("draw", "id" to "cart", "script" to picture), AiMessage.from("See ::visual{cart}"))
        val events = mutableListOf<DirectorEvent>()
        val wording = MakerWording("explain", "spent", "last", "final")
        val text = DirectorRun(configWith(model), prompt.promptParts, setOf("draw"), wording, 1000, {}) { events += it }
            .draft(prompt.systemPrompt, "how does checkout work", 3)
        assertEquals("See ::visual{cart}", text)
        assertTrue((model.requests[0].messages()[0] as SystemMessage).text().startsWith("You explain code"))
        val widget = events.single().widget!!
        assertEquals("drawing", widget.type)
        // A script with no steps is still drawn with one step.
        assertEquals(1, (widget.data["scene"] as Scene).steps.size)
        // The api>db link in checkout claims a call, and with no evidence it is drawn dashed with
        // a warning.
        assertTrue((widget.data["warnings"] as List<*>).any { "Not confirmed by the index, drawn dashed. link api>db" in it.toString() })
        val draw = prompt.promptParts.tools.single() as AgentTool
        assertThrows<ToolFailure> { runBlocking { draw.execute(input("id" to "no way", "script" to picture), ctx) } }
        val broken = draw.execute(input("id" to "cart", "script" to json(checkout.copy(links = emptyList()))), ctx)
        // A script that does not compile gets a reply naming the faults instead of a thrown
        // ToolFailure, unlike the bad id.
        assertTrue(broken.reply.startsWith("Not drawn. It does not compile yet:\n- step 1 flows 1: there is no link user>api"), broken.reply)
    }
}
