/*
 * Tests the script compiler, run by a ScriptRunner over BlockKindRegistry, and the preview_step,
 * lint_script and cite tools. Most cases build on the checkout script, which the expectations show
 * has blocks user (Shopper), api (Take the order) and db (Orders), links user>api and api>db, and
 * two steps. Problems are compared as "path: message" strings, in the order they are reported, so
 * any change to a message's wording or to the order of checks shows up here.
 */
package app.scene.tools

import com.altatix.diagram.DiagramSource
import com.altatix.scene.evidence.EvidenceKind
import com.altatix.scene.evidence.LinkEvidence
import com.altatix.scene.model.FlowKind
import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptBlock
import com.altatix.scene.script.ScriptFlow
import com.altatix.scene.script.ScriptLink
import com.altatix.scene.script.ScriptPage
import com.altatix.scene.script.ScriptPhase
import com.altatix.scene.script.ScriptPlay
import com.altatix.scene.script.ScriptResult
import com.altatix.scene.script.ScriptStep
import com.altatix.scene.script.ScriptVariant
import com.altatix.scene.script.ScriptWay
import com.altatix.scene.script.ScriptMetric
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CompilerTest {
    private val runner = ScriptRunner(BlockKindRegistry)

    /**
     * The cast throws if the script compiles, so a case that expects problems fails loudly.
     */
    private fun problems(script: SceneScript): List<String> =
        (runner.run(script) as ScriptResult.Refused).problems.map { it.toString() }

    /**
     * The cast throws if the script is refused, so a case that expects a scene fails loudly.
     */
    private fun compiled(script: SceneScript) = (runner.run(script) as ScriptResult.Compiled).scene

    /**
     * The appended step becomes step 3 of the checkout script.
     */
    private fun withStep(step: ScriptStep) = checkout.copy(steps = checkout.steps + step)

    @Test
    fun `preview_step describes a step of a compiled draft and refuses while it does not compile`() = runBlocking {
        // The answer names the block id db; the preview prints it by label and kind.
        val play = ScriptPlay("predict", "Where does the order go?", answer = "db", hints = listOf("It lasts."))
        val draft = ScriptDraft(withStep(ScriptStep("Again", flows = listOf(ScriptFlow("db>api", carry = "id")), play = play)))
        // The flow is keyed db>api, for which no link exists, so it resolves to the api>db link
        // walked in reverse and prints as Orders → Take the order.
        val text = PreviewStepTool(draft).execute(input("step" to 3), ctx).reply
        assertEquals(
            "Step 3 of 3: Again\nOn stage: Shopper (user), Take the order (service), Orders (database)\nAbout: \n" +
                "Moving: Orders (database) → Take the order (service) (request, carrying id)\n" +
                "Asks the reader (predict): Where does the order go? · answer Orders (database)\n",
            text,
        )
        // Emptying the links leaves step 1's user>api flow dangling, so the draft no longer
        // compiles and the tool refuses with the list of problems.
        draft.applyDraft(checkout.copy(links = emptyList()))
        val failure = assertThrows<ToolFailure> { runBlocking { PreviewStepTool(draft).execute(input("step" to 1), ctx) } }
        assertTrue(failure.message.startsWith("It does not compile yet:\n- step 1 flows 1: there is no link user>api"), failure.message)
    }

    @Test
    fun `lint_script lists the reviewer's findings and the calls the evidence does not confirm`() = runBlocking {
        // Padding every label to 30 characters triggers the reviewer's label-length finding, and
        // user's comes first.
        val draft = ScriptDraft(checkout.copy(blocks = checkout.blocks.map { it.copy(label = it.label.padEnd(30, '.')) }))
        // A checker that reports api>db as only inferred, so the tool lists that link as
        // unconfirmed.
        val checker = ClaimChecker { listOf(LinkEvidence("api>db", EvidenceKind.INFERRED, "only the file calls save.")) }
        val reply = LintScriptTool(draft, checker).execute(input(), ctx)
        assertTrue(reply.reply.startsWith("- user's name is 30 characters"), reply.reply)
        assertTrue("The index does not confirm these calls:\n- link api>db: only the file calls save." in reply.reply)
        // The event line carries the count of unconfirmed calls.
        assertEquals("Checked how it teaches · 1 unconfirmed", reply.event)
        // The plain checkout script with no checker gives the reply for nothing found.
        assertEquals("Nothing to improve: it reads well.", LintScriptTool(ScriptDraft(checkout), null).execute(input(), ctx).reply)
    }

    @Test
    fun `cite ties a block to lines within the file and refuses a range outside it or an unknown block`() = runBlocking {
        val draft = ScriptDraft(checkout)
        // The line lookup says src/Api.kt has 40 lines and knows no other file, for which it
        // returns null.
        val cite = CiteTool(draft) { file -> if (file == "src/Api.kt") 40 else null }
        val reply = cite.execute(input("block" to "api", "file" to "src/Api.kt", "start_line" to 12, "end_line" to 40), ctx)
        assertEquals("Cited src/Api.kt:12-40 on api.", reply.reply)
        // blocks[1] is api in the checkout script, so the cited range lands there.
        assertEquals(DiagramSource("src/Api.kt", 12, 40), draft.script.blocks[1].source)
        for (args in listOf(
            input("block" to "api", "file" to "src/Api.kt", "start_line" to 30, "end_line" to 41),
            input("block" to "api", "file" to "src/Api.kt", "start_line" to 9, "end_line" to 8),
            input("block" to "cart", "file" to "src/Api.kt", "start_line" to 1, "end_line" to 2),
            input("block" to "api", "file" to "src/Gone.kt", "start_line" to 1, "end_line" to 2),
        )) assertThrows<ToolFailure> { runBlocking { cite.execute(args, ctx) } }
        // A refused cite leaves the source set by the earlier cite in place.
        assertEquals(DiagramSource("src/Api.kt", 12, 40), draft.script.blocks[1].source)
    }

    @Test
    fun `blocks and links - unknown kind, dangling link, repeated ids, view and no steps, all at once`() {
        // One script with five faults: an unknown kind, a repeated id, a link to a missing block,
        // a bad view and no steps. All five are reported together.
        val found = problems(
            SceneScript(
                "Broken", view = "board",
                blocks = listOf(ScriptBlock("a", "A", "robot"), ScriptBlock("a", "A", "user")),
                links = listOf(ScriptLink("a", "ghost")),
            ),
        )
        // The order is block problems, then link problems, then view, then steps.
        assertEquals(5, found.size, found.toString())
        assertTrue(found[0].startsWith("block a: kind \"robot\" is not known: use one of user, service"))
        assertEquals("block a: two blocks have the id a: give each its own", found[1])
        // The link has no id, so its path uses the key a>ghost.
        assertTrue(found[2].startsWith("link a>ghost: ghost is not a block"))
        assertEquals("view: view is floor or relay, not \"board\"", found[3])
        assertEquals("steps: the scene has no steps: add at least one", found[4])
    }

    @Test
    fun `steps - stage from add and remove, focus, flows reversed and unknown`() {
        // Appends a step 3 that removes user and walks a link backwards, and a step 4 that sets
        // its stage outright.
        val scene = compiled(
            checkout.copy(
                steps = checkout.steps + listOf(
                    ScriptStep("Leave", remove = listOf("user"), flows = listOf(ScriptFlow("db>api", kind = "heavy"))),
                    ScriptStep("All", stage = listOf("db", "user"), focus = listOf("user")),
                ),
            ),
        )
        assertEquals(listOf("user", "api"), scene.steps[0].shown)
        assertEquals(listOf("user", "api"), scene.steps[0].focus)
        assertEquals(listOf("db"), scene.steps[1].focus)
        assertEquals(FlowKind.WRITE, scene.steps[1].flows.single().kind)
        // The stage carries over from the step before, so removing user leaves api and db.
        assertEquals(listOf("api", "db"), scene.steps[2].shown)
        // db>api has no link of its own, so it resolves to api>db with reverse set, and the kind
        // given, heavy, is kept.
        assertEquals(Triple("api>db", true, FlowKind.HEAVY), scene.steps[2].flows.single().let { Triple(it.link, it.reverse, it.kind) })
        // stage replaces the carried stage completely, in the order given.
        assertEquals(listOf("db", "user"), scene.steps[3].shown)
        // Focuses on a block the same step removes, names a link that does not exist, and gives
        // flow 2 a 31-character carry along with an unknown kind.
        val found = problems(
            withStep(
                ScriptStep(
                    "Bad", remove = listOf("user"), focus = listOf("user"),
                    flows = listOf(ScriptFlow("user>db"), ScriptFlow("api>db", kind = "slow", carry = "a packet label that is too long")),
                ),
            ),
        )
        // Problems for one step come in field order: focus, then flows, and within flow 2 carry
        // before kind.
        assertEquals(
            listOf(
                "step 3 focus: user is not on stage: add it first, or focus on what is",
                "step 3 flows 1: there is no link user>db: name a link by its key (user>api, api>db), or add it with set_link",
                "step 3 flows 2 carry: \"a packet label that is too long\" is 31 characters: a packet label is 24 at most",
                "step 3 flows 2 kind: a flow kind is request, write, heavy, error or dropped, not \"slow\"",
            ),
            found,
        )
    }

    @Test
    fun `phases and pages - a step's phase is one of them, a page is one of the script's`() {
        val phased = checkout.copy(phases = listOf(ScriptPhase("Ask"), ScriptPhase("Store")), pages = listOf(ScriptPage("guess", "Guess", "play")))
        // Step 1 is valid; step 2 names no phase; step 3 names an unknown phase and a page the
        // script does not have.
        val found = problems(
            phased.copy(steps = listOf(ScriptStep("One", phase = "Ask", page = "guess", add = listOf("user")), ScriptStep("Two"), ScriptStep("Three", phase = "Pay", page = "toy"))),
        )
        assertEquals(3, found.size, found.toString())
        assertTrue(found[0].startsWith("step 2 phase: it has no phase: once phases are named, each step is in one of Ask, Store"))
        assertTrue(found[1].startsWith("step 3 phase: \"Pay\" is not a phase"))
        assertEquals("step 3 page: there is no page toy: write it with explain_page first", found[2])
        // Eight phases are refused with a message that counts them.
        assertTrue(problems(phased.copy(phases = (1..8).map { ScriptPhase("P$it") })).any { it.startsWith("phases: there are 8 phases") })
    }

    @Test
    fun `each kind of play - predict, pick, break and knob`() {
        // The way's single step removes user from the stage of the step that holds the play.
        val pick = ScriptPlay("pick", "Which way?", ways = listOf(ScriptWay("Retry", steps = listOf(ScriptStep("Again", remove = listOf("user"))))))
        val knob = ScriptPlay("knob", "How many?", label = "Users", variants = listOf(
            ScriptVariant("1k", metrics = listOf(ScriptMetric("p99", "40 ms"))),
            ScriptVariant("1M", alerts = listOf("db"), flows = listOf(ScriptFlow("api>db", kind = "dropped"))),
        ))
        val picked = compiled(withStep(ScriptStep("Choose", play = pick))).steps[2].play!!
        // The way starts from the stage of the step that holds the play, so removing user leaves
        // api and db.
        assertEquals(listOf("api", "db"), picked.ways.single().steps.single().shown)
        val knobbed = compiled(withStep(ScriptStep("Load", flows = listOf(ScriptFlow("user>api")), play = knob))).steps[2].play!!
        assertEquals(listOf("p99"), knobbed.variants[0].step.metrics.map { it.label })
        // A variant's flows come after the step's own flows, so 1M shows user>api and then api>db.
        assertEquals(listOf("user>api", "api>db"), knobbed.variants[1].step.flows.map { it.link })
        assertEquals(listOf("db"), knobbed.variants[1].step.alerts)
        // Only step 1 adds a block, so the stage is just user throughout. Each step then carries
        // one faulty play.
        val found = problems(
            checkout.copy(
                steps = listOf(
                    ScriptStep("1", add = listOf("user"), play = ScriptPlay("predict", "?", answer = "db")),
                    ScriptStep("2", play = ScriptPlay("pick", "?", ways = listOf(ScriptWay("none")))),
                    ScriptStep("3", play = ScriptPlay("break", "?", ways = listOf(ScriptWay(block = "api", steps = listOf(ScriptStep("x")))))),
                    ScriptStep("4", play = knob.copy(label = null, variants = knob.variants.take(1))),
                    ScriptStep("5", play = ScriptPlay("quiz", "?")),
                ),
            ),
        )
        // db and api are not on stage, so the predict answer and the break are refused. The knob
        // in step 4 loses its label and keeps one variant, which gives two problems.
        assertEquals(
            listOf(
                "step 1 play answer: a predict answers with a block on stage (user), not db",
                "step 2 play ways 1: a way has 1 to 3 steps, not 0",
                "step 3 play ways 1: a break takes down a block on stage (user), not api",
                "step 4 play label: a knob says what it turns in label",
                "step 4 play variants: a knob has 2 to 5 variants, not 1",
                "step 5 play: a play is predict, pick, break or knob, not \"quiz\"",
            ),
            found,
        )
    }
}
