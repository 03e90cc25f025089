package com.altatix.scenedirector

import com.altatix.scene.script.SceneScript

/** Input for one director round: what to make (or change) and for whom. */
data class DirectorRequest(
    val goal: String,
    val mode: DirectorMode = DirectorMode.WRITE,
    val audience: String = "newcomer",
    val script: SceneScript? = null,
    val context: String = "",
    /** Model id for this round; may be null. */
    val model: String? = null,
    /** Thinking level for this round; may be null. */
    val thinking: String? = null,
)
