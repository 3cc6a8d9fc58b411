/*
 * Serializable data class pairing an id string with a description string.
 */
package model

import kotlinx.serialization.Serializable

@Serializable
data class CreateActionCommand(val id: String, val description: String)
