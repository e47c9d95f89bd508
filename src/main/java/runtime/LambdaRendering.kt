package runtime

/**
 * Text of a lambda: its class name and arity (never its toString, which calls this).
 */
fun renderLambdaToString(lambda: Lambda<*>): String =
    "${lambda.javaClass.name}(arity=${lambda.arity})"
