package app.scene.tools

import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptPath
import com.altatix.scene.script.ScriptProblem
import com.altatix.scene.script.ScriptResult
import com.altatix.scene.script.edit.ScriptEdit
import com.altatix.scenedirector.DraftChange
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds the current in-memory [script] and applies changes to it under a lock.
 *
 * [applyDraft] replaces the script with a whole draft after keeping existing
 * pre-rendered pages, and [applyEdits] applies a batch of structured edits. After an
 * accepted change the script is run and the new [ScriptResult] is passed to [onApplied].
 */
class ScriptDraft(
  script: SceneScript,
  private val evaluator: ScriptRunner = ScriptRunner(BlockKindRegistry),
  private val onApplied: (SceneScript, ScriptResult) -> Unit = { _, _ -> },
) {
  private val mutex = Mutex()
  /** The current script. */
  @Volatile
  var script: SceneScript = script
    private set

  /**
   * Apply a whole draft script. A page whose HTML is missing or blank takes the HTML
   * of the current page with the same id; current pages the draft omits are kept.
   */
  suspend fun applyDraft(script: SceneScript): DraftChange = mutex.withLock {
    // `this.script` is the current script; the parameter shadows it.
    val currentPages = this.script.pages
    val existingById = currentPages.associateBy { it.id }
    val pages = script.pages.map { page ->
      if (page.html.isNullOrBlank()) existingById[page.id]?.let { page.copy(html = it.html) } ?: page else page
    }
    // Pages the draft leaves out are appended, so a partial script only replaces or adds pages.
    val omittedExisting = this.script.pages.filter { existing -> script.pages.none { it.id == existing.id } }
    // Draft pages come first in draft order, followed by omitted current pages in their existing
    // order.
    val next = script.copy(pages = pages + omittedExisting)
    this.script = next
    val result = evaluator.run(next)
    onApplied(next, result)
    DraftChange(true, result)
  }

  /** Apply structured tool edits in order; refuse the whole batch if any item cannot be made. */
  suspend fun applyEdits(edits: List<ScriptEdit>): DraftChange = mutex.withLock {
    val problems = mutableListOf<ScriptProblem>()
    var next = script
    // A failed edit leaves the last good script in place and the loop goes on, so one call reports
    // every failing item, each checked against the successful edits before it.
    edits.forEachIndexed { index, edit ->
      next = try {
        edit.applyTo(next)
      } catch (error: IllegalArgumentException) {
        // Item paths are one-based. Only IllegalArgumentException is collected; any other
        // exception leaves the stored script unchanged.
        problems += ScriptProblem(ScriptPath.item(index + 1), error.message ?: "it cannot be made")
        next
      }
    }
    if (problems.isNotEmpty()) {
      // A refused batch stores nothing and skips onApplied. An empty batch is not refused: it
      // reruns and reports the current script.
      return DraftChange(false, ScriptResult.Refused(problems))
    }
    script = next
    val result = evaluator.run(next)
    onApplied(next, result)
    DraftChange(true, result)
  }

  /** The result for the current script. */
  fun currentResult(): ScriptResult = evaluator.run(script)
}
