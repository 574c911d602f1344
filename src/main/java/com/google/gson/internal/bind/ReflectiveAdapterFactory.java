/*
 * Builds a JSON adapter for ordinary objects by reflecting over their fields. create walks the
 * class and its superclasses once, turning each included field into one BoundField per JSON name,
 * kept in a LinkedHashMap. The resulting Adapter writes an object by visiting that map in
 * insertion order and reads one by looking up each incoming name. A field's value adapter comes
 * from its @JsonAdapter annotation when present, otherwise from Gson by the field's resolved
 * generic type, and a name claimed twice in one hierarchy is rejected when the adapter is built.
 */
package com.google.gson.internal.bind;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.Excluder;
import com.google.gson.internal.ObjectConstructor;
import com.google.gson.internal.Primitives;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ReflectiveAdapterFactory implements TypeAdapterFactory {

  private final ConstructorConstructor constructorConstructor;
  private final FieldNamingStrategy fieldNamingPolicy;
  private final Excluder excluder;

  private final JsonAdapterAnnotationTypeAdapterFactory jsonAdapterFactory;

  public ReflectiveAdapterFactory(
      ConstructorConstructor constructorConstructor, FieldNamingStrategy fieldNamingPolicy,
      Excluder excluder, JsonAdapterAnnotationTypeAdapterFactory jsonAdapterFactory) {
    this.constructorConstructor = constructorConstructor;
    this.fieldNamingPolicy = fieldNamingPolicy;
    this.excluder = excluder;
    this.jsonAdapterFactory = jsonAdapterFactory;
  }

  public boolean includeField(Field f, boolean serialize) {
    return includeField(f, serialize, excluder);
  }

  /**
   * A field counts for a direction only if neither its declared class nor the field itself is
   * excluded for that direction, so one field can be read but not written.
   */
  static boolean includeField(Field f, boolean serialize, Excluder excluder) {
    return !excluder.excludeClass(f.getType(), serialize) && !excluder.excludeField(f, serialize);
  }

  /**
   * Without @SerializedName, the name comes from the naming policy. With it, the serialized name
   * comes first, followed by any alternates.
   */
  private List<String> getFieldNames(Field f) {
    SerializedName annotation = f.getAnnotation(SerializedName.class);
    if (annotation == null) {
      String name = fieldNamingPolicy.translateName(f);
      return Collections.singletonList(name);
    }

    String serializedName = annotation.value();
    String[] alternates = annotation.alternate();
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

  @Override public <T> TypeAdapter<T> create(Gson gson, final TypeToken<T> type) {
    Class<? super T> raw = type.getRawType();

    // Class.isAssignableFrom is false for primitive classes such as int.class, so this factory
    // declines them.
    if (!Object.class.isAssignableFrom(raw)) {
      return null; // it's a primitive!
    }

    // The constructor and the bound-field map are built once here and reused by every read and
    // write through the returned adapter.
    ObjectConstructor<T> constructor = constructorConstructor.get(type);
    return new Adapter<T>(constructor, getBoundFields(gson, type, raw));
  }

  private BoundField createBoundField(
      final Gson gson, final Field field, final String name,
      final TypeToken<?> fieldType, boolean serialize, boolean deserialize) {
    // Used by read: a null from the adapter is stored only into non-primitive fields.
    final boolean isPrimitive = Primitives.isPrimitive(fieldType.getRawType());

    JsonAdapter annotation = field.getAnnotation(JsonAdapter.class);
    TypeAdapter<?> mapped = null;
    if (annotation != null) {
      // A non-null result here also means writing skips the runtime-type wrapper for this field.
      mapped = jsonAdapterFactory.getTypeAdapter(constructorConstructor, gson, fieldType, annotation);
    }
    // An adapter from @JsonAdapter is used as-is for writing. Otherwise writing goes through
    // TypeAdapterRuntimeTypeWrapper with the declared field type.
    final boolean jsonAdapterPresent = mapped != null;
    if (mapped == null) mapped = gson.getAdapter(fieldType);

    final TypeAdapter<?> typeAdapter = mapped;
    return new BoundField(name, serialize, deserialize) {
      @SuppressWarnings({"unchecked", "rawtypes"})
      @Override void write(JsonWriter writer, Object value)
              throws IOException, IllegalAccessException {
        Object fieldValue = field.get(value);
        TypeAdapter adapter =
          jsonAdapterPresent ? typeAdapter
                             : new TypeAdapterRuntimeTypeWrapper(
                                 gson, typeAdapter, fieldType.getType());
        adapter.write(writer, fieldValue);
      }
      @Override void read(JsonReader reader, Object value)
          throws IOException, IllegalAccessException {
        Object fieldValue = typeAdapter.read(reader);
        // Setting null into a primitive field through reflection throws IllegalArgumentException,
        // so a JSON null leaves such a field at the value the constructed instance already had.
        if (fieldValue != null || !isPrimitive) {
          field.set(value, fieldValue);
        }
      }
      @Override public boolean writeField(Object value) throws IOException, IllegalAccessException {
        // Fields not marked for writing, such as alternate names or fields excluded for
        // serialization, are skipped without reading their value.
        if (!serialized) return false;
        return field.get(value) != value; // skip a field that refers to its own object
      }
    };
  }

  private Map<String, BoundField> getBoundFields(
      Gson context, TypeToken<?> type, Class<?> raw) {
    Map<String, BoundField> result = new LinkedHashMap<String, BoundField>();
    // Interfaces declare no instance fields, so the map stays empty; the Adapter then writes {}
    // and skips every value on read.
    if (raw.isInterface()) {
      return result;
    }

    // Saved before the loop reassigns type, so the error names the type asked for rather than the
    // superclass being scanned.
    Type declaredType = type.getType();
    while (raw != Object.class) {
      Field[] fields = raw.getDeclaredFields();
      for (Field field : fields) {
        boolean serialize = includeField(field, true);
        boolean deserialize = includeField(field, false);
        if (!serialize && !deserialize) {
          continue;
        }
        // Needed so private fields can be read and set; this is why the Adapter treats
        // IllegalAccessException as an AssertionError.
        field.setAccessible(true);
        // Resolves type variables against the type being scanned, e.g. a field List<T> in Box<T>
        // reached through Box<String> gets List<String>.
        Type fieldType = $Gson$Types.resolve(type.getType(), raw, field.getGenericType());
        List<String> fieldNames = getFieldNames(field);
        BoundField previous = null;
        for (int i = 0, size = fieldNames.size(); i < size; ++i) {
          String name = fieldNames.get(i);
          // Example: @SerializedName(value = "a", alternate = {"b"}) gives "a" written and read,
          // and "b" read only; both bind the same Field.
          if (i != 0) serialize = false; // only serialize the default name
          BoundField boundField = createBoundField(context, field, name,
              TypeToken.get(fieldType), serialize, deserialize);
          BoundField replaced = result.put(name, boundField);
          // Only the first collision is kept; it also fires when one field lists the same name
          // twice, since the second put replaces its own first binding.
          if (previous == null) previous = replaced;
        }
        if (previous != null) {
          throw new IllegalArgumentException(declaredType
              + " declares multiple JSON fields named " + previous.name);
        }
      }
      // Moves to the superclass, resolving its generic form against the current type; subclass
      // fields are put first, so a superclass field reusing one of their names throws above.
      type = TypeToken.get($Gson$Types.resolve(type.getType(), raw, raw.getGenericSuperclass()));
      raw = type.getRawType();
    }
    return result;
  }

  /**
   * A field bound to one JSON name. serialized marks whether it is written, and deserialized
   * whether it is read.
   */
  static abstract class BoundField {
    /**
     * The JSON key; each alternate name gets its own BoundField for the same Java field.
     */
    final String name;
    final boolean serialized;
    final boolean deserialized;

    protected BoundField(String name, boolean serialized, boolean deserialized) {
      this.name = name;
      this.serialized = serialized;
      this.deserialized = deserialized;
    }
    abstract boolean writeField(Object value) throws IOException, IllegalAccessException;
    abstract void write(JsonWriter writer, Object value)
        throws IOException, IllegalAccessException;
    abstract void read(JsonReader reader, Object value)
        throws IOException, IllegalAccessException;
  }

  /**
   * Reads and writes one object type through the bound-field map built by getBoundFields; the map
   * is only read here.
   */
  public static final class Adapter<T> extends TypeAdapter<T> {
    private final ObjectConstructor<T> constructor;
    private final Map<String, BoundField> boundFields;

    Adapter(ObjectConstructor<T> constructor, Map<String, BoundField> boundFields) {
      this.constructor = constructor;
      this.boundFields = boundFields;
    }

    @Override public T read(JsonReader in) throws IOException {
      // A JSON null reads as a null object without calling the constructor.
      if (in.peek() == JsonToken.NULL) {
        in.nextNull();
        return null;
      }

      // The instance exists before any field is read, so fields absent from the JSON keep the
      // values the constructor gave them.
      T instance = constructor.construct();

      try {
        in.beginObject();
        while (in.hasNext()) {
          String name = in.nextName();
          BoundField field = boundFields.get(name);
          // Unknown names and names bound only for writing are consumed and ignored, so extra JSON
          // members do not fail the read.
          if (field == null || !field.deserialized) {
            in.skipValue();
          } else {
            field.read(in, instance);
          }
        }
      } catch (IllegalStateException e) {
        // An IllegalStateException from the reader is rethrown wrapped in JsonSyntaxException.
        throw new JsonSyntaxException(e);
      } catch (IllegalAccessException e) {
        // The fields were made accessible when bound, so this exception signals a broken
        // assumption rather than bad input.
        throw new AssertionError(e);
      }
      in.endObject();
      return instance;
    }

    @Override public void write(JsonWriter out, T value) throws IOException {
      if (value == null) {
        out.nullValue();
        return;
      }

      out.beginObject();
      try {
        for (BoundField boundField : boundFields.values()) {
          // The name is written only after writeField accepts the field, so a skipped field leaves
          // no dangling key.
          if (boundField.writeField(value)) {
            out.name(boundField.name);
            boundField.write(out, value);
          }
        }
      } catch (IllegalAccessException e) {
        throw new AssertionError(e);
      }
      out.endObject();
    }
  }
}
