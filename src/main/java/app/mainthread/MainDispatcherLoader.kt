@file:JvmName("MainDispatcherLoader")

package app.mainthread

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

@Volatile
private var choreographer: Choreographer? = null

/**
 * Null when the main Handler cannot be built, for example when reflection fails; callers must
 * handle a null dispatcher.
 */
@JvmField
val mainDispatcher: HandlerDispatcher? = try {
    val mainLooper = Looper.getMainLooper()

    HandlerContext(createHandler(mainLooper, true))
} catch (e: Throwable) {
    null
}

/**
 * Creates a [Handler] for [looper], an asynchronous one when [async] is set and the API level allows it.
 */
@Throws(
    IllegalAccessException::class,
    InstantiationException::class,
    NoSuchMethodException::class,
    InvocationTargetException::class
)
fun createHandler(looper: Looper, async: Boolean): Handler {
    // Async handlers skip sync barriers, so posted work is not held back behind layout and
    // drawing; below API 16 a plain handler is used.
    return if (async && Build.VERSION.SDK_INT >= 16) {
        if (Build.VERSION.SDK_INT >= 28) {
            // Handler.createAsync is used from API 28
            val method: Method = Handler::class.java.getDeclaredMethod(
                "createAsync",
                Looper::class.java
            )

            // Reflection is used so the code compiles against SDKs that do not expose the method;
            // a missing method throws and ends in the null dispatcher.
            method.invoke(null, looper) as Handler
        } else {
            val constructor: Constructor<Handler> =
                try {
                    // This constructor was added in API 16
                    Handler::class.java.getDeclaredConstructor(
                        Looper::class.java,
                        Handler.Callback::class.java,
                        Boolean::class.javaPrimitiveType
                    )
                } catch (e: NoSuchMethodException) {
                    // Not found, fall back to the plain constructor
                    return Handler(looper)
                }

            // The true flag marks the handler asynchronous; the callback is null, so messages go
            // to the handler itself.
            constructor.newInstance(looper, null, true)
        }
    } else Handler(looper)
}
