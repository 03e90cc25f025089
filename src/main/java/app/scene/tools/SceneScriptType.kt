package app.scene.tools

import com.altatix.scene.script.SceneScript
import tools.jackson.core.type.TypeReference

// Keeps SceneScript as the type argument, so Jackson reads the text into a SceneScript.
class SceneScriptType : TypeReference<SceneScript>()
