/*
 * Serializable data class holding only an id; equality compares that id.
 */
package model

import kotlinx.serialization.Serializable

@Serializable
data class DeleteActionCommand(val id: String)
