import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Lets the library's threads and the main looper, which Robolectric only runs when asked, go on for a while. */
fun idleFor(millis: Long) {
    repeat((millis / 20).toInt()) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
}

fun await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out" }
        idleFor(20)
    }
}
