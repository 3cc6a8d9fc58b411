/*
 * Robolectric tests of the configurator view model. They check that the host and port round-trip
 * through SavedPreferences, and that testConfiguration reports success and then failure against an
 * IntrospectServer started on a free local port.
 */
import androidx.compose.ui.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.IntrospectServer
import unnamed.Introspect
import unnamed.IntrospectConfiguratorViewModel
import util.SavedPreferenceKeys
import util.SavedPreferences

@RunWith(RobolectricTestRunner::class)
class IntrospectConfiguratorViewModelTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * SavedPreferences needs the context, so each test provides it before building a view model.
     */
    @Before
    fun provideContext() = Introspect.provideAndroidContext(context)

    @Test
    fun loadsAndSavesTheHostAndPort() {
        SavedPreferences.savePreference(context, SavedPreferenceKeys.INTROSPECT_USER_CONFIGURED_SERVER_HOST, "desktop.local")
        val viewModel = IntrospectConfiguratorViewModel()
        assertEquals("desktop.local", viewModel.serverAddress.value)
        // A port that was never saved reads as an empty string.
        assertEquals("", viewModel.serverPort.value)

        viewModel.updateServerPort("9090")
        // A fresh view model reads 9090, which shows that updateServerPort saved the value.
        assertEquals("9090", IntrospectConfiguratorViewModel().serverPort.value)
    }

    @Test
    fun testConfigurationReachesTheUsersServer() {
        val server = IntrospectServer()
        val viewModel = IntrospectConfiguratorViewModel()
        viewModel.updateServerAddress("localhost")
        viewModel.updateServerPort(server.port.toString())

        var job = viewModel.testConfiguration()
        // The status is set synchronously, before the launched job completes.
        assertEquals("Testing...", viewModel.testStatusString.value)
        await { job.isCompleted }
        assertEquals("Server setup ✅ Restart app to start sending data.", viewModel.testStatusString.value)
        assertEquals(Color.Blue, viewModel.testStatusColor.value)

        // With the server stopped, the same address and port can no longer be reached, so the job
        // ends with the red failure text.
        server.stop()
        job = viewModel.testConfiguration()
        await { job.isCompleted }
        assertEquals("Couldn't reach server.", viewModel.testStatusString.value)
        assertEquals(Color.Red, viewModel.testStatusColor.value)
    }
}
