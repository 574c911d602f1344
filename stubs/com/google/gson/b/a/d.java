// Stand-in for gson's internal JsonAdapterAnnotationTypeAdapterFactory under its obfuscated name
// (its getTypeAdapter is package-private in the real gson): builds the adapter that a field's
// annotation b names, an adapter t or a factory u.
package com.google.gson.b.a;

import com.google.gson.t;
import com.google.gson.u;

public final class d {
  t<?> a(com.google.gson.b.c constructorConstructor, com.google.gson.e gson,
      com.google.gson.c.a_2<?> type, com.google.gson.a.b annotation) {
    Object instance = constructorConstructor.a(com.google.gson.c.a_2.a(annotation.a())).a();
    if (instance instanceof t) {
      return (t<?>) instance;
    }
    if (instance instanceof u) {
      return ((u) instance).a(gson, type);
    }
    throw new IllegalArgumentException(
        "@JsonAdapter value must be a TypeAdapter or TypeAdapterFactory: " + instance.getClass());
  }
}
