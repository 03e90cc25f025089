package com.altatix.notification

/** A piece of work shown to the user while it runs: its [id] and the [title] it is shown under. */
data class Work(val id: String, val title: String)
