/*
 * Looks up a playbook in RecipeCatalog by the id the agent gives and returns it under a heading,
 * or fails with the list of valid ids.
 */
package app.scene.tools

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

class UseRecipeTool : AgentTool {

    override val name = "use_recipe"

    override val title = "Choosing how to tell it"

    override val description = "Load the playbook for a kind of explanation once you know which it is: " +
        "how to read the code for it, the cast, the steps, and the elements and questions that suit it."

    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addEnumProperty("recipe", RecipeCatalog.recipeIds, "The kind of explanation.")
        .required("recipe")
        .build()

    override suspend fun execute(input: JsonNode, context: ToolContext): ToolReply {
        // The id is still looked up here instead of being trusted from the schema's enum, so any
        // id findRecipe does not know ends in a ToolFailure.
        val id = input.path("recipe").asString("")
        val recipe = RecipeCatalog.findRecipe(id)
            ?: throw ToolFailure(
                observation = "There is no recipe $id.",
                nextStep = "use one of: ${RecipeCatalog.recipeIds.joinToString()}.",
            )

        // Only the event swaps dashes for spaces, so a-b becomes a b, while the reply heading
        // keeps the raw id.
        return ToolReply(
            reply = "# Telling it as $id\n${recipe.playbook}",
            event = "Telling it as ${id.replace('-', ' ')}",
        )
    }
}
