// Stand-in for gms' common.internal.Preconditions under its obfuscated name: a(..) is checkNotNull.
package com.google.android.gms.common.internal;

import java.util.Objects;

public final class z {
  private z() {}

  public static <T> T a(T reference) {
    return Objects.requireNonNull(reference);
  }
}
