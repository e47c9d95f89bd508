/*
 * Holds a numeric code and an optional text body, defaulting to 0 and null.
 */
package app.coins

data class ApiResponse(
    val code: Int = 0,
    val body: String? = null
)
