/*
 * Compiles a scene script into a Scene. ScriptRunner starts one Compilation per script. It checks
 * blocks, links, zones, pins, phases and the view, then compiles the steps in order, each from the
 * stage the one before left. Checks only record problems and compilation carries on, so every
 * problem is found in one pass. result refuses with the whole list if any was recorded, and only
 * otherwise builds the scene. Steps inside a play's ways and variants go through the same step
 * compiler and add to the same list.
 */
package app.scene.tools

import com.altatix.scene.model.CalloutKind
import com.altatix.scene.model.FlowKind
import com.altatix.scene.model.PlayKind
import com.altatix.scene.model.Scene
import com.altatix.scene.model.SceneBadge
import com.altatix.scene.model.SceneBlock
import com.altatix.scene.model.SceneCallout
import com.altatix.scene.model.SceneCounter
import com.altatix.scene.model.SceneFlow
import com.altatix.scene.model.SceneGate
import com.altatix.scene.model.SceneLink
import com.altatix.scene.model.ScenePlay
import com.altatix.scene.model.SceneStep
import com.altatix.scene.model.SceneVariant
import com.altatix.scene.model.SceneView
import com.altatix.scene.model.SceneWay
import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptFlow
import com.altatix.scene.script.ScriptPath
import com.altatix.scene.script.ScriptProblem
import com.altatix.scene.script.ScriptResult
import com.altatix.scene.script.ScriptStep

/**
 * Compiles a scene script to the scene a reader plays, or refuses it with every problem found at
 * once, each with where it is and what to do.
 */
class ScriptRunner(private val kinds: BlockKindRegistry) {
    /**
     * Each call gets a fresh Compilation, so problems never carry over from one script into the
     * next.
     */
    fun run(script: SceneScript): ScriptResult = Compilation(script, kinds).result()
}

/** One compile of one script; [problems] gathers what is wrong as it goes. */
private class Compilation(private val script: SceneScript, private val kinds: BlockKindRegistry) {
    private val problems = mutableListOf<ScriptProblem>()
    /**
     * Built once up front. A duplicate block id collapses into one entry here, so references to it
     * still resolve while result reports the duplicate.
     */
    private val blockIds = script.blocks.map { it.id }.toSet()
    private val linksByKey = script.links.associateBy { it.key() }
    private val phaseNames = script.phases.map { it.name }
    private val pageIds = script.pages.map { it.id }.toSet()

    private fun problem(path: ScriptPath, message: String) {
        problems += ScriptProblem(path, message)
    }

    /**
     * Reports one problem per missing id, all under the same path; an empty collection reports
     * nothing.
     */
    private fun blocksExist(ids: Collection<String>, path: ScriptPath) =
        ids.filter { it !in blockIds }.forEach { problem(path, "$it is not a block of the scene") }

