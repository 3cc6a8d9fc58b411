/*
 * Serializable data class carrying only an id string, compared by value.
 */
package model

import kotlinx.serialization.Serializable

@Serializable
data class ActionCommand(val id: String)
