// Stand-in for React Native's native bridge maps behind com.facebook.react.bridge.Arguments: a Robolectric
// shadow whose createMap/createArray hand out the bridge's Java-only JavaOnlyMap/JavaOnlyArray instead of
// the JNI-backed WritableNativeMap/WritableNativeArray (no libreactnativejni here). fromBundle, toBundle
// and the other helpers run unchanged on top of these two.
package stubs;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Arguments.class)
public class ShadowArguments {
    @Implementation
    protected static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    @Implementation
    protected static WritableArray createArray() {
        return new JavaOnlyArray();
    }
}
