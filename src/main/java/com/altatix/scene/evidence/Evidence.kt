/*
 * Describes the exchange with the evidence provider. A request lists every block with its cited
 * lines and every link that claims a call; the answer is one LinkEvidence per link key, saying
 * whether the call is confirmed or only inferred, and why.
 */
package com.altatix.scene.evidence

import com.altatix.diagram.DiagramSource
import com.fasterxml.jackson.annotation.JsonValue

/** A block as the evidence provider sees it: its id, its name and the lines it cites. */
data class EvidenceBlock(val id: String, val label: String, val source: DiagramSource?)

/** A link that claims a call, by its [key], from block [from] to block [to]. */
data class EvidenceLink(val key: String, val from: String, val to: String)

/** One question to the evidence provider: the scene's blocks and the links to check. */
data class EvidenceRequest(val blocks: List<EvidenceBlock>, val links: List<EvidenceLink>)

/** How the provider backs a claimed call. */
enum class EvidenceKind(@get:JsonValue val id: String) {
    /**
     * Jackson writes each constant as its id string through the JsonValue getter.
     */
    CONFIRMED("confirmed"),
    INFERRED("inferred"),
}

/** What the provider found for the link keyed [link], and [why] it says so. */
data class LinkEvidence(val link: String, val kind: EvidenceKind, val why: String)
