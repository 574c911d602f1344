// Stand-in for gson's internal Primitives under its obfuscated name; hands on to the real one.
package com.google.gson.b;

import com.google.gson.internal.Primitives;

import java.lang.reflect.Type;

public final class i {
  private i() {}

  public static boolean a(Type type) {
    return Primitives.isPrimitive(type);
  }
}
