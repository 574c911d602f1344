/*
 * Checks EventQueue delivery with a queue built on a default executor and two subscribers: a
 * String subscriber with its own executor and an Integer subscriber. Events published before
 * enablePublishingAndFlushPending are held. They are delivered in publish order, but only once the
 * subscriber's executor tasks run. Later events go the same way, and nothing reaches the default
 * executor or the subscriber of the other type.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.events.Event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class EventQueueTest {
  @Test public void heldEventsReachTheirTypesHandlerInOrderOnceEnabled() {
    List<Runnable> defaultTasks = new ArrayList<>();
    List<Runnable> handlerTasks = new ArrayList<>();
    List<String> got = new ArrayList<>();
    List<Object> otherGot = new ArrayList<>();
    // These executors only collect tasks into lists, so the test decides when delivery happens by
    // calling runAll.
    EventQueue queue = new EventQueue(defaultTasks::add);
    queue.subscribe(String.class, handlerTasks::add, event -> got.add(event.getPayload()));
    queue.subscribe(Integer.class, event -> otherGot.add(event.getPayload()));

    queue.publish(new Event<>(String.class, "one"));
    queue.publish(new Event<>(String.class, "two"));
    // Nothing is scheduled while publishing is not yet enabled.
    assertTrue(handlerTasks.isEmpty());

    queue.enablePublishingAndFlushPending();
    assertTrue(got.isEmpty()); // delivered through the handler's executor, not inline
    runAll(handlerTasks);
    assertEquals(Arrays.asList("one", "two"), got);

    queue.publish(new Event<>(String.class, "three"));
    runAll(handlerTasks);
    assertEquals(Arrays.asList("one", "two", "three"), got);
    assertTrue(defaultTasks.isEmpty());
    assertTrue(otherGot.isEmpty());
  }

  private static void runAll(List<Runnable> tasks) {
    for (Runnable task : tasks) {
      task.run();
    }
    // Clearing after running lets the next runAll see only newly queued tasks.
    tasks.clear();
  }
}
