/*
 * Pulls the JSON object text out of a model reply. It first tries a fenced block whose body begins
 * with a brace, and otherwise scans for the first balanced object.
 */
package com.altatix.ai

/** Finds the JSON object in a model's reply, which may wrap it in a fence or in words. */
object ModelJson {
    private val FENCE = Regex("```[A-Za-z]*\\s*\\n(.*?)```", RegexOption.DOT_MATCHES_ALL)

    /** A fenced block's body, else the text from the first `{` to its matching `}`; null when there is none. */
    fun extractJson(text: String): String? {
        // Only fences whose body starts with { count, so a leading fenced code sample in another
        // form is skipped.
        FENCE.findAll(text).map { it.groupValues[1].trim() }.firstOrNull { it.startsWith("{") }?.let { return it }
        val start = text.indexOf('{').takeIf { it >= 0 } ?: return null
        var depth = 0
        var inString = false
        var escaped = false
        for (i in start until text.length) {
            val c = text[i]
            when {
                // Braces inside a string do not count, nor does a quote after a backslash.
                escaped -> escaped = false
                inString && c == '\\' -> escaped = true
                c == '"' -> inString = !inString
                inString -> {}
                c == '{' -> depth++
                c == '}' -> if (--depth == 0) return text.substring(start, i + 1)
            }
        }
        // An object left unbalanced, such as text that ends before its closing brace, gives null.
        return null
    }
}
