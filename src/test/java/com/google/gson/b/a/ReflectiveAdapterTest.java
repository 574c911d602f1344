package com.google.gson.b.a;

import static org.junit.Assert.assertEquals;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.internal.Excluder;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.t;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;

import org.junit.Test;

public class ReflectiveAdapterTest {
  static class Base {
    long id;
  }

  static class City extends Base {
    @com.google.gson.a.c(a = "name", b = {"label"})
    String title;
    int rank;
  }

  @SuppressWarnings("unchecked")
  @Test public void writesAndReadsInheritedAndRenamedFields() throws Exception {
    i factory = new i(new com.google.gson.b.c(Collections.emptyMap()),
        new com.google.gson.d(FieldNamingPolicy.IDENTITY), new com.google.gson.b.d(Excluder.DEFAULT),
        new d());
    t<City> adapter = factory.a(new com.google.gson.e(new Gson()),
        (com.google.gson.c.a_2<City>) com.google.gson.c.a_2.a(City.class));

    City city = new City();
    city.id = 7;
    city.title = "Lyon";
    city.rank = 2;
    StringWriter json = new StringWriter();
    adapter.a(new JsonWriter(json), city);
    assertEquals("{\"name\":\"Lyon\",\"rank\":2,\"id\":7}", json.toString());

    City read = adapter.b(new JsonReader(new StringReader("{\"label\":\"Oslo\",\"id\":3,\"x\":[1]}")));
    assertEquals("Oslo", read.title);
    assertEquals(3, read.id);
    assertEquals(0, read.rank);
  }
}
