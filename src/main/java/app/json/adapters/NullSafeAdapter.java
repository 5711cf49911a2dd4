/*
 * Wraps a Moshi adapter so that JSON null and Java null map to each other in both directions,
 * while each non-null value is read or written by the delegate.
 */
package app.json.adapters;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;

import java.io.IOException;

/**
 * Adapter for null values.
 *
 * @param <T> class to adapt
 */
public final class NullSafeAdapter<T> extends JsonAdapter<T> {

  private final JsonAdapter<T> delegate;

  public NullSafeAdapter(JsonAdapter<T> delegate) {
    this.delegate = delegate;
  }

  @Override
  public T fromJson(JsonReader reader) throws IOException {
    if (reader.peek() == JsonReader.Token.NULL) {
      // nextNull consumes the null token and returns null, so the reader moves past it instead of
      // leaving it for the next read.
      return reader.nextNull();
    } else {
      return delegate.fromJson(reader);
    }
  }

  @Override
  public void toJson(JsonWriter writer, T value) throws IOException {
    if (value == null) {
      writer.nullValue();
    } else {
      delegate.toJson(writer, value);
    }
  }

  @Override
  public String toString() {
    return delegate + ".nullSafe()";
  }
}
