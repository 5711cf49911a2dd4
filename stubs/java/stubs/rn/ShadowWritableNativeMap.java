// Stand-in for the natives of React Native's WritableNativeMap: the puts write to the JavaOnlyMap of
// ShadowNativeMap (initHybrid and the other natives keep Robolectric's defaults).
package stubs.rn;

import com.facebook.react.bridge.WritableNativeMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WritableNativeMap.class)
public class ShadowWritableNativeMap extends ShadowReadableNativeMap {

    @Implementation
    protected void putBoolean(String key, boolean value) {
        backing.putBoolean(key, value);
    }

    @Implementation
    protected void putDouble(String key, double value) {
        backing.putDouble(key, value);
    }

    @Implementation
    protected void putInt(String key, int value) {
        backing.putInt(key, value);
    }

    @Implementation
    protected void putNull(String key) {
        backing.putNull(key);
    }

    @Implementation
    protected void putString(String key, String value) {
        backing.putString(key, value);
    }
}
