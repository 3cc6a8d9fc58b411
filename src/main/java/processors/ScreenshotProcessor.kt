/*
 * Periodically sends every registered graphics layer through Introspect under its key and group,
 * using the inherited run loop. Removal stops the loop, waits 200 ms, sends null for each matching
 * entry to clear it, drops those entries and then restarts the loop.
 */
package processors

import androidx.compose.ui.graphics.layer.GraphicsLayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import unnamed.Introspect
import java.util.concurrent.CopyOnWriteArrayList

class ScreenshotProcessor: PeriodicProcessor() {

    /**
     * A copy-on-write list lets doProcessing iterate while add or remove change it from other
     * threads.
     */
    private val publishScreenshots: MutableList<PublishScreenshot> = CopyOnWriteArrayList()

    internal fun add(graphicsLayer: GraphicsLayer, key: String, group: String){
        val captureObject = PublishScreenshot(graphicsLayer, key, group)
        publishScreenshots.add(captureObject)
    }

    internal fun remove(graphicsLayer: GraphicsLayer) {
        stop()
        val existing = publishScreenshots.filter { it.graphicsLayer == graphicsLayer }
        CoroutineScope(Dispatchers.Default).launch {
            delay(200) // wait before erasing the screenshots
            for (item in existing) {
                // Sends null bytes under the same key and group, erasing that screenshot.
                Introspect.send(obj = null, key = item.key, group = item.group)
            }
            // Entries are dropped only after their nulls are sent, and start then runs the loop
            // whether or not it was running before.
            publishScreenshots.removeAll(existing)
            start()
        }
    }

    override fun doProcessing() {
        for (captureObject in publishScreenshots) {
            Introspect.send(obj = captureObject.graphicsLayer, key = captureObject.key, group = captureObject.group)
        }
    }

}
