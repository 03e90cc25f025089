package com.altatix.scenedirector

import com.fasterxml.jackson.annotation.JsonValue

/** Which view the round's scene should play in. */
enum class DirectorView(@get:JsonValue val id: String) {
    /**
     * These ids are the JSON form, so renaming one changes serialized output.
     */
    SCENE("scene"),
    RELAY("relay"),
    BOARD("board");
}
