package com.altatix.client.response

/** A widget a tool hands the client: drawn in the channel [channelId] as a [type], with its [data]. */
data class WidgetResponse(
    val channelId: String,
    val type: String,
    val title: String,
    val data: Map<String, Any?>,
)
