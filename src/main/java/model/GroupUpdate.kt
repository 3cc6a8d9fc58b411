/*
 * Serializable record holding a group name, timestamp text and a string-to-string data map.
 */
package model

import kotlinx.serialization.Serializable

@Serializable
data class GroupUpdate(
    val group: String,
    val timestamp: String,
    val data: Map<String, String>
)
