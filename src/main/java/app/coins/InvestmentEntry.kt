/*
 * A mutable holder that pairs a symbol with an Int type and a timestamp.
 */
package app.coins

class InvestmentEntry {
    var symbol: String? = null
    var type: Int = 0
    var timestamp: Long = 0
}
