package com.altatix.scenedirector

import com.altatix.scene.model.Scene
import com.altatix.scene.script.SceneScript

/** What one round produced — the new draft, its scene, and how it plays. */
data class DirectorResult(
    /** The new draft; may be null. */
    val script: SceneScript?,
    /** The draft's scene; may be null. */
    val scene: Scene?,
    /** Short title of the round. */
    val summary: String,
    /** Which view the scene should be shown in. */
    val view: DirectorView,
    /** Why this result fits the audience. */
    val why: String,
    /** Warnings raised during the round. */
    val warnings: List<String> = emptyList(),
    /** Problems found during the round. */
    val problems: List<String> = emptyList(),
    /** Reply text for the goal. */
    val answer: String = "",
    /** False when this round kept the draft as-is. */
    val changed: Boolean = true,
)
