/*
 * Tests SceneDirector and SceneDirectorRunner against a ScriptedModel, which replays canned
 * replies in order and records every request it receives. The cases cover a write round that ends
 * in a scene, a reply that only answers, unconfirmed calls that get a second pass, a draft that
 * never compiles, a spent reading budget, explain_page, the model choice, and refusals. Most
 * assertions read the recorded requests, by index, to check what the director told the model
 * before each reply.
 */
package app.scene.tools

import com.altatix.ai.ModelChoice
import com.altatix.ai.agent.ToolRead
import com.altatix.scene.evidence.EvidenceKind
import com.altatix.scene.evidence.LinkEvidence
import com.altatix.scene.script.ScriptPage
import com.altatix.scene.script.ScriptResult
import com.altatix.scenedirector.DirectorMode
import com.altatix.scenedirector.DirectorRequest
import com.altatix.scenedirector.DirectorView
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import tools.jackson.databind.JsonNode

class DirectorTest {
    /**
     * An evidence source that confirms every link it is asked about, so no call ends as a warning.
     */
    private val confirmed: suspend (com.altatix.scene.evidence.EvidenceRequest) -> List<LinkEvidence> =
        { request -> request.links.map { LinkEvidence(it.key, EvidenceKind.CONFIRMED, "calls") } }

    /**
     * Returns the text of the last user message in request number [request], which is what the
     * director last told the model before that reply.
     */
    private fun lastUserText(model: ScriptedModel, request: Int) =
        model.requests[request].messages().filterIsInstance<UserMessage>().last().singleText()

    @Test
    fun `a write round that writes a script and answers gives the compiled scene`() = runBlocking {
        // Two replies: a write_script call, then the closing JSON answer.
        val model = ScriptedModel(
            call("write_script", "script" to json(checkout)),
            answer("summary" to "How an order is kept.", "view" to "relay", "why" to "It goes stage by stage."),
        )
        val scenes = mutableListOf<String>()
        // onScene collects the titles of the scenes it is handed; it fires once, with Checkout.
        val result = SceneDirector(configWith(model), evidenceSource = confirmed)
            .direct(DirectorRequest("how checkout works"), emptyList(), onScene = { scenes += it.title })
        assertEquals(checkout, result.script)
        assertEquals(listOf("Shopper", "Take the order", "Orders"), result.scene!!.blocks.map { it.label })
        assertEquals(Triple("How an order is kept.", DirectorView.RELAY, "It goes stage by stage."), Triple(result.summary, result.view, result.why))
        assertTrue(result.changed)
        assertEquals(listOf("Checkout"), scenes)
        assertTrue(lastUserText(model, 0).startsWith("The reader asks for a scene: how checkout works\n"))
    }

    @Test
    fun `a reply that only answers leaves the scene unchanged`() = runBlocking {
        val relay = checkout.copy(view = "relay")
        // The answer's view "scene" ends as the script's own relay view, as the checks below show.
        val model = ScriptedModel(answer("answer" to "It waits for the database.", "view" to "scene"))
        val result = SceneDirector(configWith(model))
            .direct(DirectorRequest("why does it wait?", DirectorMode.REVISE, script = relay), emptyList())
        assertFalse(result.changed)
        assertEquals("It waits for the database.", result.answer)
        assertEquals(relay, result.script)
        assertEquals(DirectorView.RELAY, result.view)
        // An answer-only reply ends the run after a single model request.
        assertEquals(1, model.requests.size)
    }

    @Test
    fun `calls the evidence does not confirm get a second pass and end as warnings`() = runBlocking {
        // Three replies: the write, an answer that triggers the second pass, and the answer that
        // ends it.
        val model = ScriptedModel(call("write_script", "script" to json(checkout)), answer("summary" to "s"), answer("summary" to "s"))
        // The evidence returns nothing, so the api>db call claim stays unconfirmed.
        val result = SceneDirector(configWith(model), evidenceSource = { emptyList() })
            .direct(DirectorRequest("how checkout works"), emptyList())
        val unconfirmed = "link api>db claims a call, but api and db are not tied to code"
        // Request 2 is the second pass, which quotes the unconfirmed calls.
        assertTrue(lastUserText(model, 2).contains("the index does not confirm these calls:\n- $unconfirmed"))
        // After the second pass the claim ends as a warning, drawn dashed, and the script is kept
        // as written.
        assertTrue(result.warnings.last().startsWith("Not confirmed by the index, drawn dashed. $unconfirmed"), result.warnings.toString())
        assertEquals(checkout, result.script)
    }

    @Test
    fun `a draft that never compiles ends with its problems`() = runBlocking {
        // Without links, the checkout steps' flows dangle and the script cannot compile.
        val broken = checkout.copy(links = emptyList())
        val model = ScriptedModel(call("write_script", "script" to json(broken)), answer(), answer())
        val result = SceneDirector(configWith(model)).direct(DirectorRequest("how checkout works"), emptyList())
        // Request 2 tells the model that it stopped with a scene that does not compile.
        assertTrue(lastUserText(model, 2).contains("You stopped with a scene that does not compile:\n"))
        assertNull(result.scene)
        assertFalse(result.changed)
        // The problems in the result equal, in order, those from a direct run of the same script.
        assertEquals(
            (ScriptRunner(BlockKindRegistry).run(broken) as ScriptResult.Refused).problems.map { it.toString() },
            result.problems,
        )
    }

