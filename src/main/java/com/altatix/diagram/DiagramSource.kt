package com.altatix.diagram

/** The lines of a file a part of a picture stands for, from [startLine] to [endLine], both counted from 1. */
data class DiagramSource(val file: String, val startLine: Int, val endLine: Int)
