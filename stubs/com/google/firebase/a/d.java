// Stand-in for firebase's events.Subscriber under its obfuscated name: a(..) subscribes a handler
// for a type, on the given executor or on the subscriber's default one.
package com.google.firebase.a;

import java.util.concurrent.Executor;

public interface d {
  <T> void a(Class<T> type, Executor executor, b<? super T> handler);

  <T> void a(Class<T> type, b<? super T> handler);
}
