/*
 * Runs a named action with an optional JSON value and returns a pending result that the action's
 * completion callback fills in.
 */
package actions

import actionrun.ActionRunRequestFactory
import com.urbanairship.actions.ActionResult
import com.urbanairship.json.JsonValue
import pending.PendingResult

class ActionInvoker(private val actionRunRequestFactory: ActionRunRequestFactory) {

    fun run(
        name: String,
        value: JsonValue?
    ): PendingResult<ActionResult> {
        // Returned at once; it holds no result until the callback passed to execute runs.
        val pendingResult = PendingResult<ActionResult>()

        actionRunRequestFactory.createActionRequest(name)
            .setValue(value)
            .execute { _, result ->
                pendingResult.setResult(result)
            }

        return pendingResult
    }
}
