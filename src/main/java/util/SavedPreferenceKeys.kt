/*
 * Preference keys for the saved server host and port, each equal to its own name.
 */
package util

object SavedPreferenceKeys {
    const val INTROSPECT_USER_CONFIGURED_SERVER_HOST = "INTROSPECT_USER_CONFIGURED_SERVER_HOST"
    const val INTROSPECT_USER_CONFIGURED_SERVER_PORT = "INTROSPECT_USER_CONFIGURED_SERVER_PORT"
}
