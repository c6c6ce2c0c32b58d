/*
 * Closes a resource that may be null and attaches any close failure to an existing exception
 * instead of throwing it.
 */
package app.io

import java.io.Closeable

fun Closeable?.closeQuietly(cause: Throwable?) {
    if (this != null) {
        if (cause == null) {
            close()
        } else {
            try {
                close()
            } catch (closeException: Throwable) {
                cause.addSuppressed(closeException)
            }
        }
    }
}
