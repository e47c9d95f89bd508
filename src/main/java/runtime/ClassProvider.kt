/*
 * Declares a type that exposes the Java Class object it stands for.
 */
package runtime

interface ClassProvider {

    val jvmClass: Class<*>
}
