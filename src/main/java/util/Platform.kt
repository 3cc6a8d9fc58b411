/*
 * Android version of the platform check, which always reports true.
 */
package util

actual object Platform {
    private val isAndroid: Boolean = true

    actual fun isAndroid(): Boolean = isAndroid
}
