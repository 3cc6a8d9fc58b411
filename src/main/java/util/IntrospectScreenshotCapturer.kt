package util

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer

// MARK: - Screenshot Capturer

actual object IntrospectScreenshotCapturer {
    actual suspend fun captureScreenshot(captureContext: Any): ByteArray? {
        // captureContext must be a GraphicsLayer; any other type throws ClassCastException.
        val graphicsLayer = captureContext as GraphicsLayer

        // Nothing to capture from an empty layer
        if (graphicsLayer.size.width == 0 ||
            graphicsLayer.size.height == 0) {
            return null
        }

        // Render the layer into a bitmap
        val bitmap: ImageBitmap = graphicsLayer.toImageBitmap()
        // Returns PNG bytes from ImageBitmap.toByteArray.
        return bitmap.toByteArray()
    }
}
