package com.altatix.scenedirector.skill

/** A kind of explanation: its [id], a one-line [description], and the [playbook] for telling it. */
data class Recipe(val id: String, val description: String, val playbook: String)
