package app.coins

/**
 * Logs this exception through [AppUtils.logError].
 */
fun Exception.logError() = AppUtils.logError(this)
