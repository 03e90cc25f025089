// Stand-in for the code index: the real one knows every call in the code; this one reads the cited
// lines of the workspace and looks for the callee's name followed by "(". Built into the start.
package app.scene.tools

import com.altatix.scene.evidence.EvidenceKind
import com.altatix.scene.evidence.EvidenceRequest
import com.altatix.scene.evidence.LinkEvidence

/** Answers the claim checker: the evidence for each call link whose two blocks cite code. */
object CodeIndex {
    private val NAME = Regex("([A-Za-z_][A-Za-z0-9_]*)\\s*\\(")

    /**
     * The callee is the name on the first cited line of the link's `to` block. Called in the `from`
     * block's cited lines: confirmed; called only elsewhere in that file: inferred; else no entry.
     */
    suspend fun evidence(request: EvidenceRequest): List<LinkEvidence> {
        val sources = request.blocks.associate { it.id to it.source }
        return request.links.mapNotNull { link ->
            val from = sources[link.from] ?: return@mapNotNull null
            val to = sources[link.to] ?: return@mapNotNull null
            val callee = readWorkspaceLines(to.file)?.getOrNull(to.startLine - 1)
                ?.let { NAME.find(it)?.groupValues?.get(1) } ?: return@mapNotNull null
            val lines = readWorkspaceLines(from.file) ?: return@mapNotNull null
            // The callee's own first line is where it is declared, not a call.
            val calls = lines.indices.map { it + 1 }
                .filter { "$callee(" in lines[it - 1] && !(from.file == to.file && it == to.startLine) }
            val cited = calls.firstOrNull { it in from.startLine..from.endLine }
            when {
                cited != null -> LinkEvidence(link.key, EvidenceKind.CONFIRMED, "${from.file}:$cited calls $callee.")
                calls.isNotEmpty() -> LinkEvidence(
                    link.key,
                    EvidenceKind.INFERRED,
                    "the lines ${link.from} cites do not call $callee, but ${from.file}:${calls.first()} does: " +
                        "cite the function that makes the call, or draw the block in between.",
                )
                else -> null
            }
        }
    }
}
