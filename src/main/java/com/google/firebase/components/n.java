package com.google.firebase.components;

import android.support.annotation.GuardedBy;

import com.google.android.gms.common.internal.z;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/** Manages a list of event handlers and dispatches events to them. */
class n implements com.google.firebase.a.c, com.google.firebase.a.d {
  @GuardedBy("this") private final Map<Class<?>, ConcurrentHashMap<com.google.firebase.a.b<Object>, Executor>>
      a = new HashMap<>();

  /**
   * Events posted before a() are queued here. Null means delivery is enabled, and events then go
   * straight to the handlers.
   */
  @GuardedBy("this") private Queue<com.google.firebase.a.a_2<?>> b = new ArrayDeque<>();
  private final Executor c;

  n(Executor executor) {
    this.c = executor;
  }

  public void a(com.google.firebase.a.a_2<?> event) {
    z.a(event);
    synchronized (this) {
      if (b != null) {
        b.add(event);
        return;
      }
    }

    // Handlers run outside the lock, each on the executor stored with it in the map.
    for (Map.Entry<com.google.firebase.a.b<Object>, Executor> entry : b(event)) {
      entry.getValue().execute(() -> ((com.google.firebase.a.b) entry.getKey()).a(event));
    }
  }

  @SuppressWarnings("unchecked")
  public synchronized <T> void a(
      Class<T> type, Executor executor, com.google.firebase.a.b<? super T> handler) {
    if (!a.containsKey(type)) {
      a.put(type, new ConcurrentHashMap<>());
    }
    a.get(type).put((com.google.firebase.a.b<Object>) handler, executor);
  }

  public <T> void a(Class<T> type, com.google.firebase.a.b<? super T> handler) {
    a(type, c, handler);
  }

  private synchronized Set<Map.Entry<com.google.firebase.a.b<Object>, Executor>> b(
      com.google.firebase.a.a_2<?> event) {
    Map<com.google.firebase.a.b<Object>, Executor> handlers = a.get(event.a());
    if (handlers == null) {
      return Collections.emptySet();
    }
    return handlers.entrySet();
  }

  /**
   * Enable event delivery. When this method is called, all pending events are delivered to all
   * subscribers.
   */
  final void a() {
    Queue<com.google.firebase.a.a_2<?>> events = null;
    synchronized (this) {
      if (b != null) {
        events = b;
        // Nulling the queue under the lock makes later posts dispatch directly. The drained events
        // are replayed after the lock is released.
        b = null;
      }
    }

    if (events != null) {
      for (com.google.firebase.a.a_2<?> event : events) {
        a(event);
      }
    }
  }
}
