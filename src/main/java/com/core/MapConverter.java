/*
 * Turns a React Native ReadableMap into plain Java collections. toHashMap walks the keys,
 * convertValue maps each value by its type, and convertArray does the same for array elements; the
 * two recurse into each other for nested maps and lists. Numbers come out as Double, and
 * JavaScript null comes out as Java null.
 */
package com.core;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class MapConverter {
    private static Object convertValue(ReadableMap map, String key) {
        switch (map.getType(key)) {
            case Boolean:
                return map.getBoolean(key);
            case Number:
                // Every number is read as a double, so a JavaScript 3 arrives as 3.0.
                return map.getDouble(key);
            case String:
                return map.getString(key);
            case Map:
                ReadableMap custom = map.getMap(key);
                // Fails fast with NullPointerException rather than storing a null where a nested
                // map was reported.
                Objects.requireNonNull(custom);
                return toHashMap(custom);
            case Array:
                ReadableArray list = map.getArray(key);
                Objects.requireNonNull(list);
                return convertArray(list);
            // Reached for a null value; the key is still put into the result, mapped to null.
            default:
                return null;
        }
    }

    private static List<Object> convertArray(ReadableArray array) {
        List<Object> list = new ArrayList<>();

        for (int i = 0; i < array.size(); i++) {
            switch (array.getType(i)) {
                case Boolean:
                    list.add(array.getBoolean(i));
                    break;
                case Number:
                    list.add(array.getDouble(i));
                    break;
                case String:
                    list.add(array.getString(i));
                    break;
                case Map:
                    list.add(toHashMap(array.getMap(i)));
                    break;
                case Array:
                    list.add(convertArray(array.getArray(i)));
                    break;
                // Null elements are kept so that list positions match the source array. The six
                // cases cover every ReadableType, so no element is dropped.
                case Null:
                    list.add(null);
                    break;
            }
        }

        return list;
    }

    public static HashMap<String, Object> toHashMap(ReadableMap map) {
        HashMap<String, Object> result = new HashMap<>();

        // Each key is visited once, so the result has exactly the keys of the source map.
        ReadableMapKeySetIterator iterator = map.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            result.put(key, convertValue(map, key));
        }

        return result;
    }
}
