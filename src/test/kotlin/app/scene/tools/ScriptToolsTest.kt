/*
 * Drives the script drafting tools over one shared ScriptDraft: write_script replaces the whole
 * script, edit_script applies a batch of ops all or nothing, and read_script prints the script
 * with its steps paged. Each tool is built fresh over the draft, so what one leaves in
 * draft.script is what the next one sees. The last test calls the edit op classes directly through
 * applyTo, checking each change and that a missing target or an out-of-range step throws with a
 * message.
 */
package app.scene.tools

import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptBlock
import com.altatix.scene.script.ScriptLink
import com.altatix.scene.script.ScriptPin
import com.altatix.scene.script.ScriptStep
import com.altatix.scene.script.ScriptZone
import com.altatix.scene.script.edit.InsertStep
import com.altatix.scene.script.edit.MoveStep
import com.altatix.scene.script.edit.RemoveBlock
import com.altatix.scene.script.edit.RemoveLink
import com.altatix.scene.script.edit.RemovePin
import com.altatix.scene.script.edit.RemoveStep
import com.altatix.scene.script.edit.RemoveZone
import com.altatix.scene.script.edit.SetBlock
import com.altatix.scene.script.edit.SetHeading
import com.altatix.scene.script.edit.SetLink
import com.altatix.scene.script.edit.SetPin
import com.altatix.scene.script.edit.SetStep
import com.altatix.scene.script.edit.SetZone
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The drafting tools as SceneDirector joins them: one ScriptDraft behind all of them. */
class ScriptToolsTest {
    /**
     * JUnit 5 builds a new instance per test by default, so each test starts from this empty
     * script unless it calls applyDraft.
     */
    private val draft = ScriptDraft(SceneScript(""))

    /**
     * Sends the op maps as one JSON "edits" array to a new EditScriptTool over the shared draft.
     */
    private suspend fun edit(vararg edits: Map<String, Any>) = EditScriptTool(draft).execute(input("edits" to json(edits.toList())), ctx)

    @Test
    fun `write_script stores a whole script, says whether it compiles, and refuses what is not a script`() = runBlocking {
        val reply = WriteScriptTool(draft).execute(input("script" to json(checkout)), ctx)
        // Checkout has 3 blocks (user, api, db) and 2 steps (Ask, Store).
        assertEquals("Applied. It compiles: 3 blocks, 2 steps.", reply.reply)
        assertEquals(checkout, draft.script)
        // A JSON array is not a script, so the tool throws.
        val failure = assertThrows<ToolFailure> {
            runBlocking { WriteScriptTool(draft).execute(input("script" to "[1, 2]"), ctx) }
        }
        assertTrue(failure.message.startsWith("That is not a scene script:"), failure.message)
        assertEquals(checkout, draft.script)
    }

    @Test
    fun `a flow is read from a bare from-to string`() = runBlocking {
        // Replaces the user>api flow object with the bare string "user>api", its short form.
        val text = json(checkout).replace(Regex("\\{\"link\":\"user>api\"[^}]*\\}"), "\"user>api\"")
        WriteScriptTool(draft).execute(input("script" to text), ctx)
        assertEquals("user>api", draft.script.steps[0].flows.single().link)
    }

    @Test
    fun `edit_script applies a batch of several ops`() = runBlocking {
        draft.applyDraft(checkout)
        val reply = edit(
            mapOf("op" to "set_heading", "title" to "Paying"),
            mapOf("op" to "set_block", "block" to ScriptBlock("pay", "Charge the card", "service")),
            mapOf("op" to "set_link", "link" to ScriptLink("api", "pay")),
            mapOf("op" to "insert_step", "at" to 3, "step" to ScriptStep("Charge", add = listOf("pay"))),
        )
        // Inserting at 3 appends after the two steps, and with the new pay block that gives 4
        // blocks and 3 steps.
        assertEquals("Changed the scene (4 edits)", reply.event)
        assertEquals("Applied. It compiles: 4 blocks, 3 steps.", reply.reply)
        assertEquals("Paying", draft.script.title)
    }

    @Test
    fun `edit_script refuses the whole batch when one item cannot be made, naming it`() = runBlocking {
        draft.applyDraft(checkout)
        val reply = edit(
            mapOf("op" to "set_heading", "title" to "Paying"),
            mapOf("op" to "remove_block", "id" to "cart"),
        )
        // Edits count from 1, and cart is no block of checkout, so edit 2 fails and edit 1's
        // heading is dropped too, leaving checkout as it was.
        assertTrue(reply.reply.startsWith("Not applied: nothing changed. It does not compile yet:\n- edit 2: there is no block cart"), reply.reply)
        assertEquals(checkout, draft.script)
    }

