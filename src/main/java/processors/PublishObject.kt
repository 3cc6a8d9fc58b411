/*
 * Carries an object or a provider of one, tagged by group and id.
 */
package processors

import kotlin.uuid.Uuid

data class PublishObject(
    val id: String = Uuid.random().toString(),
    val obj: Any? = null,
    val objectProvider:  (() -> Any?)? = null,
    val group: String,
    var lastDescription: Map<String,String>? = null
)
