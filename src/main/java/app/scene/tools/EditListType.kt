package app.scene.tools

import com.altatix.scene.script.edit.ScriptEdit
import tools.jackson.core.type.TypeReference

/** The edit tool's input type: a list of script edits. */
internal class EditListType : TypeReference<List<ScriptEdit>>()
