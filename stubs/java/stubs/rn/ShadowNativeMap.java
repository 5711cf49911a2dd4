// Stand-in for the C++ side of React Native's NativeMap: the map's entries live in a JavaOnlyMap.
package stubs.rn;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeMap.class)
public class ShadowNativeMap {
    protected final JavaOnlyMap backing = new JavaOnlyMap();

    @Implementation
    @Override
    public String toString() {
        return backing.toString();
    }
}
