package config

import util.Platform

/** Contains configurable fields for things like
 * server host, stream details, and data capture frequency. */
class IntrospectConfig(
    /** The [Introspect] server host. */
    var serverConfig: ServerConfig =
        if (Platform.isAndroid()) ServerConfig.AndroidEmulator() else ServerConfig.iOSSimulator(),
    /** The [Introspect] stream id. */
    var streamId: String? = null,
    /** The [Introspect] stream name. */
    var streamName: String = "",
    /** Image URL for the [Introspect] stream prepopulated in the UI */
    var streamIconUrl: String? = null,
    /** Introspect clears any previous history from a Stream on session start. */
    var clearHistoryOnStart: Boolean = true,
    /** Minimum duration between successive published object updates
     * from each [strategy.Introspectable.captureState]. */
    var publishedObjectUpdateFrequency: Long = 50,
    /** If not null, the [Introspect] library restricts any [strategy.Introspectable.captureState]
     * functions that published more than once within this period. */
    var publishedObjectUpdateFrequencyLimit: Long? = 200,
    /** Expected duration for each action. */
    var actionExecutionFrequency: Long = 250,
    /** Strategies that decide when screenshots are captured. */
    var screenshotCaptureStrategies: List<ScreenshotCaptureStrategy> =
        listOf(
            ScreenshotCaptureStrategy.Periodic(1000),
            ScreenshotCaptureStrategy.OnObjectUpdate(200),
        ),
)
