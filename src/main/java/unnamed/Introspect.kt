/*
 * Routes the app's calls to three processors and turns logs, timeline marks, action changes,
 * screenshots and group updates into HTTP requests. Objects and object providers go to
 * ObjectUpdateProcessor, graphics layers to ScreenshotProcessor, and action closures to
 * ActionProcessor. Every outgoing request except the pending-action poll and
 * testServerConfiguration goes through one unlimited channel, drained by a single IO coroutine
 * started in init. start() swaps the client and stream path, queues the start command, then
 * configures and starts the processors. Anything queued before start() still goes to the default
 * client and the random stream path that were current when it was queued.
 */
package unnamed

import android.content.Context
import androidx.compose.ui.graphics.layer.GraphicsLayer
import config.IntrospectConfig
import config.ScreenshotCaptureStrategy
import config.ServerConfig
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import model.CreateActionCommand
import model.DeleteActionCommand
import model.GroupUpdate
import model.LogUpdate
import model.MarkTimelinePayload
import model.PendingCommandList
import model.StreamStartCommand
import networking.HttpClient
import processors.ActionProcessor
import processors.ObjectUpdateProcessor
import processors.ScreenshotProcessor
import util.IntrospectScreenshotCapturer
import kotlin.uuid.Uuid

/**
 * The app's one entry to the library: it starts the stream, hands each object, screenshot and
 * action on to its processor, and sends what they publish to the server.
 */
object Introspect {
    /**
     * Set through provideAndroidContext. ServerConfigTest shows that ServerConfig.ConfiguredByUser
     * reads its saved host and port through this context, and that it throws IntrospectException
     * while the context is null.
     */
    var androidContext: Any? = null
        internal set

    internal val objectProcessor = ObjectUpdateProcessor()
    internal val screenshotProcessor = ScreenshotProcessor()
    internal val actionProcessor = ActionProcessor()

    /**
     * Built from a default IntrospectConfig until start() replaces it, together with streamPath.
     */
    private var client = HttpClient(IntrospectConfig().serverConfig)
    private var streamPath = "/streams/${Uuid.random()}"

    // Requests go out one at a time, in the order they were made, so that a removal follows the
    // last update. A failed request is printed and skipped.
    private val requests = Channel<suspend () -> Unit>(Channel.UNLIMITED)

    /**
     * The channel is never closed, so this loop lasts for the life of the process.
     */
    init {
        CoroutineScope(Dispatchers.IO).launch {
            for (request in requests) {
                try {
                    request()
                } catch (e: Exception) {
                    // Catching here keeps the loop alive, so the requests queued after a failed
                    // one still go out.
                    println("[Introspect] Request failed: $e")
                }
            }
        }
        // ActionProcessor calls this callback to refresh its pending ids. It blocks the calling
        // thread and bypasses the queue, so the poll can run ahead of action posts that are still
        // queued. Any failure leaves an empty list, so nothing runs that round.
        actionProcessor.updatePendingActions = {
            runBlocking {
                actionProcessor.pendingActionIds = try {
                    client.get<PendingCommandList>("$streamPath/actions/pending").actions.map { it.id }
                } catch (e: Exception) {
                    emptyList()
                }
            }
        }
    }

    /**
     * The client and path are read now, not when the block runs, so a later start() never
     * redirects requests that are already queued. trySend on an unlimited channel does not
     * suspend.
     */
    private fun request(block: suspend HttpClient.(streamPath: String) -> Unit) {
        val client = client
        val streamPath = streamPath
        requests.trySend { client.block(streamPath) }
    }

    /**
     * An ISO-8601 instant string. The tests check it with Instant.parse.
     */
    private fun timestamp(): String = Clock.System.now().toString()

    fun provideAndroidContext(context: Context) {
        androidContext = context
    }

