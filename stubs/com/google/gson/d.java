// Stand-in for gson's FieldNamingStrategy under its obfuscated name; hands on to a real one.
package com.google.gson;

import java.lang.reflect.Field;

public final class d {
  private final FieldNamingStrategy strategy;

  public d(FieldNamingStrategy strategy) {
    this.strategy = strategy;
  }

  public String a(Field f) {
    return strategy.translateName(f);
  }
}
