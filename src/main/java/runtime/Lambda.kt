/*
 * Serializable base for function objects that stores their arity and delegates toString to
 * renderLambdaToString.
 */
package runtime

import java.io.Serializable

abstract class Lambda<out R>(override val arity: Int) : FunctionWithArity<R>, Serializable {
    override fun toString(): String = renderLambdaToString(this)
}
