package app.scene.tools

import com.altatix.scene.evidence.EvidenceBlock
import com.altatix.scene.evidence.EvidenceKind
import com.altatix.scene.evidence.EvidenceLink
import com.altatix.scene.evidence.EvidenceRequest
import com.altatix.scene.evidence.LinkEvidence
import com.altatix.scene.script.SceneScript

/**
 * Asks the evidence provider about every link that claims a call, and lists a problem for
 * each claim the provider backs only by inference or not at all. A claim without evidence
 * is explained by the blocks that cite no code, or else by the cited lines holding no two
 * functions that could call each other.
 */
class ClaimChecker(private val requestHandler: suspend (EvidenceRequest) -> List<LinkEvidence>) {
  suspend fun findUncitedCalls(script: SceneScript): List<String> {
    val calls = script.links.filter { it.claim?.trim() == "call" }
    // With no call claims, the evidence provider is never asked.
    if (calls.isEmpty()) return emptyList()
    val blocksById = script.blocks.associateBy { it.id }
    // One request covers every call link. If the provider returns two entries for one key, the
    // later one wins.
    val evidenceByLink = requestHandler(EvidenceRequest(script.blocks.map { EvidenceBlock(it.id, it.label, it.source) }, calls.map { EvidenceLink(it.key(), it.from, it.to) })).associateBy { it.link }
    return calls.mapNotNull { link ->
      val evidence = evidenceByLink[link.key()]
      // A block id missing from the script also counts as uncited, because the lookup yields null.
      val uncited = listOf(link.from, link.to).filter { blocksById[it]?.source == null }
      when {
        // Inferred evidence is reported with the provider's own reason. Any other kind counts as
        // backing the claim.
        evidence?.kind == EvidenceKind.INFERRED -> "link ${link.key()}: ${evidence.why}"
        evidence != null -> null
        uncited.isNotEmpty() ->
          "link ${link.key()} claims a call, but ${uncited.joinToString(" and ")} ${
            if (uncited.size == 1) "is" else "are"
          } not tied to code: cite the function with cite, or take the claim off."
        else ->
          "link ${link.key()} claims a call, but the lines its two blocks cite hold no two functions that could call each other: cite each function's own lines, or take the claim off."
      }
    }
  }

}
