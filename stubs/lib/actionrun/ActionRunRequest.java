// Stand-in for Urban Airship's ActionRunRequest (the Airship SDK is not on Maven Central): runs the
// named action with its value and hands the result to the callback once.
package actionrun;

import com.urbanairship.actions.ActionResult;
import com.urbanairship.json.JsonValue;

public class ActionRunRequest {

    public interface Callback {
        void onFinish(Object arguments, ActionResult result);
    }

    private final String actionName;
    private JsonValue value;

    ActionRunRequest(String actionName) {
        this.actionName = actionName;
    }

    public ActionRunRequest setValue(JsonValue value) {
        this.value = value;
        return this;
    }

    public void execute(Callback callback) {
        callback.onFinish(new Object[] {actionName, value}, new ActionResult());
    }
}
