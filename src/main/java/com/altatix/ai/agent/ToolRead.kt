package com.altatix.ai.agent

/** One read a run made: the [tool], its [input] as JSON text, and the [reply] it answered. */
data class ToolRead(val tool: String, val input: String, val reply: String)
