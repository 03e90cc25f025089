package app.scene.tools

import java.nio.file.Path
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.withContext

/** The workspace root, carried in the coroutine context of a run. */
class Workspace(val root: Path?) : AbstractCoroutineContextElement(Workspace) {
    companion object Key : CoroutineContext.Key<Workspace>
}

/** Runs [block] with [root] as the workspace, where the line counter and the code index read it. */
suspend fun <T> inWorkspace(root: Path?, block: suspend () -> T): T = withContext(Workspace(root)) { block() }

/** The workspace root of the running coroutine, null outside [inWorkspace]. */
suspend fun currentWorkspace(): Path? = coroutineContext[Workspace]?.root
