package app.coins

/**
 * Symbol row; descr and imagen may be null when the source omits them.
 */
data class TablaSimb(
    var simbolo: String,

    var tipo: Int,

    var descr: String?,

    var imagen: String?
) {
    companion object
}