    fun result(): ScriptResult {
        val seen = mutableSetOf<String>()
        script.blocks.forEachIndexed { index, block ->
            val path = ScriptPath.block(block.id.ifBlank { "${index + 1}" })
            // A blank id uses its one-based position as its path, for example 3 for the third
            // block. It also skips the duplicate check, so two blank ids are not reported as a
            // pair.
            if (block.id.isBlank()) problem(path, "it has no id: give every block a short id")
            else if (!seen.add(block.id)) problem(path, "two blocks have the id ${block.id}: give each its own")
            // The kind is matched after trimming and lowercasing, so " Cache " is accepted.
            if (kinds.kindOf(block.kind) == null) {
                problem(path, "kind \"${block.kind}\" is not known: use one of ${kinds.kindNames().joinToString()}")
            }
        }
        val keys = mutableSetOf<String>()
        script.links.forEach { link ->
            val path = ScriptPath.link(link.key())
            listOf(link.from, link.to).filter { it !in blockIds }.forEach {
                problem(path, "$it is not a block: link blocks of the scene, or add it with set_block")
            }
            // Each repeat of a key is reported at that key's path; in linksByKey the last link
            // with the key wins.
            if (!keys.add(link.key())) problem(path, "two links have the key ${link.key()}: give one an id")
        }
        script.zones.forEach { blocksExist(it.blocks, ScriptPath.zone(it.id)) }
        script.pins.forEach { blocksExist(listOf(it.block), ScriptPath.pin(it.id)) }
        // Example: eight phases give one problem, and the phases are still used below to check
        // step phases.
        if (script.phases.size > 7) {
            problem(ScriptPath.field("phases"), "there are ${script.phases.size} phases: seven at most; merge some")
        }
        // A missing or blank view means floor. An unknown view is reported, and compilation goes
        // on as floor so the steps are still checked.
        val view = when (script.view?.trim()?.lowercase()) {
            null, "", SceneView.FLOOR.id -> SceneView.FLOOR
            SceneView.RELAY.id -> SceneView.RELAY
            else -> SceneView.FLOOR.also { problem(ScriptPath.field("view"), "view is floor or relay, not \"${script.view}\"") }
        }
        if (script.steps.isEmpty()) problem(ScriptPath.field("steps"), "the scene has no steps: add at least one")
        // The forty-step limit applies only to relay views, and it counts top-level steps, not
        // steps inside ways.
        if (view == SceneView.RELAY && script.steps.size > 40) {
            problem(ScriptPath.field("steps"), "a relay has ${script.steps.size} steps: forty at most")
        }
        // Each step starts from the stage the step before left.
        var stage = emptyList<String>()
        // Steps are compiled even after earlier problems, so their own problems join the list too.
        val steps = script.steps.mapIndexed { index, step ->
            step(step, stage, ScriptPath.step(index + 1), top = true).also { stage = it.shown }
        }
        // The scene is built only when nothing was recorded. That is what makes the kindOf !!
        // below hold for every block.
        if (problems.isNotEmpty()) return ScriptResult.Refused(problems)
        val scene = Scene(
            title = script.title,
            summary = script.summary,
            view = view,
            phases = script.phases,
            blocks = script.blocks.map {
                // Kinds are stored in normalized form, so a script's "Database" becomes "database"
                // here.
                SceneBlock(it.id, it.label, kinds.kindOf(it.kind)!!, it.detail, it.tone, it.source, it.path, it.logo, it.image)
            },
            links = script.links.map { SceneLink(it.key(), it.from, it.to, it.label, it.expected, it.tone, it.claim) },
            zones = script.zones,
            pins = script.pins,
            pages = script.pages,
            notes = script.notes,
            steps = steps,
        )
        return ScriptResult.Compiled(script, scene)
    }

