/*
 * Checks the base URL each ServerConfig variant builds, and that ConfiguredByUser reads the host
 * and port saved in SavedPreferences through the context held by Introspect.
 */
import config.ServerConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.Introspect
import unnamed.IntrospectException
import util.SavedPreferenceKeys
import util.SavedPreferences

@RunWith(RobolectricTestRunner::class)
class ServerConfigTest {
    @Test
    fun basePathOfEachVariant() {
        // The emulator and simulator variants default to port 8080.
        assertEquals("http://10.0.2.2:8080", ServerConfig.AndroidEmulator().basePath())
        assertEquals("http://localhost:8080", ServerConfig.iOSSimulator().basePath())
        assertEquals("http://localhost:9000", ServerConfig.Localhost("9000").basePath())
        // The trailing slash of the custom URL is dropped.
        assertEquals("https://example.test", ServerConfig.CustomConfiguration("https://example.test/", "").basePath())
    }

    @Test
    fun configuredByUserReadsTheSavedHostAndPort() {
        val context = RuntimeEnvironment.getApplication()
        Introspect.provideAndroidContext(context)
        // With nothing saved yet, the base path is an empty string.
        assertEquals("", ServerConfig.ConfiguredByUser.basePath())

        SavedPreferences.savePreference(context, SavedPreferenceKeys.INTROSPECT_USER_CONFIGURED_SERVER_HOST, "desktop.local")
        SavedPreferences.savePreference(context, SavedPreferenceKeys.INTROSPECT_USER_CONFIGURED_SERVER_PORT, "9090")
        assertEquals("http://desktop.local:9090", ServerConfig.ConfiguredByUser.basePath())
    }

    @Test(expected = IntrospectException::class)
    fun configuredByUserNeedsTheAndroidContext() {
        // Tests can use the internal setter from the same module. A null context makes basePath
        // throw.
        Introspect.androidContext = null
        ServerConfig.ConfiguredByUser.basePath()
    }
}