    @Test
    fun `read_script shows the script and pages its steps six at a time`() = runBlocking {
        draft.applyDraft(checkout.copy(steps = (1..8).map { ScriptStep("Beat $it", add = if (it == 1) listOf("user") else emptyList()) }))
        val first = ReadScriptTool(draft).execute(input(), ctx).reply
        assertTrue(first.startsWith("Title: Checkout\nBlocks: user (user) \"Shopper\"; api (service)"), first)
        assertTrue("Step 6: \"Beat 6\"" in first && "Step 7" !in first)
        // Eight steps at six a page: page 1 holds steps 1 to 6, and page 2 holds steps 7 and 8.
        assertTrue("Page 1 of 2 of steps" in first)
        val second = ReadScriptTool(draft).execute(input("page" to 2), ctx).reply
        assertTrue("Step 7: \"Beat 7\"" in second && "Step 8" in second && "Step 6" !in second)
        assertTrue(second.endsWith("It compiles: 3 blocks, 8 steps."), second)
    }

    @Test
    fun `each edit op changes what it names and refuses what is not there`() {
        // One pin and one zone are added so every kind of item has something to change or remove.
        val s = checkout.copy(
            pins = listOf(ScriptPin("p", "db", "Kept a week.")),
            zones = listOf(ScriptZone("z", "Backend", listOf("api", "db"))),
        )
        assertEquals("Pay" to "Card", SetHeading("Pay", "Card").applyTo(s).let { it.title to it.summary })
        // A title left out of SetHeading keeps the old one.
        assertEquals("Checkout", SetHeading(summary = "x").applyTo(s).title)
        // SetBlock replaces a block with the same id in place (db stays third) and appends a block
        // with a new id.
        assertEquals("Store", SetBlock(ScriptBlock("db", "Store", "database")).applyTo(s).blocks[2].label)
        assertEquals(4, SetBlock(ScriptBlock("new", "New", "box")).applyTo(s).blocks.size)
        assertEquals(listOf("user", "api"), RemoveBlock("db").applyTo(s).blocks.map { it.id })
        assertEquals("writes", SetLink(ScriptLink("api", "db", "writes")).applyTo(s).links.single { it.key() == "api>db" }.label)
        assertEquals(listOf("user>api"), RemoveLink("api>db").applyTo(s).links.map { it.key() })
        // Step numbers are 1-based: step 2 is steps[1].
        assertEquals("New", SetStep(2, ScriptStep("New")).applyTo(s).steps[1].title)
        // With two steps, insertion points run from 1 to 3: 1 puts the step first and 3 appends
        // it.
        assertEquals(listOf("First", "Ask", "Store"), InsertStep(1, ScriptStep("First")).applyTo(s).steps.map { it.title })
        assertEquals(listOf("Ask", "Store", "Last"), InsertStep(3, ScriptStep("Last")).applyTo(s).steps.map { it.title })
        assertEquals(listOf("Store"), RemoveStep(1).applyTo(s).steps.map { it.title })
        assertEquals(listOf("Store", "Ask"), MoveStep(1, 2).applyTo(s).steps.map { it.title })
        assertEquals("Long", SetPin(ScriptPin("p", "db", "Long")).applyTo(s).pins.single().text)
        assertTrue(RemovePin("p").applyTo(s).pins.isEmpty())
        assertEquals(listOf("db"), SetZone(ScriptZone("z", "Store", listOf("db"))).applyTo(s).zones.single().blocks)
        assertTrue(RemoveZone("z").applyTo(s).zones.isEmpty())
        // Each lambda names something absent or a step number out of range for two steps (SetStep
        // 3, InsertStep 4, RemoveStep 0, MoveStep to 3).
        val refusals = listOf(
            { RemoveBlock("cart").applyTo(s) }, { RemoveLink("db>api").applyTo(s) }, { RemovePin("q").applyTo(s) },
            { RemoveZone("y").applyTo(s) }, { SetStep(3, ScriptStep("x")).applyTo(s) }, { InsertStep(4, ScriptStep("x")).applyTo(s) },
            { RemoveStep(0).applyTo(s) }, { MoveStep(1, 3).applyTo(s) },
        ).map { assertThrows<IllegalArgumentException> { it() }.message!! }
        // The message for a missing link lists the existing link keys, written from>to, in script
        // order.
        assertEquals("there is no link db>api; the links are: user>api, api>db", refusals[1])
        assertEquals("a step can be inserted at 1 to 3, not at 4", refusals[5])
        assertFalse(refusals.any { it.isBlank() })
    }
}
