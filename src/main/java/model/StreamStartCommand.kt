/*
 * Serializable payload naming a stream, its optional icon URL, a history-clear flag and a
 * timestamp.
 */
package model

import kotlinx.serialization.Serializable

@Serializable
data class StreamStartCommand(
  val streamName: String,
  val streamIconUrl: String?,
  val clearHistory: Boolean,
  val timestamp: String
)
