package app.scene.tools

import com.altatix.scene.model.Scene
import com.altatix.scene.model.SceneBadge
import com.altatix.scene.model.SceneCounter
import com.altatix.scene.model.SceneFlow
import com.altatix.scene.model.SceneGate
import com.altatix.scene.model.SceneLink
import com.altatix.scene.model.SceneStep
import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptBlock
import com.altatix.scene.script.ScriptFlow
import com.altatix.scene.script.ScriptLink
import com.altatix.scene.script.ScriptPage
import com.altatix.scene.script.ScriptPhase
import com.altatix.scene.script.ScriptPin
import com.altatix.scene.script.ScriptProblem
import com.altatix.scene.script.ScriptResult
import com.altatix.scene.script.ScriptStep
import com.altatix.scene.script.ScriptZone

/**
 * Renders a `scene_script` and the scene it compiles to into plain-text descriptions.
 */
object SceneTextRenderer {
    private const val STEPS_PER_PAGE = 6

    fun describeScript(script: SceneScript, result: ScriptResult, page: Int = 1): String = buildString {
        // A blank title reads "(none)". The summary and its separator appear only when the summary
        // is not blank.
        appendLine("Title: ${script.title.ifBlank { "(none)" }}${if (script.summary.isNotBlank()) " · ${script.summary}" else ""}")
        script.view?.takeIf { it.isNotBlank() }?.let { appendLine("View: $it") }
        if (script.phases.isNotEmpty()) {
            appendLine("Phases: ${script.phases.joinToString("; ") { describePhase(it) }}")
        }
        if (script.blocks.isEmpty()) appendLine("No blocks yet.") else {
            appendLine("Blocks: ${script.blocks.joinToString("; ") { describeBlock(it) }}")
        }
        if (script.links.isNotEmpty()) {
            appendLine("Links: ${script.links.joinToString("; ") { describeLink(it) }}")
        }
        if (script.zones.isNotEmpty()) {
            appendLine("Zones: ${script.zones.joinToString("; ") { describeZone(it) }}")
        }
        if (script.pins.isNotEmpty()) {
            appendLine("Notes: ${script.pins.joinToString("; ") { describePin(it) }}")
        }
        if (script.pages.isNotEmpty()) {
            appendLine("Pages: ${script.pages.joinToString("; ") { describePage(it) }}")
        }
        // One step per line, listed a page at a time; the requested page is clamped into range.
        val pages = maxOf(1, (script.steps.size + STEPS_PER_PAGE - 1) / STEPS_PER_PAGE)
        // pages is never below 1, so coerceIn always gets a valid range, even with no steps. With
        // 13 steps, pages = (13 + 5) / 6 = 3, so a request for page 9 shows page 3, where from =
        // 12 and only "Step 13" is listed.
        val current = page.coerceIn(1, pages)
        val from = (current - 1) * STEPS_PER_PAGE
        // Step numbers are absolute across pages (from + index + 1), not restarted on each page.
        script.steps.drop(from).take(STEPS_PER_PAGE).forEachIndexed { index, step ->
            appendLine("Step ${from + index + 1}: ${describeStep(step)}")
        }
        // With no steps the loop above prints nothing, so this line stands in for the list.
        if (script.steps.isEmpty()) appendLine("No steps yet.")
        // The paging hint appears only when the steps span more than one page.
        if (pages > 1) appendLine("Page $current of $pages of steps; read_script with page for the others.")
        // The result is appended without a trailing newline, so the text ends on the result's last
        // line.
        append(describeResult(result))
    }

    fun describeResult(result: ScriptResult): String = when (result) {
        is ScriptResult.Compiled ->
            "It compiles: ${result.scene.blocks.size} blocks, ${result.scene.steps.size} steps."

        is ScriptResult.Refused -> buildString {
            // An empty problem list leaves only this header line.
            append("It does not compile yet:\n")
            append(result.problems.joinToString("\n") { describeProblem(it) })
        }
    }

