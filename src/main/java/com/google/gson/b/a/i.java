package com.google.gson.b.a;

import com.google.gson.r;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.t;
import com.google.gson.u;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds an adapter that reads and writes an object's declared fields by reflection, including
 * fields declared in its superclasses.
 */
public final class i implements u {

  private final com.google.gson.b.c a;
  private final com.google.gson.d b_3;
  private final com.google.gson.b.d c;

  private final d d;

  public i(
      com.google.gson.b.c constructorConstructor, com.google.gson.d fieldNamingPolicy,
      com.google.gson.b.d excluder, d jsonAdapterHandler) {
    this.a = constructorConstructor;
    this.b_3 = fieldNamingPolicy;
    this.c = excluder;
    this.d = jsonAdapterHandler;
  }

  public boolean a(Field f, boolean serialize) {
    return a(f, serialize, c);
  }

  /**
   * A field is bound for a direction only if the excluder rejects neither its type nor the field
   * itself.
   */
  static boolean a(Field f, boolean serialize, com.google.gson.b.d excluder) {
    return !excluder.a(f.getType(), serialize) && !excluder.a(f, serialize);
  }

  /**
   * Without annotation c, the name comes from the naming policy. With it, the serialized name
   * comes first, followed by any alternates.
   */
  private List<String> a(Field f) {
    com.google.gson.a.c annotation = f.getAnnotation(com.google.gson.a.c.class);
    if (annotation == null) {
      String name = b_3.a(f);
      return Collections.singletonList(name);
    }

    String serializedName = annotation.a();
    String[] alternates = annotation.b();
    if (alternates.length == 0) {
      return Collections.singletonList(serializedName);
    }

    List<String> fieldNames = new ArrayList<String>(alternates.length + 1);
    fieldNames.add(serializedName);
    for (String alternate : alternates) {
      fieldNames.add(alternate);
    }
    return fieldNames;
  }

  @Override public <T> t<T> a(com.google.gson.e gson, final com.google.gson.c.a_2<T> type) {
    Class<? super T> raw = type.a();

    // Primitive classes are not assignable to Object, so returning null leaves them to another
    // factory.
    if (!Object.class.isAssignableFrom(raw)) {
      return null; // it's a primitive!
    }

    com.google.gson.b.h<T> constructor = a.a(type);
    return new a_2<T>(constructor, a(gson, type, raw));
  }

  private b a(
      final com.google.gson.e gson, final Field field, final String name,
      final com.google.gson.c.a_2<?> fieldType, boolean serialize, boolean deserialize) {
    final boolean isPrimitive = com.google.gson.b.i.a(fieldType.a());

    com.google.gson.a.b annotation = field.getAnnotation(com.google.gson.a.b.class);
    t<?> mapped = null;
    if (annotation != null) {
      mapped = d.a(a, gson, fieldType, annotation);
    }
    // An adapter from annotation b is used as-is for writing. Otherwise writing goes through m
    // with the declared field type.
    final boolean jsonAdapterPresent = mapped != null;
    if (mapped == null) mapped = gson.a(fieldType);

    final t<?> typeAdapter = mapped;
    return new b(name, serialize, deserialize) {
      @SuppressWarnings({"unchecked", "rawtypes"})
      @Override void a(JsonWriter writer, Object value)
              throws IOException, IllegalAccessException {
        Object fieldValue = field.get(value);
        t adapter =
          jsonAdapterPresent ? typeAdapter
                             : new m(
                                 gson, typeAdapter, fieldType.b());
        adapter.a(writer, fieldValue);
      }
      @Override void a(JsonReader reader, Object value)
          throws IOException, IllegalAccessException {
        Object fieldValue = typeAdapter.b(reader);
        // A null read into a primitive field is dropped, so the field keeps its current value.
        if (fieldValue != null || !isPrimitive) {
          field.set(value, fieldValue);
        }
      }
      @Override public boolean a(Object value) throws IOException, IllegalAccessException {
        if (!i) return false;
        return field.get(value) != value; // skip a field that refers to its own object
      }
    };
  }

