package app.coins

/**
 * Price row: cotiz, variacion and fechora default to zero until filled.
 */
data class TablaPrecios(
    var simbolo: String,

    var cotiz: Double = 0.0,

    var variacion: Double = 0.0,

    var fechora: Long = 0L,

    var tipo: Int = 0,

    var otrosDatos: String = ""
) {
    companion object
}
