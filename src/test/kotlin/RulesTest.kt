/*
 * Unit tests of two rules: ObjectDescriber truncates long values and marks getters that throw, and
 * PeriodicProcessor's update frequency limit defers one call per window.
 */
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import processors.PeriodicProcessor
import util.ObjectDescriber
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    class Described(val long: String) {
        val failing: String get() = error("not readable")
    }

    @Test
    fun describerTruncatesLongValuesAndMarksFailingGetters() {
        // An 800-character value keeps its first 500 characters plus the " [truncated]" marker.
        val description = ObjectDescriber().describe(Described("x".repeat(800)))

        assertEquals("x".repeat(500) + " [truncated]", description["long"])
        assertEquals("[inaccessible]", description["failing"])
    }

    @Test
    fun frequencyLimitDefersOneRunAndDropsTheCallsMadeMeanwhile() {
        val runs = AtomicInteger()
        val processor = object : PeriodicProcessor() {
            override fun doProcessing() {
                runs.incrementAndGet()
            }
        }
        // Three calls inside one 400 ms window: the first runs at once, one deferred run follows
        // when the window ends, and the third call is dropped. That gives 1 run at 200 ms and 2 at
        // 600 ms.
        processor.updateFrequencyLimit = 400
        repeat(3) { processor.process(repeats = false) }
        idleFor(200)
        assertEquals(1, runs.get())

        idleFor(400)
        assertEquals(2, runs.get())
    }
}
