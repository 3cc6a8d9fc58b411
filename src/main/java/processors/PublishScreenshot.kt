/*
 * Links a graphics layer to the key and group it's sent under.
 */
package processors

import androidx.compose.ui.graphics.layer.GraphicsLayer

data class PublishScreenshot (
    val graphicsLayer: GraphicsLayer,
    val key: String,
    val group: String,
)
