// Stand-in for gson's internal $Gson$Types under its obfuscated name; hands on to the real one.
package com.google.gson.b;

import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.Type;

public final class b {
  private b() {}

  public static Type a(Type context, Class<?> contextRawType, Type toResolve) {
    return $Gson$Types.resolve(context, contextRawType, toResolve);
  }
}
