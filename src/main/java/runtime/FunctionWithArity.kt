/*
 * Marks a function type that reports how many parameters it takes.
 */
package runtime

interface FunctionWithArity<out R> : Function<R> {
    val arity: Int
}
