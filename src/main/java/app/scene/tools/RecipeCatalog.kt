package app.scene.tools

import com.altatix.scenedirector.skill.Recipe

/**
 * The recipes kept as markdown resources under `scenedirector/recipes`, each with a one-line
 * description in its frontmatter, loaded by id.
 */
object RecipeCatalog {
    /** The ids of the recipes, which are also their file names. */
    val recipeIds = listOf(
        "request-path",
        "async-queue",
        "control-flow",
        "failure",
        "data-model",
        "relay",
        "worked-example",
    )

    /** Every recipe, loaded once when first wanted. */
    val recipes: List<Recipe> by lazy { recipeIds.map(::loadRecipe) }

    /** The recipe with this id, or null if there is none. */
    fun findRecipe(id: String): Recipe? = recipes.find { it.id == id }

    /** One line per recipe: its id and its description. */
    fun listRecipes(): String = recipes.joinToString("\n") { recipe ->
        "- ${recipe.id}: ${recipe.description}"
    }

    /** A recipe resource: the frontmatter's one-line description, and the body after it. */
    private fun loadRecipe(id: String): Recipe {
        // A missing file throws inside the lazy load, so every lookup fails, not only the one for
        // this id.
        val resource = RecipeCatalog::class.java.classLoader
            .getResource("scenedirector/recipes/$id.md")
            ?: error("Recipe $id is missing.")
        val text = resource.readBytes().toString(Charsets.UTF_8)
        // The frontmatter ends at the first "---" line; without one the body is empty.
        val parts = text.split("\n---\n", limit = 2)
        val (head, body) = parts[0] to parts.getOrElse(1) { "" }
        // Only the first "description:" line counts, and its value is trimmed. Without one, the
        // whole load fails.
        val description = head.lineSequence()
            .firstOrNull { it.startsWith("description:") }
            ?.removePrefix("description:")?.trim()
            ?: error("Recipe $id has no description.")
        // The body is trimmed so the blank lines around the separator stay out of the recipe.
        return Recipe(id, description, body.trim())
    }
}
