package app.highlight

/**
 * A key/value pair, destructured as (first, second).
 */
data class HighlightedItem<out A, out B>(val first: A, val second: B)
