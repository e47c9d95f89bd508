/*
 * Builds a Bundle sized to the pair count by testing each value's runtime type in a when and
 * calling the first put method that matches, so branch order decides how a value is stored. A
 * Bundle goes to putBundle even though it is also Parcelable, and a String goes to
 * putCharSequence. A repeated key keeps the value of the last pair. Any type not listed, and any
 * platform type below its API level, reaches an exception.
 */
package app.bundle

import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.util.Size
import android.util.SizeF
import java.io.Serializable

/*
    Create a Bundle from key/value pairs.
    If value type is not supported IllegalArgumentException is thrown.
    A null value is stored as a null String.
*/

fun bundleOf(vararg pairs: Pair<String, Any?>): Bundle = Bundle(pairs.size).apply {
    // Each Pair is destructured into its key and value.
    pairs.forEach { (key, value) ->
        when (value) {
            // null must be checked first
            null -> putString(key, null)
            is Boolean -> putBoolean(key, value)
            is Byte -> putByte(key, value)
            is Char -> putChar(key, value)
            is Double -> putDouble(key, value)
            is Float -> putFloat(key, value)
            is Int -> putInt(key, value)
            is Long -> putLong(key, value)
            is Short -> putShort(key, value)
            is Bundle -> putBundle(key, value)
            is CharSequence -> putCharSequence(key, value)
            is Parcelable -> putParcelable(key, value)
            is BooleanArray -> putBooleanArray(key, value)
            is ByteArray -> putByteArray(key, value)
            is CharArray -> putCharArray(key, value)
            is DoubleArray -> putDoubleArray(key, value)
            is FloatArray -> putFloatArray(key, value)
            is IntArray -> putIntArray(key, value)
            is LongArray -> putLongArray(key, value)
            is ShortArray -> putShortArray(key, value)
            is Array<*> -> {
                // Object arrays are Serializable on the JVM, so this branch must come before the
                // Serializable branch below, or every such array would be stored whole by
                // putSerializable.
                @Suppress("UNCHECKED_CAST") // Checked by reflection.
                when {
                    // isArrayOf tests the array's runtime component type, not its elements, so an
                    // Array<Any> that holds only Parcelables fails every test here and throws.
                    value.isArrayOf<Parcelable>() -> putParcelableArray(key, value as Array<Parcelable?>)
                    // String is tested before CharSequence because String is a CharSequence, and a
                    // String array would otherwise go to putCharSequenceArray.
                    value.isArrayOf<String>() -> putStringArray(key, value as Array<String?>)
                    value.isArrayOf<CharSequence>() -> putCharSequenceArray(key, value as Array<CharSequence?>)
                    // Boxed arrays such as Array<Int> land here and are stored as a single
                    // Serializable.
                    value.isArrayOf<Serializable>() -> putSerializable(key, value)
                    else -> {
                        val valueType = value.javaClass.componentType?.canonicalName
                        throw IllegalArgumentException(
                            "Illegal value array type $valueType for key \"$key\"")
                    }
                }
            }
            is Serializable -> putSerializable(key, value)
            else -> when {
                // Only values that match none of the earlier types get here. Below the API level
                // in each check, an IBinder, Size or SizeF falls to the else branch and throws.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && value is IBinder -> putBinder(key, value)
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && value is Size -> putSize(key, value)
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && value is SizeF -> putSizeF(key, value)
                else -> {
                    val valueType = value.javaClass.canonicalName
                    throw IllegalArgumentException("Illegal value type $valueType for key \"$key\"")
                }
            }
        }
    }
}
