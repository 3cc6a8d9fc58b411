/*
 * Resolves the server base URL: each ServerConfig variant supplies a host, and basePath() joins it
 * with the port through constructBasePath. ConfiguredByUser instead reads host and port from saved
 * preferences, so Introspect.androidContext must be set before basePath() is called on it.
 */
package config

import unnamed.Introspect
import unnamed.IntrospectException
import util.SavedPreferenceKeys
import util.SavedPreferences

sealed interface ServerConfig {
    data class AndroidEmulator(
        val port: String = "8080",
    ) : ServerConfig

    data class iOSSimulator(
        val port: String = "8080",
    ) : ServerConfig

    data class Localhost(
        val port: String = "8080",
    ) : ServerConfig

    data class CustomConfiguration(
        val host: String,
        val port: String = "8080",
    ) : ServerConfig

    data object ConfiguredByUser : ServerConfig

    /** The base URL for the Introspect server with the port, formatted correctly. */
    @Throws(IntrospectException::class)
    fun basePath(): String =
        when (this) {
            is AndroidEmulator -> constructBasePath("10.0.2.2", port)
            is Localhost -> constructBasePath("localhost", port)
            is iOSSimulator -> constructBasePath("localhost", port)
            is CustomConfiguration -> constructBasePath(host, port)
            ConfiguredByUser -> {
                // Both preference reads below pass this context, so the check comes before either
                // read.
                if (Introspect.androidContext == null) {
                    throw IntrospectException(
                        "[Introspect] Android Context must be provided using " +
                            "Introspect.provideAndroidContext()",
                    )
                }
                val url =
                    SavedPreferences.getPreference(
                        Introspect.androidContext,
                        SavedPreferenceKeys.INTROSPECT_USER_CONFIGURED_SERVER_HOST,
                    )
                val port =
                    SavedPreferences.getPreference(
                        Introspect.androidContext,
                        SavedPreferenceKeys.INTROSPECT_USER_CONFIGURED_SERVER_PORT,
                    )

                if (url.isEmpty() && port.isEmpty()) {
                    return ""
                }
                constructBasePath(url, port)
            }
        }

    private fun constructBasePath(
        host: String,
        port: String,
    ): String {
        var updatedUrl = host.removeSuffix("/")
        if (!(updatedUrl.startsWith("http://") || updatedUrl.startsWith("https://"))) {
            updatedUrl = "http://$updatedUrl"
        }
        return updatedUrl + if (port.isNotEmpty()) ":$port" else ""
    }
}
