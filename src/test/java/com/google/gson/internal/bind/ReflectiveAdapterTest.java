/*
 * Builds a ReflectiveAdapterFactory by hand with identity field naming and the default excluder,
 * then writes and reads a City through its adapter. Writing puts the renamed field under its
 * SerializedName value and the subclass's own fields before the inherited id. Reading accepts an
 * alternate name, skips an unknown key and leaves an absent field at its default.
 */
package com.google.gson.internal.bind;

import static org.junit.Assert.assertEquals;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.Excluder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;

import org.junit.Test;

public class ReflectiveAdapterTest {
  static class Base {
    long id;
  }

  static class City extends Base {
    @SerializedName(value = "name", alternate = {"label"})
    String title;
    int rank;
  }

  @Test public void writesAndReadsInheritedAndRenamedFields() throws Exception {
    ConstructorConstructor constructors = new ConstructorConstructor(Collections.emptyMap());
    ReflectiveAdapterFactory factory = new ReflectiveAdapterFactory(constructors,
        FieldNamingPolicy.IDENTITY, Excluder.DEFAULT,
        new JsonAdapterAnnotationTypeAdapterFactory(constructors));
    TypeAdapter<City> adapter = factory.create(new Gson(), TypeToken.get(City.class));

    City city = new City();
    city.id = 7;
    city.title = "Lyon";
    city.rank = 2;
    StringWriter json = new StringWriter();
    adapter.write(new JsonWriter(json), city);
    // The expected order puts City's own fields first and Base's id last.
    assertEquals("{\"name\":\"Lyon\",\"rank\":2,\"id\":7}", json.toString());

    // "label" is an alternate name for title. "x" is not a field of City, so it is skipped along
    // with its array value.
    City read = adapter.read(new JsonReader(new StringReader("{\"label\":\"Oslo\",\"id\":3,\"x\":[1]}")));
    assertEquals("Oslo", read.title);
    assertEquals(3, read.id);
    // rank is absent from the input, so it keeps the int default of 0.
    assertEquals(0, read.rank);
  }
}