  private Map<String, b> a(
      com.google.gson.e context, com.google.gson.c.a_2<?> type, Class<?> raw) {
    Map<String, b> result = new LinkedHashMap<String, b>();
    // Interfaces have no fields to bind, so the result is an empty map.
    if (raw.isInterface()) {
      return result;
    }

    Type declaredType = type.b();
    // Walks from the declared class up the superclass chain, stopping before Object. Subclass
    // fields are inserted first, so they are also written first.
    while (raw != Object.class) {
      Field[] fields = raw.getDeclaredFields();
      for (Field field : fields) {
        boolean serialize = a(field, true);
        boolean deserialize = a(field, false);
        if (!serialize && !deserialize) {
          continue;
        }
        // Needed so private fields can be read and set.
        field.setAccessible(true);
        // Resolves type variables against the concrete type. For a List<E> field, E is taken from
        // the subclass's type arguments.
        Type fieldType = com.google.gson.b.b.a(type.b(), raw, field.getGenericType());
        List<String> fieldNames = a(field);
        b previous = null;
        for (int i = 0, size = fieldNames.size(); i < size; ++i) {
          String name = fieldNames.get(i);
          // Alternate names are read-only. Only the first name is ever written.
          if (i != 0) serialize = false; // only serialize the default name
          b boundField = a(context, field, name,
              com.google.gson.c.a_2.a(fieldType), serialize, deserialize);
          b replaced = result.put(name, boundField);
          // Keeps the first binding this field displaced. Any clash, such as a subclass and a
          // superclass both using "id", makes the loop below throw.
          if (previous == null) previous = replaced;
        }
        if (previous != null) {
          throw new IllegalArgumentException(declaredType
              + " declares multiple JSON fields named " + previous.h);
        }
      }
      // Moves to the superclass, resolving its generic signature against the current type.
      type = com.google.gson.c.a_2.a(com.google.gson.b.b.a(type.b(), raw, raw.getGenericSuperclass()));
      raw = type.a();
    }
    return result;
  }

  /**
   * A field bound to one JSON name. i marks whether it is written, and j whether it is read.
   */
  static abstract class b {
    final String h;
    final boolean i;
    final boolean j;

    protected b(String name, boolean serialized, boolean deserialized) {
      this.h = name;
      this.i = serialized;
      this.j = deserialized;
    }
    abstract boolean a(Object value) throws IOException, IllegalAccessException;
    abstract void a(JsonWriter writer, Object value)
        throws IOException, IllegalAccessException;
    abstract void a(JsonReader reader, Object value)
        throws IOException, IllegalAccessException;
  }

  public static final class a_2<T> extends t<T> {
    private final com.google.gson.b.h<T> a;
    private final Map<String, b> b;

    a_2(com.google.gson.b.h<T> constructor, Map<String, b> boundFields) {
      this.a = constructor;
      this.b = boundFields;
    }

    @Override public T b(JsonReader in) throws IOException {
      if (in.peek() == JsonToken.NULL) {
        in.nextNull();
        return null;
      }

      // The instance is created before reading, so an empty JSON object still yields an object.
      T instance = a.a();

      try {
        in.beginObject();
        while (in.hasNext()) {
          String name = in.nextName();
          b field = b.get(name);
          // Unknown names and names that are not deserialized have their values skipped.
          if (field == null || !field.j) {
            in.skipValue();
          } else {
            field.a(in, instance);
          }
        }
      } catch (IllegalStateException e) {
        // An IllegalStateException from the reader is rethrown wrapped in r.
        throw new r(e);
      } catch (IllegalAccessException e) {
        // Fields were made accessible when bound, so access failures are treated as impossible.
        throw new AssertionError(e);
      }
      in.endObject();
      return instance;
    }

    @Override public void a(JsonWriter out, T value) throws IOException {
      if (value == null) {
        out.nullValue();
        return;
      }

      out.beginObject();
      try {
        for (b boundField : b.values()) {
          if (boundField.a(value)) {
            out.name(boundField.h);
            boundField.a(out, value);
          }
        }
      } catch (IllegalAccessException e) {
        throw new AssertionError(e);
      }
      out.endObject();
    }
  }
}
