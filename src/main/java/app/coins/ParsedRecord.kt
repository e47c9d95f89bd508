/*
 * Splits a pipe-separated text into price, change, timestamp and type, parsing each field on its
 * own so one bad field does not stop the others.
 */
package app.coins

/**
 * Expects "price|change|timestamp|type", for example "2.5|100.0|1700000000|3".
 */
class ParsedRecord(datos: String) {
    var price = 0.0
        private set

    var change = 0.0
        private set

    var timestamp = 0L
        private set

    var type = 0
        private set

    init {
        val parts = datos.split("|").toTypedArray()
        if (parts.isNotEmpty()) {
            // Each field has its own try block, so a missing part or a non-numeric one leaves that
            // field at 0. For example, "2.5|x" gives price 2.5 and change, timestamp and type 0.
            try {
                price = parts[0].toDouble()
            } catch (ex: Exception) {
            }

            try {
                change = parts[1].toDouble()
            } catch (ex: Exception) {
            }

            try {
                timestamp = parts[2].toLong()
            } catch (ex: Exception) {
            }

            try {
                type = parts[3].toInt()
            } catch (ex: Exception) {
            }
        }
    }
}
