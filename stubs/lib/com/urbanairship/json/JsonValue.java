// Stand-in for Urban Airship's JsonValue (the Airship SDK is not on Maven Central): the value an
// action runs with. The callers only pass it on.
package com.urbanairship.json;

public class JsonValue {
}
