/*
 * Holds the single shared JSON mapper: Jackson 3 with the Kotlin module, so data classes read and
 * write with their constructor defaults.
 */
package com.altatix.client

import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.kotlinModule

/** The one JSON mapper of the program: Jackson 3 with the Kotlin module, for data classes. */
object Json {
    val mapper: JsonMapper = JsonMapper.builder().addModule(kotlinModule()).build()
}
