package app.coins

/**
 * Symbol row; description and image may be null when the source omits them.
 */
data class SymbolRecord(
    var symbol: String,

    var type: Int,

    var description: String?,

    var image: String?
) {
    /**
     * This empty companion exists so extension functions can be declared on
     * SymbolRecord.Companion.
     */
    companion object
}
