/*
 * Serializable record of four text fields: log, timestamp, category and message.
 */
package model

import kotlinx.serialization.Serializable

@Serializable
data class LogUpdate(
    val log: String,
    val timestamp: String,
    val category: String,
    val message: String
)