    /** Compiles [step] from the stage [before]; a step of the story is [top], one in a way or a variant is not. */
    private fun step(step: ScriptStep, before: List<String>, path: ScriptPath, top: Boolean): SceneStep {
        // Missing ids in add are reported but still added, so the stage may hold an unknown id
        // whose problem is already recorded.
        blocksExist(step.add, path.child("add"))
        blocksExist(step.remove, path.child("remove"))
        // An explicit stage replaces the derived one. Otherwise, for example, before [a, b] with
        // remove [b] and add [c, a] gives [a, c], because distinct drops the repeated a.
        val stage = step.stage?.also { blocksExist(it, path.child("stage")) }?.distinct()
            ?: ((before - step.remove.toSet()) + step.add).distinct()
        // Without an explicit focus, the step focuses on what it brought on: stage [a, c] after
        // [a, b] focuses on [c]. A focus naming blocks off stage is reported.
        val focus = step.focus ?: (stage - before.toSet())
        focus.filter { it !in stage }.forEach {
            problem(path.child("focus"), "$it is not on stage: add it first, or focus on what is")
        }
        // Phases are checked only once any are named. A top step must name a valid phase. A nested
        // step may leave its phase null, but any phase it gives must be valid.
        if (phaseNames.isNotEmpty() && (top || step.phase != null) && step.phase !in phaseNames) {
            problem(path.child("phase"), "${step.phase?.let { "\"$it\" is not a phase" } ?: "it has no phase"}: once phases are named, each step is in one of ${phaseNames.joinToString()}")
        }
        step.page?.let { if (it !in pageIds) problem(path.child("page"), "there is no page $it: write it with explain_page first") }
        blocksExist(step.tags.map { it.block }, path.child("tags"))
        blocksExist(step.alerts, path.child("alerts"))
        blocksExist(step.ghosts, path.child("ghosts"))
        blocksExist(step.counters.map { it.block }, path.child("counters"))
        blocksExist(step.gates.map { it.block }, path.child("gates"))
        step.peek?.let { blocksExist(listOf(it.block), path.child("peek")) }
        // An unknown callout kind is reported, and the step compiles with no callout.
        val callout = step.callout?.let { callout ->
            val kind = CalloutKind.entries.find { it.id == callout.kind.trim().lowercase() }
            if (kind == null) problem(path.child("callout"), "callout kind is insight, warn or next, not \"${callout.kind}\"")
            kind?.let { SceneCallout(it, callout.text) }
        }
        // play starts as null because a knob's variants copy this compiled step; the final copy
        // fills play in, so variant steps carry no play of their own.
        val compiled = SceneStep(
            title = step.title,
            short = step.short,
            phase = step.phase,
            shown = stage,
            focus = focus,
            flows = step.flows.mapIndexedNotNull { index, flow -> flow(flow, path.child("flows ${index + 1}")) },
            badges = step.tags.map { SceneBadge(it.block, it.text, it.icon, it.meter) },
            alerts = step.alerts,
            metrics = step.metrics,
            panel = step.panel,
            callout = callout,
            counters = step.counters.map { SceneCounter(it.block, it.label, it.value, it.from) },
            gates = step.gates.map { SceneGate(it.block, it.open) },
            ghosts = step.ghosts,
            linePeeks = step.linePeeks,
            peek = step.peek,
            play = null,
            log = step.log,
            page = step.page,
            body = step.body,
        )
        return compiled.copy(play = step.play?.let { play(step, compiled, path.child("play")) })
    }

    /** A flow names a link by key; "from>to" drawn the other way walks that link reversed. */
    private fun flow(flow: ScriptFlow, path: ScriptPath): SceneFlow? {
        val key = flow.link.trim()
        // Example: the key "b>a" also tries "a>b". A key without exactly one > has no reversed
        // form.
        val reversedKey = key.split(">").takeIf { it.size == 2 }?.let { "${it[1]}>${it[0]}" }
        // A direct match keeps the flow's reverse flag, and a match on the reversed key flips it.
        // So "b>a" against link "a>b" walks that link backwards.
        val (link, reverse) = linksByKey[key]?.let { it to flow.reverse }
            ?: reversedKey?.let(linksByKey::get)?.let { it to !flow.reverse }
            ?: run {
                problem(path, "there is no link $key: name a link by its key (${linksByKey.keys.joinToString()}), or add it with set_link")
                return null
            }
        // A carry of 25 characters or more is reported; a null carry or one of up to 24 is
        // allowed.
        if ((flow.carry?.length ?: 0) > 24) {
            problem(path.child("carry"), "\"${flow.carry}\" is ${flow.carry?.length} characters: a packet label is 24 at most")
        }
        return SceneFlow(
            link = link.key(),
            reverse = reverse,
            both = flow.both,
            carry = flow.carry,
            back = flow.back,
            kind = flowKind(flow.kind ?: FlowKind.REQUEST.id, path.child("kind")) ?: FlowKind.REQUEST,
            backKind = flow.backKind?.let { flowKind(it, path.child("backKind")) },
            dots = flow.dots,
            wait = flow.wait,
        )
    }

    /**
     * Reports an unknown kind and gives null. A flow's main kind then falls back to request, while
     * an unknown back kind stays null.
     */
    private fun flowKind(name: String, path: ScriptPath): FlowKind? =
        FlowKind.entries.find { it.id == name.trim().lowercase() }
            ?: null.also { problem(path, "a flow kind is request, write, heavy, error or dropped, not \"$name\"") }

    /** The step's question; its ways follow from the step's stage, its variants are the step with their parts added. */
    private fun play(step: ScriptStep, compiled: SceneStep, path: ScriptPath): ScenePlay? {
        val play = step.play ?: return null
        // The question is checked against the step's own compiled stage, so blocks the step added
        // count as on stage.
        val stage = compiled.shown
        // An unknown play kind is reported and no play is attached, so its ways and variants are
        // never checked.
        val kind = PlayKind.entries.find { it.id == play.kind.trim().lowercase() }
            ?: return null.also { problem(path, "a play is predict, pick, break or knob, not \"${play.kind}\"") }
        when (kind) {
            PlayKind.PREDICT -> if (play.answer !in stage) {
                problem(path.child("answer"), "a predict answers with a block on stage (${stage.joinToString()}), not ${play.answer ?: "nothing"}")
            }
            PlayKind.PICK -> if (play.ways.isEmpty()) problem(path.child("ways"), "a pick needs ways to choose from")
            PlayKind.BREAK -> {
                if (play.ways.size !in 1..4) problem(path.child("ways"), "a break has 1 to 4 ways, not ${play.ways.size}")
                play.ways.forEachIndexed { index, way ->
                    if (way.block !in stage) {
                        problem(path.child("ways ${index + 1}"), "a break takes down a block on stage (${stage.joinToString()}), not ${way.block ?: "nothing"}")
                    }
                }
            }
            PlayKind.KNOB -> {
                if (play.label.isNullOrBlank()) problem(path.child("label"), "a knob says what it turns in label")
                if (play.variants.size !in 2..5) problem(path.child("variants"), "a knob has 2 to 5 variants, not ${play.variants.size}")
            }
        }
        // Ways are compiled only for pick and break. Each way's steps chain like top-level steps,
        // compiled with top false. Every way restarts from the play step's stage, so one way's
        // changes never reach the next.
        val ways = if (kind == PlayKind.PICK || kind == PlayKind.BREAK) {
            play.ways.mapIndexed { index, way ->
                val wayPath = path.child("ways ${index + 1}")
                if (way.steps.size !in 1..3) problem(wayPath, "a way has 1 to 3 steps, not ${way.steps.size}")
                var wayStage = stage
                val steps = way.steps.mapIndexed { at, wayStep ->
                    step(wayStep, wayStage, wayPath.child("steps ${at + 1}"), top = false).also { wayStage = it.shown }
                }
                SceneWay(way.label, way.block, steps)
            }
        } else emptyList()
        // Each knob variant compiles its parts as a step fixed to the play's stage with an empty
        // focus, so it brings nothing on. Those parts are then appended to the compiled step, and
        // the variant's callout, when given, replaces the step's own.
        val variants = if (kind == PlayKind.KNOB) {
            play.variants.mapIndexed { index, variant ->
                val parts = step(
                    ScriptStep(
                        title = step.title, stage = stage, focus = emptyList(), flows = variant.flows,
                        tags = variant.tags, alerts = variant.alerts, metrics = variant.metrics,
                        counters = variant.counters, gates = variant.gates, callout = variant.callout,
                    ),
                    stage, path.child("variants ${index + 1}"), top = false,
                )
                SceneVariant(
                    variant.value,
                    compiled.copy(
                        flows = compiled.flows + parts.flows,
                        badges = compiled.badges + parts.badges,
                        alerts = compiled.alerts + parts.alerts,
                        metrics = compiled.metrics + parts.metrics,
                        counters = compiled.counters + parts.counters,
                        gates = compiled.gates + parts.gates,
                        callout = parts.callout ?: compiled.callout,
                    ),
                )
            }
        } else emptyList()
        return ScenePlay(kind, play.prompt, play.answer, play.why, play.hints, ways, play.label, variants)
    }
}
