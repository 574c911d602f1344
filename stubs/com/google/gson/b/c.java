// Stand-in for gson's internal ConstructorConstructor under its obfuscated name; hands on to the real one.
package com.google.gson.b;

import com.google.gson.InstanceCreator;
import com.google.gson.internal.ConstructorConstructor;

import java.lang.reflect.Type;
import java.util.Map;

public final class c {
  private final ConstructorConstructor constructors;

  public c(Map<Type, InstanceCreator<?>> instanceCreators) {
    this.constructors = new ConstructorConstructor(instanceCreators);
  }

  public <T> h<T> a(com.google.gson.c.a_2<T> type) {
    return constructors.get(type.c())::construct;
  }
}
