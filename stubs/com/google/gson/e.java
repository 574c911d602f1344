// Stand-in for Gson under its obfuscated name; a(..) hands on to the real Gson's getAdapter.
package com.google.gson;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class e {
  private final Gson gson;

  public e(Gson gson) {
    this.gson = gson;
  }

  public <T> t<T> a(com.google.gson.c.a_2<T> type) {
    final TypeAdapter<T> adapter = gson.getAdapter(type.c());
    return new t<T>() {
      @Override public void a(JsonWriter out, T value) throws IOException {
        adapter.write(out, value);
      }

      @Override public T b(JsonReader in) throws IOException {
        return adapter.read(in);
      }
    };
  }
}
