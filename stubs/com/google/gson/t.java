// Stand-in for gson's TypeAdapter under its obfuscated name: a(..) writes, b(..) reads.
package com.google.gson;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public abstract class t<T> {
  public abstract void a(JsonWriter out, T value) throws IOException;

  public abstract T b(JsonReader in) throws IOException;
}
