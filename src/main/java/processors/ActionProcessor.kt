/*
 * Keeps callbacks keyed by id. On each processing pass it calls a hook to refresh the pending id
 * list, then runs the matching callbacks on the main dispatcher.
 */
package processors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ActionProcessor: PeriodicProcessor() {

  private var actions = mutableListOf<ActionObject>()

  /**
   * Called first in doProcessing, before pendingActionIds is read. By default it does nothing.
   */
  internal var updatePendingActions = {}

  var pendingActionIds = emptyList<String>()

  internal fun actionWithIdExists(id: String): Boolean {
    return actionWithId(id) != null
  }

  private fun actionWithId(id: String): ActionObject? {
    // first throws when no action matches, so an unknown id turns into null here.
    return try {
      actions.first { it.id == id }
    } catch (exception: Exception) {
      null
    }
  }

  internal fun add(id: String, action: () -> Unit) {
    actions.add(ActionObject(id = id, action = action))
  }

  internal fun remove(id: String) {
    // Only the first action with this id is removed. Duplicates added through add stay in the
    // list.
    actionWithId(id)?.let { actionObject ->
      actions.remove(actionObject)
    }
  }

  override fun doProcessing() {
    updatePendingActions.invoke()
    // Capture the ids now; the list is cleared before the coroutine runs.
    val actionIds = pendingActionIds
    CoroutineScope(Dispatchers.Main).launch {
      actionIds.forEach { id ->
        actionWithId(id)?.action?.invoke()
      }
    }
    pendingActionIds = emptyList()
  }
}
