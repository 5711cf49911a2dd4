// Stand-in for the natives of React Native's ReadableNativeMap: keys, values and types come from the
// JavaOnlyMap of ShadowNativeMap, so the class's own getters and toHashMap() work.
package stubs.rn;

import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableNativeMap;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ReadableNativeMap.class)
public class ShadowReadableNativeMap extends ShadowNativeMap {

    @Implementation
    protected String[] importKeys() {
        List<String> keys = new ArrayList<>();
        for (ReadableMapKeySetIterator it = backing.keySetIterator(); it.hasNextKey(); ) {
            keys.add(it.nextKey());
        }
        return keys.toArray(new String[0]);
    }

    @Implementation
    protected Object[] importValues() {
        String[] keys = importKeys();
        Object[] values = new Object[keys.length];
        for (int i = 0; i < keys.length; i++) {
            values[i] = backing.toHashMap().get(keys[i]);
        }
        return values;
    }

    @Implementation
    protected Object[] importTypes() {
        String[] keys = importKeys();
        Object[] types = new Object[keys.length];
        for (int i = 0; i < keys.length; i++) {
            types[i] = backing.getType(keys[i]);
        }
        return types;
    }
}
