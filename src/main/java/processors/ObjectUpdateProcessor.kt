/*
 * Publishes descriptions of registered objects or providers under group names, sending one only
 * when it differs from the last one sent. Removing an entry first sends an empty description to
 * its group. If any entry changed during a pass, every linked processor is processed.
 */
package processors

import unnamed.Introspect
import util.ObjectDescriber
import java.util.concurrent.CopyOnWriteArrayList

internal class ObjectUpdateProcessor: PeriodicProcessor() {

  private var publishObjects = CopyOnWriteArrayList<PublishObject>()
  private val objectDescriber = ObjectDescriber()
  var linkedProcessors = listOf<PeriodicProcessor>()

  fun add(obj: Any, group: String?) {
    // Without a group, the describer's name is used, so objects with the same name share a group.
    val objectGroup = group ?: objectDescriber.name(obj)
    val newPublishObject = PublishObject(obj = obj, group = objectGroup)
    publishObjects.add(newPublishObject)
  }

  fun addObjectProvider(objectProvider: () -> Any, group: String): String {
    val newPublishObject = PublishObject(objectProvider = objectProvider, group = group)
    publishObjects.add(newPublishObject)
    return newPublishObject.id
  }

  fun remove(obj: Any) {
    // Removes every entry equal to obj. Provider entries have a null obj and never match.
    val toRemove = publishObjects.filter { it.obj != null && it.obj == obj }
    cleanUpAndRemove(toRemove)
  }

  fun removeObjectProvider(objectProviderId: String?) {
    val toRemove = publishObjects.filter { it.id == objectProviderId }
    cleanUpAndRemove(toRemove)
  }

  private fun cleanUpAndRemove(objects: List<PublishObject>) {
    objects.forEach { publishObject ->
      val emptyDescription = if (publishObject.obj != null) {
        objectDescriber.emptyDescription(publishObject.obj)
      } else {
        // A provider that returns null gets a single map with an empty key and an empty value
        // instead.
        publishObject.objectProvider?.invoke()?.let { objectDescriber.emptyDescription(it) } ?: mapOf("" to "")
      }
      // "Clean up" by sending an empty object the last time.
      Introspect.Publisher.send(emptyDescription, publishObject.group)
      // Finally, remove the object from our array.
      publishObjects.remove(publishObject)
    }
  }

  override fun doProcessing() {
    var didUpdate = false
    publishObjects.forEach { publishObject ->
      val newDescription = if (publishObject.obj != null) {
        objectDescriber.describe(publishObject.obj)
      } else {
        publishObject.objectProvider?.invoke()?.let { objectDescriber.describe(it) }
      }
      // A null description from a provider counts as a change only after a non-null one. Nothing
      // is sent then, but lastDescription is reset.
      if (newDescription != publishObject.lastDescription) {
        didUpdate = true
        newDescription?.let {
          Introspect.Publisher.send(it, publishObject.group)
        }
        publishObject.lastDescription = newDescription
      }
    }
    if (didUpdate) {
      linkedProcessors.forEach {
        it.process(false)
      }
    }
  }
}
