/*
 * Serializable wrapper that carries a list of ActionCommand values in its actions field.
 */
package model

import kotlinx.serialization.Serializable

@Serializable
data class PendingCommandList(
    val actions: List<ActionCommand>
)
