package app.scene.tools

// A failure that carries a numeric code along with its message.
class CodedFailure(val code: Int, detail: String) : RuntimeException(detail) {
    /**
     * Non-null override, so callers read the message without a null check.
     */
    override val message: String = detail
}
