package app.coins

/**
 * Both fields have defaults, so an empty response is code 0 with no body.
 */
data class Respuesta(
    val httpResponseCode: Int = 0,
    val httpResponseString: String? = null
)
