package config

/** Decides when the [Introspect] library captures the screenshots of the added graphics layers. */
sealed interface ScreenshotCaptureStrategy {
    /** Captures every [frequency] ms. */
    data class Periodic(val frequency: Long) : ScreenshotCaptureStrategy

    /** Captures whenever a published object changes, at most once per [frequencyLimit] ms. */
    data class OnObjectUpdate(val frequencyLimit: Long) : ScreenshotCaptureStrategy
}