    @Test
    fun `reads past the budget are refused with the wording, and the last rounds are announced`() = runBlocking {
        // Set only if the reading tool actually runs.
        var ran = false
        val reader = object : AgentTool {
            override val name = "read_code"
            override val title = "Reading"
            override val description = "Reads code."
            override val schema: JsonObjectSchema = JsonObjectSchema.builder().build()
            override suspend fun execute(input: JsonNode, ctx: ToolContext): ToolReply = ToolReply("code", "Read").also { ran = true }
        }
        val model = ScriptedModel(call("read_code", "path" to "a.kt"), AiMessage.from("done"))
        val reads = mutableListOf<ToolRead>()
        // budgetMs of 0 means the reading budget is spent from the start, so every read is
        // refused.
        val runner = SceneDirectorRunner(configWith(model), PromptParts(listOf(reader)), setOf("write_script"), { reads += it }, {}, budgetMs = 0)
        assertEquals("done", runner.draft("system", "prompt", 1))
        // The read was refused, so the tool never ran and no read was recorded.
        assertFalse(ran)
        assertTrue(reads.isEmpty())
        // The only round is announced as the last one with tools.
        assertTrue(lastUserText(model, 0).startsWith("This is your last round with tools."))
        val answered = model.requests[1].messages().filterIsInstance<ToolExecutionResultMessage>().single().text()
        // The refusal reaches the model as the tool's result, followed by advice on what to do
        // next.
        assertTrue(answered.startsWith("Not run: the reading budget for this scene is spent.\nNext:"), answered)
        assertEquals("Answer now with the JSON: summary, view, why.", lastUserText(model, 1))
    }

    @Test
    fun `explain_page has the page writer write a page that a step shows, and refuses without fields or page`() = runBlocking {
        val goal = "guess where the order goes"
        val page = arrayOf("id" to "toy", "title" to "Where it goes", "goal" to goal)
        val edit = mapOf("op" to "set_step", "at" to 2, "step" to checkout.steps[1].copy(page = "toy"))
        // All five calls arrive in one message: the write, an explain_page with no goal, a valid
        // one, one whose id is overridden to none, and an edit that points step 2 at page toy.
        val calls = listOf(
            call("write_script", "script" to json(checkout)), call("explain_page", "id" to "toy", "title" to "Where it goes"),
            call("explain_page", *page), call("explain_page", *page, "id" to "none"),
            call("edit_script", "edits" to json(listOf(edit))),
        )
        // After the calls, the page writer answers the valid page with fenced HTML and refuses the
        // none page; a final answer ends the run.
        val model = ScriptedModel(
            AiMessage.from(calls.flatMap { it.toolExecutionRequests() }),
            AiMessage.from("Here it is:\n```html\n<p>Guess</p>\n```"), AiMessage.from("I cannot draw that."),
            answer("summary" to "s"),
        )
        val config = configWith(model)
        val result = SceneDirector(config, ask = pageWriter(config)).direct(DirectorRequest("how checkout works"), emptyList())
        // Request 1 is the page writer's, and its prompt ends with the page goal.
        assertTrue(lastUserText(model, 1).endsWith("how the reader plays with it: $goal"))
        val replies = model.requests[3].messages().filterIsInstance<ToolExecutionResultMessage>().map { it.text() }
        // replies[1] answers the explain_page call that has no goal.
        assertEquals("Give id, title and goal.", replies[1])
        assertTrue(replies[3].startsWith("The page could not be written."), replies[3])
        // Only the fenced HTML is kept as the page, and the page that failed is not added.
        assertEquals(listOf(ScriptPage("toy", "Where it goes", goal, "<p>Guess</p>")), result.scene!!.pages)
        assertEquals("toy", result.scene!!.steps[1].page)
    }

    @Test
    fun `a model choice sets the model and thinking, and a choice without thinking keeps the one set`() {
        // Port 1 on the loopback address; the config is only read here, and nothing is sent to it.
        val config = DirectorConfig(DirectorSettings("http://127.0.0.1:1/v1", model = "small", thinking = "low"))
        assertEquals("big" to "high", config.withChoice(ModelChoice("big", "high")).settings().let { it.model to it.thinking })
        // A choice with null thinking keeps the low setting that was already there.
        assertEquals("big" to "low", config.withChoice(ModelChoice("big", null)).settings().let { it.model to it.thinking })
    }

    @Test
    fun `the director refuses with AI off, and an empty goal outside play`() = runBlocking {
        val off = assertThrows<DirectorError> {
            // Default DirectorSettings leave AI off, so direct fails with the code AI_OFF.
            runBlocking { SceneDirector(DirectorConfig(DirectorSettings())).direct(DirectorRequest("x"), emptyList()) }
        }
        assertEquals("AI_OFF", off.code)
        val director = SceneDirector(configWith(ScriptedModel()))
        // A goal of only blank space is refused with code 400.
        assertEquals(400, assertThrows<CodedFailure> { runBlocking { director.direct(DirectorRequest(" "), emptyList()) } }.code)
    }
}
