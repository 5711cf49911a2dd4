/*
 * Checks that NonNullAdapter refuses null both when reading and when writing. It also checks that
 * a NullSafeAdapter wrapped around it handles null itself, so the inner adapter never sees it.
 */
package app.json.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;
import org.junit.Test;

public class NullAdaptersTest {
    private final JsonAdapter<String> nonNull = new NonNullAdapter<>(new Moshi.Builder().build().adapter(String.class));

    @Test
    public void nonNullRejectsNullBothWays() throws Exception {
        assertEquals("a", nonNull.fromJson("\"a\""));
        // The message gives the JSON path, which here is $ for the top-level value.
        assertEquals("Unexpected null at $", assertThrows(JsonDataException.class, () -> nonNull.fromJson("null")).getMessage());
        assertThrows(JsonDataException.class, () -> nonNull.toJson(null));
    }

    @Test
    public void nullSafePassesNullThroughWithoutReachingTheDelegate() throws Exception {
        JsonAdapter<String> nullSafe = new NullSafeAdapter<>(nonNull);
        assertNull(nullSafe.fromJson("null"));
        // Writing null gives the literal text null, not the exception that the inner adapter would
        // throw.
        assertEquals("null", nullSafe.toJson(null));
        assertEquals("\"a\"", nullSafe.toJson("a"));
    }
}
