package app.coins

/**
 * Price row: price, change and timestamp default to zero until filled.
 */
data class PriceRecord(
    var symbol: String,

    var price: Double = 0.0,

    var change: Double = 0.0,

    var timestamp: Long = 0L,

    var type: Int = 0,

    var extra: String = ""
) {
    /**
     * This empty companion exists so extension functions can be declared on PriceRecord.Companion.
     */
    companion object
}
