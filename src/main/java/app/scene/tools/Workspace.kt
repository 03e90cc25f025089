/*
 * Carries the workspace root in the coroutine context, so reads made deep inside a run resolve
 * against it without passing a parameter. inWorkspace sets the root, and readWorkspaceLines reads
 * files beneath it.
 */
package app.scene.tools

import java.nio.file.Files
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

/** The lines of [file] under the current workspace, null when there is no such file there. */
suspend fun readWorkspaceLines(file: String): List<String>? {
    // Outside inWorkspace, or with a null root, nothing is read.
    val root = currentWorkspace()?.toAbsolutePath()?.normalize() ?: return null
    val path = root.resolve(file).normalize()
    // A name such as ../other.txt normalizes to a path outside the root and is refused like a
    // missing file; directories are refused too.
    if (!path.startsWith(root) || !Files.isRegularFile(path)) return null
    // Latin-1 reads any bytes, and the line breaks are the same in every charset the code may use.
    return Files.readAllLines(path, Charsets.ISO_8859_1)
}
