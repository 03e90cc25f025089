package com.altatix.scenedirector

import com.altatix.scene.script.ScriptResult

/** What changing the draft did: whether it was applied, and the script's [result]. */
data class DraftChange(
    val applied: Boolean,
    val result: ScriptResult,
)
