// Stand-in for Urban Airship's ActionRunRequestFactory (the Airship SDK is not on Maven Central):
// makes the request that runs an action by name.
package actionrun;

public class ActionRunRequestFactory {

    public ActionRunRequest createActionRequest(String actionName) {
        return new ActionRunRequest(actionName);
    }
}
