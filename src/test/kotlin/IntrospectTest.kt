/*
 * End-to-end tests that start the Introspect singleton against an IntrospectServer on a free port
 * and read what arrives in the stream. Because requests pass through the library's IO queue and
 * the processors' timed loops, each test waits with await or idleFor instead of checking right
 * away. Introspect and its processors are shared by every test, so each test restarts them with
 * startStream and stops them afterwards.
 */
import android.graphics.BitmapFactory
import android.os.Looper
import android.widget.FrameLayout
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsContext
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import config.IntrospectConfig
import config.ScreenshotCaptureStrategy
import config.ServerConfig
import kotlinx.datetime.Instant
import model.LogUpdate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild
import stubs.IntrospectServer
import unnamed.Introspect
import unnamed.IntrospectLogCategory
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IntrospectTest {
    class Counter(var count: Int = 0)

    /**
     * JUnit builds a new instance per test, so each test gets its own server. Port 0 lets the
     * system pick a free port.
     */
    private val server = IntrospectServer()
    /**
     * Passed to start(), so stream() reads the same Stream the library writes to.
     */
    private val streamId = UUID.randomUUID().toString()
    private fun stream() = server.stream(streamId)

    private fun startStream() = Introspect.start(
        IntrospectConfig(
            serverConfig = ServerConfig.Localhost(server.port.toString()),
            streamId = streamId,
            streamName = "Test stream",
            streamIconUrl = "http://localhost/icon.png",
            publishedObjectUpdateFrequency = 40,
            publishedObjectUpdateFrequencyLimit = 120,
            actionExecutionFrequency = 60,
            screenshotCaptureStrategies = listOf(
                ScreenshotCaptureStrategy.Periodic(300),
                ScreenshotCaptureStrategy.OnObjectUpdate(150),
            ),
        ),
    )

    // The processors are shared by every test: each loop ends before the next test starts its own.
    @After
    fun stopProcessors() {
        /**
         * Stopping first and then idling 800 ms lets in-flight loops and queued requests finish
         * before the server closes.
         */
        listOf(Introspect.objectProcessor, Introspect.screenshotProcessor, Introspect.actionProcessor).forEach { it.stop() }
        idleFor(800)
        server.stop()
    }

    @Test
    fun startSendsTheStreamStartAndConfiguresEachProcessor() {
        // This log should vanish, because the config leaves clearHistoryOnStart at its default and
        // the test expects that default to be true.
        stream().logs += LogUpdate("earlier", "2026-01-01T00:00:00Z", "Info", "from an earlier session")
        startStream()
        await { stream().start != null }

        val start = stream().start!!
        assertEquals("Test stream", start.streamName)
        assertEquals("http://localhost/icon.png", start.streamIconUrl)
        assertTrue(start.clearHistory)
        // Throws if the timestamp is not a valid instant.
        Instant.parse(start.timestamp)
        assertTrue(stream().logs.isEmpty())
        assertEquals(40L, Introspect.objectProcessor.frequency)
        assertEquals(120L, Introspect.objectProcessor.updateFrequencyLimit)
        assertEquals(60L, Introspect.actionProcessor.frequency)
        assertEquals(300L, Introspect.screenshotProcessor.frequency)
        assertEquals(150L, Introspect.screenshotProcessor.updateFrequencyLimit)
        // The screenshot processor is linked because the config includes OnObjectUpdate.
        assertEquals(listOf(Introspect.screenshotProcessor), Introspect.objectProcessor.linkedProcessors)
    }

    @Test
    fun objectStateArrivesOncePerChangeAndItsRemovalSendsTheEmptyDescription() {
        val counter = Counter()
        startStream()
        Introspect.add(counter)
        await { stream().groups.size == 1 }
        // A quiet spell with no change, so a resend of unchanged state would show up as an extra
        // group.
        idleFor(300)
        counter.count = 1
        await { stream().groups.size == 2 }
        Introspect.remove(counter)
        idleFor(300)

        // Three groups: the initial 0, the change to 1, and an empty value on removal. With no
        // group given, the class name Counter is used.
        assertEquals(listOf("0", "1", ""), stream().groups.map { it.data.getValue("count") })
        assertEquals(setOf("Counter"), stream().groups.map { it.group }.toSet())
        Instant.parse(stream().groups[0].timestamp)
    }

    @Test
    fun providedStateArrivesAndStopsAfterRemoval() {
        var count = 1
        startStream()
        val id = Introspect.addObjectProvider({ Counter(count) }, "provided")
        await { stream().groups.size == 1 }
        Introspect.removeObjectProvider(id)
        count = 2
        // The provider now returns 2, but it was removed first, so only 1 and the removal's empty
        // value arrive.
        idleFor(300)

        assertEquals(listOf("1", ""), stream().groups.map { it.data.getValue("count") })
        assertEquals("provided", stream().groups[0].group)
    }

    @Test
    fun objectAddedWhileTheProcessorWalksItsListArrivesToo() {
        val counter = Counter(2)
        var added = false
        startStream()
        // The provider adds an object while the processor is walking its list. Both groups must
        // arrive.
        val id = Introspect.addObjectProvider({
            if (!added) {
                added = true
                Introspect.add(counter, "added")
            }
            Counter(1)
        }, "provided")
        await { stream().groups.map { it.group }.toSet() == setOf("provided", "added") }
        Introspect.removeObjectProvider(id)
        Introspect.remove(counter)
    }

    @Test
    fun screenshotArrivesAsPngOfTheLayersSizeAndIsErasedOnRemoval() {
        ShadowBuild.setFingerprint("test")
        // NATIVE graphics mode lets this layer really render a 40 by 30 red rectangle.
        val layer = GraphicsContext(FrameLayout(RuntimeEnvironment.getApplication())).createGraphicsLayer()
        layer.record(Density(1f), LayoutDirection.Ltr, IntSize(40, 30)) { drawRect(Color.Red) }
        startStream()
        Introspect.add(layer, "screen", "ui")
        await { stream().screenshots["ui" to "screen"] != null }

        val png = stream().screenshots.getValue("ui" to "screen")
        // Decoding the bytes and matching the size to the layer checks that real image data
        // arrived.
        val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size)
        assertEquals(40, bitmap.width)
        assertEquals(30, bitmap.height)
        Introspect.remove(layer)
        // Removing the layer sends a bodiless post, which the server treats as erasing the key.
        await { stream().screenshots.isEmpty() }
    }

    @Test
    fun actionRunsOnTheMainThreadOnceWhenTheServerQueuesItAndIsDeletedOnRemoval() {
        val runs = mutableListOf<String>()
        startStream()
        Introspect.addAction("greet", "Say hello") { runs += Thread.currentThread().name }
        Introspect.addAction("greet", "Say hello twice") { runs += "second closure" }
        // The description still reads "Say hello", so the second addAction was ignored.
        await { stream().actions["greet"] == "Say hello" }
        // Queues the id. The next pending-actions poll, every 60 ms, picks it up.
        server.run("greet")
        await { runs.isNotEmpty() }
        // More polls run meanwhile, but the server hands out the id only once, so runs should stay
        // at one entry.
        idleFor(300)

        // The closure ran on the main looper's thread, which Robolectric only runs while idleFor
        // advances it.
        assertEquals(listOf(Looper.getMainLooper().thread.name), runs)
        Introspect.removeAction("greet")
        await { stream().actions.isEmpty() }
    }

    @Test
    fun logArrivesWithItsFields() {
        startStream()
        Introspect.log("network", "Request timed out", IntrospectLogCategory.Error)
        await { stream().logs.isNotEmpty() }

        val log = stream().logs.single()
        // The category arrives as its enum name.
        assertEquals(listOf("network", "Error", "Request timed out"), listOf(log.log, log.category, log.message))
        Instant.parse(log.timestamp)
    }

    @Test
    fun timelineMarkArrivesWithItsFields() {
        startStream()
        Introspect.markTimeline("Checkout", "#FF0000", "The user paid")
        await { stream().marks.isNotEmpty() }

        val mark = stream().marks.single()
        assertEquals(listOf("Checkout", "#FF0000", "The user paid"), listOf(mark.message, mark.color, mark.description))
        Instant.parse(mark.timestamp)
    }
}
