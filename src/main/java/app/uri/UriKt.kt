package app.uri

import android.net.Uri
import java.io.File

/**
 * Returns a [File] which points to the same file as this [Uri].
 *
 * @throws IllegalArgumentException if this [scheme][Uri.getScheme] is not `file` or its
 * [path][Uri.getPath] is `null`.
 */

fun Uri.toFile(): File {
    // Any other scheme, such as content, is rejected before the path is read.
    require(scheme == "file") {"Uri lacks 'file' scheme: $this"}
    val path = this.path
    requireNotNull(path) {"Uri path is null: $this"}
    return File(path)
}
