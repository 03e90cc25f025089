/*
 * Checks use_recipe, which returns a recipe's playbook by id and lists the known ids when it
 * refuses one. Also checks that every recipe in RecipeCatalog loads, and that
 * ModelJson.extractJson finds objects in model text.
 */
package app.scene.tools

import com.altatix.ai.ModelJson
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ToolLayerTest {
    @Test
    fun `use_recipe gives a playbook and refuses an unknown id with the ids`() = runBlocking {
        val reply = UseRecipeTool().execute(input("recipe" to "relay"), ctx)
        assertTrue(reply.reply.startsWith("# Telling it as relay\n"))
        assertTrue("log line" in reply.reply, reply.reply)
        val failure = assertThrows<ToolFailure> { runBlocking { UseRecipeTool().execute(input("recipe" to "saga"), ctx) } }
        // The refusal lists the known ids, and saga is not among them.
        assertTrue(failure.message.contains("request-path, async-queue, control-flow, failure, data-model, relay, worked-example"))
        // Every recipe file loads, with its description.
        assertEquals(RecipeCatalog.recipeIds, RecipeCatalog.recipes.map { it.id })
        assertTrue(RecipeCatalog.recipes.all { it.description.isNotBlank() && it.playbook.isNotBlank() })
    }

    @Test
    fun `ModelJson finds a fenced object and a bare one, and null in text with none`() {
        // A fenced block yields only the object, without the fence or the text around it.
        assertEquals("{\"a\": 1}", ModelJson.extractJson("Here:\n```json\n{\"a\": 1}\n```\nDone."))
        // A brace inside a string value does not end the object.
        assertEquals("{\"a\": {\"b\": \"}\"}}", ModelJson.extractJson("So {\"a\": {\"b\": \"}\"}} it is."))
        assertNull(ModelJson.extractJson("No object, only words."))
    }
}
