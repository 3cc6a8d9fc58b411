/*
 * Runs doProcessing repeatedly on a background coroutine, pausing frequency ms between runs while
 * the running flag is set. When updateFrequencyLimit is set, runs are throttled to start at least
 * that many ms apart, and a too-early call is deferred once on the Main dispatcher. start sets the
 * flag and triggers the first run, and stop clears it so the loop ends after the current run.
 */
package processors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

open class PeriodicProcessor() {

    // delay between repeated runs; null keeps start() from running.
    var frequency: Long? = 3500L

    // limits the update frequency.
    var updateFrequencyLimit: Long? = null

    /**
     * Time of the last run that passed the throttle; it is only recorded while a limit is set.
     */
    private var lastUpdate: Instant? = null

    private var running = false

    /**
     * Keeps at most one deferred retry pending, so calls arriving meanwhile return without effect.
     */
    private var awaitingNextProcess = false

    internal fun start(){
        if (frequency == null) {
            return
        }
        running = true
        process()
    }

    internal fun stop() {
        running = false
    }

    internal fun process(repeats: Boolean = true){
        updateFrequencyLimit?.let { limit ->
            this.lastUpdate?.let { lastUpdate ->
                val timeSinceLastUpdate = (Clock.System.now() - lastUpdate).inWholeMilliseconds
                // With a 1000 ms limit and 300 ms elapsed, the retry fires after 700 ms.
                if (timeSinceLastUpdate < limit) {
                    if (!awaitingNextProcess) {
                        awaitingNextProcess = true
                        // Wait out the rest of the limit on the main thread, then retry
                        CoroutineScope(Dispatchers.Main).launch {
                            delay(limit - timeSinceLastUpdate)
                            awaitingNextProcess = false
                            process(repeats)
                        }
                    }
                    return
                }
            }
            this.lastUpdate = Clock.System.now()
        }
        CoroutineScope(Dispatchers.Default).launch {
            doProcessing()
            // Because the flag is checked after the work, stop lets the current run finish and
            // then ends the loop.
            if (repeats && running) {
                frequency?.let { delay(it) }
                // The recursive call uses the default repeats = true.
                process()
            }
        }
    }

    internal open fun doProcessing() {}


}
