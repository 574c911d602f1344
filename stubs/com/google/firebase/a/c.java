// Stand-in for firebase's events.Publisher under its obfuscated name: a(..) publishes an event.
package com.google.firebase.a;

public interface c {
  void a(a_2<?> event);
}
