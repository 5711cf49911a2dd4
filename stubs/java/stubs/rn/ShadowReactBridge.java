// Stand-in for React Native's native bridge loading: staticInit() would load libreactnativejni through
// SoLoader, which can't run on the JVM; the native-map shadows beside it do the work in Java instead.
package stubs.rn;

import com.facebook.react.bridge.ReactBridge;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ReactBridge.class)
public class ShadowReactBridge {

    @Implementation
    protected static void staticInit() {}
}
