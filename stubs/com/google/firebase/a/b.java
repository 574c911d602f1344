// Stand-in for firebase's events.EventHandler under its obfuscated name: a(..) handles an event.
package com.google.firebase.a;

public interface b<T> {
  void a(a_2<T> event);
}
