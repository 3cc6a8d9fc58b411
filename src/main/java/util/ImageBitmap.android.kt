/*
 * Encodes a Compose bitmap as PNG bytes by converting it to an Android Bitmap and compressing it
 * into an in-memory stream.
 */
package util

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import java.io.ByteArrayOutputStream

actual fun ImageBitmap.toByteArray(): ByteArray {
    val androidBitmap = this.asAndroidBitmap()
    val stream = ByteArrayOutputStream()
    androidBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream) // Use PNG format
    return stream.toByteArray()
}
