/*
 * Builds a list of advice messages for a scene by checking its steps, phases and prompts against
 * the script's blocks and pins. reviewScene runs independent checks in a fixed order and appends
 * each message, so the output order follows the checks rather than severity. Relay scenes get
 * extra phase and log checks but skip the step-count and missing-prompt checks. No state is kept
 * between calls, and an empty list means nothing was flagged.
 */
package app.scene.tools

import com.altatix.scene.model.Scene
import com.altatix.scene.model.SceneView
import com.altatix.scene.script.SceneScript

/**
 * Reviews a scene against its script and lists what the writer should fix: too many steps,
 * a relay without phases or log lines, blocks no step focuses on, long names and citations,
 * wordy or empty steps, and too few or too many questions to the reader.
 */
object SceneReviewer {
  fun reviewScene(script: SceneScript, scene: Scene): List<String> {
    val issues = mutableListOf<String>()
    val n = scene.steps.size
    val isRelay = scene.view == SceneView.RELAY

    // Relay scenes are exempt from the step-count limit.
    if (!isRelay && n > 9) issues += "It has $n steps: at most eight, then the whole picture. Merge steps that make one point."

    if (isRelay) {
      if (scene.phases.isEmpty()) issues += "A relay has a rail: name its phases, and each step's phase."
      scene.steps.forEachIndexed { index, step ->
        if (step.log == null) issues += "Step ${index + 1} has no log line: say what happened and how it ended."
      }
      scene.phases.filter { it.does.isBlank() }.forEach { phase ->
        issues += "Phase ${phase.name} does not say what it is for: one short line in does."
      }
    }

    // Focus ids from all steps are merged, so a block that any one step focuses on passes this
    // check.
    val focused = scene.steps.flatMap { it.focus }.toSet()
    script.blocks.filter { it.id !in focused }.forEach { block ->
      issues += "${block.id} is never what a step is about: light it in the step that introduces it, or leave it out."
    }

    script.blocks.filter { it.label.length > 28 }.forEach { block ->
      issues += "${block.id}'s name is ${block.label.length} characters: give it a short name that reads in the story (\"Validate the token\"), and put the code's own name in its detail."
    }

    for (block in script.blocks) {
      val source = block.source ?: continue
      val span = source.endLine - source.startLine + 1
      if (span > 80) {
        issues += "${block.id} cites $span lines (${source.file}:${source.startLine}-${source.endLine}): cite the function it stands for, not the whole class or file."
      }
    }

    scene.steps.forEachIndexed { index, step ->
      if (step.flows.isEmpty() && step.body.isEmpty() && step.play == null) {
        issues += "Step ${index + 1} neither moves nor says anything."
      }
      // The isNotBlank filter drops the empty token that a leading space would produce, so only
      // real words are counted.
      val words = step.body.sumOf { it.split(Regex("\\s+")).count { w -> w.isNotBlank() } }
      if (words > 60) {
        issues += "Step ${index + 1} says $words words: let the picture carry it, keep the words to what it cannot show."
      }
      step.play?.let { ask ->
        if (ask.kind.id == "predict" && ask.hints.isEmpty()) {
          issues += "Step ${index + 1}'s guess has no hint: give one that points without answering."
        }
      }
    }

    val asks = scene.steps.count { it.play != null }
    // Only non-relay scenes with four or more steps are expected to ask something.
    if (asks == 0 && n >= 4 && !isRelay) issues += "No step asks the reader anything: one guess or choice makes it stick."
    // Integer division sets the cap: 7 steps allow 3 asks, 3 steps allow 1, and 0 steps allow 0.
    if (asks > (n + 2) / 3) issues += "$asks of $n steps ask the reader something: at most every third step, or it stops being a story."

    // Only blocks that cite a source count toward the three needed before missing notes are
    // flagged.
    if (script.pins.isEmpty() && script.blocks.count { it.source != null } >= 3) {
      issues += "No notes: pin one where something needs more than the picture (why it is done this way, what is easy to miss)."
    }

    return issues
  }
}
