// Stand-in for gson's internal TypeAdapterRuntimeTypeWrapper under its obfuscated name (package-
// private in the real gson): writes with the value's runtime type adapter where that is more
// specific, unless that one is reflective and the declared one is not.
package com.google.gson.b.a;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.t;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

final class m<T> extends t<T> {
  private final com.google.gson.e context;
  private final t<T> delegate;
  private final Type type;

  m(com.google.gson.e context, t<T> delegate, Type type) {
    this.context = context;
    this.delegate = delegate;
    this.type = type;
  }

  @Override public T b(JsonReader in) throws IOException {
    return delegate.b(in);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  @Override public void a(JsonWriter out, T value) throws IOException {
    t chosen = delegate;
    if (value != null && value.getClass() != type
        && (type == Object.class || type instanceof TypeVariable<?> || type instanceof Class<?>)) {
      t runtime = context.a(com.google.gson.c.a_2.a(value.getClass()));
      if (!(runtime instanceof i.a_2) || delegate instanceof i.a_2) {
        chosen = runtime;
      }
    }
    chosen.a(out, value);
  }
}
