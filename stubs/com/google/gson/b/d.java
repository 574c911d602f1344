// Stand-in for gson's internal Excluder under its obfuscated name; hands on to a real one.
package com.google.gson.b;

import com.google.gson.internal.Excluder;

import java.lang.reflect.Field;

public final class d {
  private final Excluder excluder;

  public d(Excluder excluder) {
    this.excluder = excluder;
  }

  public boolean a(Class<?> clazz, boolean serialize) {
    return excluder.excludeClass(clazz, serialize);
  }

  public boolean a(Field field, boolean serialize) {
    return excluder.excludeField(field, serialize);
  }
}