    /** One step of the authored draft, phrased as the edit that touches each bit of it. */
    fun describeStep(step: ScriptStep): String {
        // listOfNotNull drops every absent part. The quoted title is always first, so a bare step
        // renders as just its title.
        return listOfNotNull(
            "\"${step.title}\"",
            step.phase?.takeIf { it.isNotBlank() }?.let { "in $it" },
            step.add.takeIf { it.isNotEmpty() }?.let { "add ${it.joinToString()}" },
            step.remove.takeIf { it.isNotEmpty() }?.let { "remove ${it.joinToString()}" },
            step.focus?.let { "focus ${it.joinToString()}" },
            step.flows
                .takeIf { it.isNotEmpty() }
                ?.let { "flows ${it.joinToString { flow -> describeScriptFlow(flow) }}" },
            step.play?.let { "asks (${it.kind}): ${it.prompt}" },
            step.peek?.let { peek ->
                "peeks ${peek.block}${peek.startLine?.let { " $it-${peek.endLine ?: it}" } ?: ""}"
            },
            step.log?.let { "logs: ${it.subject}${it.outcome.takeIf(String::isNotBlank)?.let { outcome -> " → $outcome" } ?: ""}" },
            step.page?.let { "shows page $it" },
            step.body.takeIf { it.isNotEmpty() }?.let { "says: ${it.joinToString(" ")}" },
        ).joinToString(" · ")
    }

    /**
     * Re-reads a committed step: everything on one screen. Ids are resolved to the labels the
     * scene gives them, so the list reads as a diagram and not as a wall of block ids.
     *
     * @param scene the committed scene, for the id→label map
     * @param step the 1-based step number
     */
    fun describeSceneStep(scene: Scene, step: Int): String {
        // Step numbers are 1-based. Zero, negative or too-large numbers return this message
        // instead of throwing.
        val shown = scene.steps.getOrNull(step - 1) ?: return "There is no step $step; the scene has ${scene.steps.size}."
        return describeStepDetail(scene, shown, "Step $step of ${scene.steps.size}")
    }

    /** Reads a committed step: everything on one screen. */
    private fun describeStepDetail(scene: Scene, shown: SceneStep, heading: String): String = buildString {
        // Label the ids once; every later line reads as a diagram instead of a wall of block ids.
        val label = scene.blocks.associate { it.id to "${it.label} (${it.kind})" }
        // Ids missing from the scene's blocks are shown as the raw id.
        val name = { id: String -> label[id] ?: id }
        appendLine("$heading: ${shown.title}")
        appendLine("On stage: ${shown.shown.joinToString { name(it) }}")
        appendLine("About: ${shown.focus.joinToString { name(it) }}")
        // Each moving line is resolved through the link it travels; a returning flow walks it backward.
        val linkById = scene.links.associateBy { it.id }
        // Unlike the optional sections below, the movement line is always written, saying so when
        // nothing moves.
        if (shown.flows.isNotEmpty()) {
            appendLine(
                "Moving: ${shown.flows.joinToString("; ") { describeSceneFlow(linkById, label, it) }}",
            )
        } else {
            appendLine("Nothing moves.")
        }
        if (shown.badges.isNotEmpty()) appendLine("Tags: ${shown.badges.joinToString { describeBadge(label, it) }}")
        if (shown.counters.isNotEmpty()) appendLine("Counting: ${shown.counters.joinToString { describeCounter(label, it) }}")
        if (shown.gates.isNotEmpty()) appendLine("Gates: ${shown.gates.joinToString { describeGate(label, it) }}")
        if (shown.ghosts.isNotEmpty()) appendLine("Ghosts: ${shown.ghosts.joinToString { name(it) }}")
        if (shown.body.isNotEmpty()) appendLine("Words: ${shown.body.joinToString(" ")}")
        shown.callout?.let { appendLine("Callout (${it.kind.id}): ${it.text}") }
        shown.play?.let { play ->
            val answer = play.answer?.let { " · answer ${name(it)}" } ?: ""
            appendLine("Asks the reader (${play.kind.id}): ${play.prompt}$answer")
            // One line per way the reader can choose, with the steps it leads through.
            play.ways.forEach { way ->
                val head = way.block?.let { "Taking down ${name(it)}" } ?: "Way \"${way.label}\""
                appendLine("  $head: ${way.steps.joinToString(" → ") { it.title }}")
            }
            // One line per revealed value, naming only what that variant of the step shows.
            play.variants.forEach { variant ->
                val differ = buildList {
                    if (variant.step.metrics.isNotEmpty()) {
                        add(variant.step.metrics.joinToString { "${it.label} ${it.value}" })
                    }
                    if (variant.step.alerts.isNotEmpty()) {
                        add("in trouble: ${variant.step.alerts.joinToString { name(it) }}")
                    }
                    if (variant.step.badges.isNotEmpty()) {
                        add(variant.step.badges.joinToString { "${name(it.block)}: ${it.text}" })
                    }
                }
                // When a variant reveals no metrics, alerts or badges, the line says it looks the
                // same as the step.
                appendLine("  ${play.label} at ${variant.value} (simulated): ${differ.joinToString("; ").ifEmpty { "as the step" }}")
            }
        }
        // Only notes on blocks currently on stage are listed. This is the last line and uses
        // append, so the text has no trailing newline.
        scene.pins
            .filter { it.block in shown.shown }
            .takeIf { it.isNotEmpty() }
            ?.let { append("Notes in view: ${it.joinToString("; ") { pin -> "${name(pin.block)}: ${pin.text}" }}") }
    }

