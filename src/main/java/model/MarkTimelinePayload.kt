/*
 * Serializable timeline mark record; when decoding, a missing description defaults to an empty
 * string.
 */
package model

import kotlinx.serialization.Serializable

@Serializable
data class MarkTimelinePayload(
    val timestamp: String,
    val color: String,
    val message: String,
    val description: String = ""
)
