/*
 * Holds events until delivery is enabled, then hands each event to every handler subscribed to its
 * exact type, running each handler on the executor it was registered with. Subscriptions live in a
 * map from event type to a handler-to-executor map, guarded by the instance lock, and
 * pendingEvents doubles as the enabled flag. No event reaches a handler until
 * enablePublishingAndFlushPending has run, and that call republishes the queued events in posting
 * order.
 */
package com.google.firebase.components;

import android.support.annotation.GuardedBy;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/** Manages a list of event handlers and dispatches events to them. */
class EventQueue implements Publisher, Subscriber {
  /**
   * The inner maps are concurrent so publish can walk a type's entries after releasing the lock
   * while subscribe and unsubscribe change them.
   */
  @GuardedBy("this") private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>>
      handlerMap = new HashMap<>();

  /**
   * Events posted before enablePublishingAndFlushPending() are queued here. Null means delivery is
   * enabled, and events then go straight to the handlers.
   */
  @GuardedBy("this") private Queue<Event<?>> pendingEvents = new ArrayDeque<>();
  private final Executor defaultExecutor;

  EventQueue(Executor executor) {
    this.defaultExecutor = executor;
  }

  public void publish(Event<?> event) {
    Preconditions.checkNotNull(event);
    synchronized (this) {
      // Checked under the lock, so an event is either queued before a flush takes the queue or
      // delivered directly after it.
      if (pendingEvents != null) {
        pendingEvents.add(event);
        return;
      }
    }

    for (Map.Entry<EventHandler<Object>, Executor> entry : getHandlers(event)) {
      entry.getValue().execute(() -> ((EventHandler) entry.getKey()).handle(event));
    }
  }

  @SuppressWarnings("unchecked")
  public synchronized <T> void subscribe(
      Class<T> type, Executor executor, EventHandler<? super T> handler) {
    if (!handlerMap.containsKey(type)) {
      handlerMap.put(type, new ConcurrentHashMap<>());
    }
    // Subscribing the same handler again for a type replaces its executor rather than adding a
    // second delivery.
    handlerMap.get(type).put((EventHandler<Object>) handler, executor);
  }

  public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
    subscribe(type, defaultExecutor, handler);
  }

  public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
    Map<EventHandler<Object>, Executor> handlers = handlerMap.get(type);
    if (handlers != null) {
      handlers.remove(handler);
    }
  }

  private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getHandlers(
      Event<?> event) {
    Map<EventHandler<Object>, Executor> handlers = handlerMap.get(event.getType());
    if (handlers == null) {
      // An event of a type with no subscribers is dropped, not kept for later.
      return Collections.emptySet();
    }
    return handlers.entrySet();
  }

  /**
   * Enable event delivery. When this method is called, all pending events are delivered to all
   * subscribers.
   */
  final void enablePublishingAndFlushPending() {
    Queue<Event<?>> events = null;
    synchronized (this) {
      if (pendingEvents != null) {
        events = pendingEvents;
        // Only the first caller gets the queue; later calls find null and do nothing, and publish
        // now delivers directly.
        pendingEvents = null;
      }
    }

    if (events != null) {
      for (Event<?> event : events) {
        publish(event);
      }
    }
  }
}
