package util

import androidx.compose.ui.graphics.ImageBitmap

// The common declarations that the Android files in src/main/java/util implement.

expect object Platform {
    fun isAndroid(): Boolean
}

expect object IntrospectScreenshotCapturer {
    suspend fun captureScreenshot(captureContext: Any): ByteArray?
}

expect fun ImageBitmap.toByteArray(): ByteArray
