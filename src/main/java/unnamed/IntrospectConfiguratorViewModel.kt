/*
 * Holds the editable server host and port for a Compose screen and runs a check that the server
 * can be reached. Both values are loaded from saved preferences when the view model is created.
 * Each update writes the new string to the UI state and to preferences together. testConfiguration
 * shows an in-progress status, then a success or failure color and message, depending on whether
 * Introspect.testServerConfiguration throws.
 */
package unnamed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import util.SavedPreferenceKeys
import util.SavedPreferences

class IntrospectConfiguratorViewModel: ViewModel() {
    private val _serverAddress: MutableState<String> = mutableStateOf("")
    val serverAddress: State<String> get() = _serverAddress
    private val _serverPort: MutableState<String> = mutableStateOf("")

    private val _testStatusColor: MutableState<Color>
    private val _testStatusString: MutableState<String>

    init {
        // A missing key comes back as an empty string, so on first launch the fields are blank.
        _serverAddress.value = SavedPreferences.getPreference(Introspect.androidContext, SavedPreferenceKeys.INTROSPECT_USER_CONFIGURED_SERVER_HOST)
        _serverPort.value = SavedPreferences.getPreference(Introspect.androidContext, SavedPreferenceKeys.INTROSPECT_USER_CONFIGURED_SERVER_PORT)
        // These two must be assigned here because their declarations have no initializer.
        _testStatusColor = mutableStateOf(Color.Black)
        _testStatusString = mutableStateOf("")

    }

    val serverPort: State<String> get() = _serverPort

    val testStatusColor: State<Color> get() = _testStatusColor
    val testStatusString: State<String> get() = _testStatusString

    fun updateServerAddress(address: String) {
        _serverAddress.value = address
        SavedPreferences.savePreference(Introspect.androidContext, SavedPreferenceKeys.INTROSPECT_USER_CONFIGURED_SERVER_HOST, address)
    }

    fun updateServerPort(port: String) {
        _serverPort.value = port
        SavedPreferences.savePreference(Introspect.androidContext, SavedPreferenceKeys.INTROSPECT_USER_CONFIGURED_SERVER_PORT, port)
    }

    /**
     * Returns the launched Job so a caller can wait on it or cancel it; the coroutine is also
     * cancelled when the view model is cleared.
     */
    fun testConfiguration(): Job {
        return viewModelScope.launch {
            _testStatusColor.value = Color.DarkGray
            _testStatusString.value = "Testing..."
            try {
                // Any exception thrown here ends in the red failure message.
                Introspect.testServerConfiguration()
                _testStatusColor.value = Color.Blue
                _testStatusString.value = "Server setup ✅ Restart app to start sending data."
            } catch (e: Exception) {
                _testStatusColor.value = Color.Red
                _testStatusString.value = "Couldn't reach server."
            }
        }
    }
}
