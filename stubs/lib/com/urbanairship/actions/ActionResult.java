// Stand-in for Urban Airship's ActionResult (the Airship SDK is not on Maven Central): the result an
// action run hands to its callback. The callers only pass it on.
package com.urbanairship.actions;

public class ActionResult {
}
