/*
 * Stores and reads strings in the private shared-preferences file "myPrefs". The context argument
 * must be an Android Context, or the cast throws.
 */
package util

import android.content.Context

object SavedPreferences {
    fun savePreference(context: Any?, key: String, value: String) {
        val sharedPreferences = (context as Context).getSharedPreferences("myPrefs", Context.MODE_PRIVATE)
        // apply updates memory at once and writes to disk in the background.
        sharedPreferences.edit().putString(key, value).apply()
    }

    fun getPreference(context: Any?, key: String): String {
        val sharedPreferences = (context as Context).getSharedPreferences("myPrefs", Context.MODE_PRIVATE)
        return sharedPreferences.getString(key, null) ?: ""
    }
}