    fun start(config: IntrospectConfig = IntrospectConfig()) {
        client = HttpClient(config.serverConfig)
        // A null streamId gets a fresh random id, so repeated starts without an id open different
        // streams.
        streamPath = "/streams/${config.streamId ?: Uuid.random().toString()}"
        val command = StreamStartCommand(config.streamName, config.streamIconUrl, config.clearHistoryOnStart, timestamp())
        // Queued ahead of anything that start() and later calls queue, so the server sees the
        // start first.
        request { post("$it/start", command) }

        objectProcessor.frequency = config.publishedObjectUpdateFrequency
        objectProcessor.updateFrequencyLimit = config.publishedObjectUpdateFrequencyLimit
        actionProcessor.frequency = config.actionExecutionFrequency
        val strategies = config.screenshotCaptureStrategies
        // Only the first strategy of each kind counts. With [Periodic(300), OnObjectUpdate(150)]
        // the screenshot frequency is 300, its limit 150, and object updates also drive
        // screenshots. Without OnObjectUpdate, both the limit and the link are null or empty.
        val onObjectUpdate = strategies.filterIsInstance<ScreenshotCaptureStrategy.OnObjectUpdate>().firstOrNull()
        screenshotProcessor.frequency = strategies.filterIsInstance<ScreenshotCaptureStrategy.Periodic>().firstOrNull()?.frequency
        screenshotProcessor.updateFrequencyLimit = onObjectUpdate?.frequencyLimit
        objectProcessor.linkedProcessors = listOfNotNull(onObjectUpdate?.let { screenshotProcessor })

        // The processors start only after all their settings above are assigned.
        objectProcessor.start()
        screenshotProcessor.start()
        actionProcessor.start()
    }

    fun add(obj: Any, group: String? = null) = objectProcessor.add(obj, group)

    fun remove(obj: Any) = objectProcessor.remove(obj)

    fun addObjectProvider(objectProvider: () -> Any, group: String): String =
        objectProcessor.addObjectProvider(objectProvider, group)

    fun removeObjectProvider(objectProviderId: String?) = objectProcessor.removeObjectProvider(objectProviderId)

    fun add(graphicsLayer: GraphicsLayer, key: String, group: String) = screenshotProcessor.add(graphicsLayer, key, group)

    fun remove(graphicsLayer: GraphicsLayer) = screenshotProcessor.remove(graphicsLayer)

    fun addAction(id: String, description: String, action: () -> Unit) {
        // A repeated id is ignored: the first closure and description stay, and nothing is posted
        // again.
        if (actionProcessor.actionWithIdExists(id)) return
        actionProcessor.add(id, action)
        request { post("$it/actions", CreateActionCommand(id, description)) }
    }

    fun removeAction(id: String) {
        actionProcessor.remove(id)
        // The delete is queued even when no action with this id was registered.
        request { delete("$it/actions", DeleteActionCommand(id)) }
    }

    fun log(log: String, message: String, category: IntrospectLogCategory = IntrospectLogCategory.Info) {
        val update = LogUpdate(log, timestamp(), category.name, message)
        request { post("$it/logs", update) }
    }

    fun markTimeline(message: String, color: String, description: String = "") {
        val mark = MarkTimelinePayload(timestamp(), color, message, description)
        request { post("$it/timeline", mark) }
    }

    /** Sends the bytes under key and group; null erases them. */
    fun send(obj: ByteArray?, key: String, group: String) = request { postScreenshot(it, obj, key, group) }

    /**
     * The layer is captured inside the queued block, so the screenshot reflects the layer when the
     * request runs, not when send was called. A null capture erases, as with the bytes overload.
     */
    fun send(obj: GraphicsLayer, key: String, group: String) = request {
        postScreenshot(it, IntrospectScreenshotCapturer.captureScreenshot(obj), key, group)
    }

    private suspend fun HttpClient.postScreenshot(streamPath: String, bytes: ByteArray?, key: String, group: String) {
        post("$streamPath/screenshots") {
            parameter("group", group)
            parameter("key", key)
            // With null bytes the post carries no body. Group and key travel as query parameters.
            bytes?.let { setBody(it) }
        }
    }

    /** Reaches the server that the user set up, and throws when it can't or the answer is an error. */
    suspend fun testServerConfiguration() {
        // Uses a fresh client for the user's server, not the stream client, and runs in the
        // caller's coroutine rather than the queue. Connection errors therefore propagate to the
        // caller as whatever the client throws.
        val response = HttpClient(ServerConfig.ConfiguredByUser).get<HttpResponse>("/status")
        if (!response.status.isSuccess()) {
            throw IntrospectException("[Introspect] The server answered ${response.status}")
        }
    }

    object Publisher {
        fun send(description: Map<String, String>, group: String) {
            // Each call becomes one timestamped group update, queued behind earlier requests.
            val update = GroupUpdate(group, timestamp(), description)
            request { post("$it/groups", update) }
        }
    }
}