    /** A phase with its verb, what it does, and the source range it traces back to. */
    private fun describePhase(phase: ScriptPhase): String {
        val verb = phase.verb.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""
        val does = phase.does.takeIf { it.isNotBlank() }?.let { " $it" } ?: ""
        val source = phase.source?.let { " ${it.file}:${it.startLine}-${it.endLine}" } ?: ""
        return "\"${phase.name}\"$verb$does$source"
    }

    /** Blocks say what they trace back to. */
    private fun describeBlock(block: ScriptBlock): String {
        val source = block.source?.let { " ${it.file}:${it.startLine}-${it.endLine}" } ?: ""
        val path = block.path?.let { " path $it" } ?: ""
        return "${block.id} (${block.kind}) \"${block.label}\"$source$path"
    }

    private fun describeLink(link: ScriptLink): String {
        val label = link.label.takeIf { it.isNotBlank() }?.let { " \"$it\"" } ?: ""
        val claim = link.claim?.takeIf { it.isNotBlank() }?.let { " (claims a $it)" } ?: ""
        return "${link.key()}$label$claim"
    }

    private fun describeZone(zone: ScriptZone): String = "${zone.id} \"${zone.label}\" [${zone.blocks.joinToString()}]"

    private fun describePin(pin: ScriptPin): String = "on ${pin.block}: ${pin.text}"

    private fun describePage(page: ScriptPage): String {
        // A page whose html is null or blank counts as not written.
        val state = if (page.html.isNullOrBlank()) "(not written)" else "(written)"
        return "${page.id} \"${page.title}\" $state: ${page.goal}"
    }

    /**
     * Each problem renders through its own string form, one "- " bullet per line.
     */
    private fun describeProblem(problem: ScriptProblem): String = "- $problem"

    /** An authored flow: the link it walks, its direction, and what it carries. */
    private fun describeScriptFlow(flow: ScriptFlow): String {
        val reverse = if (flow.reverse) " back" else ""
        // A flow may be both reversed and a round trip, and then both words appear.
        val round = if (flow.both) " round trip" else ""
        val payload = flow.carry?.let { " carrying $it" } ?: ""
        return "${flow.link}$reverse$round$payload"
    }

    /** A flow dresses the link: the arrow points where the payload lands, not where the link was drawn. */
    private fun describeSceneFlow(links: Map<String, SceneLink>, label: Map<String, String>, flow: SceneFlow): String {
        val link = links[flow.link]
        val (from, to) = when {
            // No link behind the flow: the id is all there is to show.
            link == null -> flow.link to ""
            // Reversing swaps the link's endpoints, so the arrow follows the payload, not the
            // direction the link was drawn.
            flow.reverse -> link.to to link.from
            else -> link.from to link.to
        }
        val name = { id: String -> label[id] ?: id }
        val payload = flow.carry?.let { ", carrying $it" } ?: ""
        // A round trip shows the back leg's own payload too, when there is one.
        val round = if (flow.both) {
            ", and back" + (flow.back?.let { " carrying $it" } ?: "")
        } else {
            ""
        }
        // The flow kind's id always heads the parentheses. Payload and return leg follow only when
        // present.
        return "${name(from)} → ${name(to)} (${flow.kind.id}$payload$round)"
    }

    private fun describeBadge(label: Map<String, String>, badge: SceneBadge): String = "${label[badge.block] ?: badge.block}: ${badge.text}"

    private fun describeCounter(label: Map<String, String>, counter: SceneCounter): String = "${label[counter.block] ?: counter.block} ${counter.label} to ${counter.value}"

    private fun describeGate(label: Map<String, String>, gate: SceneGate): String = "${label[gate.block] ?: gate.block} ${if (gate.open) "open" else "shut"}"
}
