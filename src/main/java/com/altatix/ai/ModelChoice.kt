package com.altatix.ai

/** The model and thinking level asked for one round; null keeps the configured one. */
data class ModelChoice(val model: String?, val thinking: String?)
