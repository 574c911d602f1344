// Stand-in for gson's internal ObjectConstructor under its obfuscated name: a() constructs.
package com.google.gson.b;

public interface h<T> {
  T a();
}
