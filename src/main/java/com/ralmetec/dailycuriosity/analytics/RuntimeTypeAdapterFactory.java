/*
 * Lets Gson write and read a family of classes as tagged JSON objects. registerSubtype records
 * each class under its simple name. create hands Gson an adapter only for the base type or a
 * registered subtype, built on one delegate adapter per subtype. write looks up the label of the
 * value's exact class and emits it first, followed by the delegate's fields. read takes the label
 * from "type", or from the requested class when that field is missing, and lets the matching
 * delegate build the object.
 */
package com.ralmetec.dailycuriosity.analytics;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Gson factory for a base type and its registered subtypes. Writing puts the subtype's simple
 * class name under "type" in front of its fields; reading picks the subtype named by "type".
 * It applies to the base type and to each registered subtype, so an event serialized under its
 * own class still carries its "type" (AnalyticsEvent.fromJson reads it back).
 */
public final class RuntimeTypeAdapterFactory<T> implements TypeAdapterFactory {
    private static final String TYPE_FIELD = "type";

    private final Class<?> baseType;
    /**
     * The two maps hold the same pairs in opposite directions, and registerSubtype keeps them in
     * step; registering a class again replaces its entry.
     */
    private final Map<String, Class<?>> subtypesByLabel = new LinkedHashMap<>();
    private final Map<Class<?>, String> labelsBySubtype = new LinkedHashMap<>();

    private RuntimeTypeAdapterFactory(Class<?> baseType) {
        this.baseType = baseType;
    }

    public static <T> RuntimeTypeAdapterFactory<T> of(Class<T> baseType) {
        return new RuntimeTypeAdapterFactory<T>(baseType);
    }

    public RuntimeTypeAdapterFactory<T> registerSubtype(Class<? extends T> subtype) {
        // The label is the simple class name, so a subtype named Foo is written as {"type":"Foo",
        // ...}.
        String label = subtype.getSimpleName();
        subtypesByLabel.put(label, subtype);
        labelsBySubtype.put(subtype, label);
        return this;
    }

    @Override
    public <R> TypeAdapter<R> create(final Gson gson, TypeToken<R> type) {
        final Class<? super R> rawType = type.getRawType();
        // Returning null tells Gson this factory does not handle the type, so Gson goes on to the
        // next factory.
        if (rawType != baseType && !labelsBySubtype.containsKey(rawType)) {
            return null;
        }

        final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
        final Map<Class<?>, TypeAdapter<?>> delegates = new LinkedHashMap<>();
        for (Class<?> subtype : labelsBySubtype.keySet()) {
            // getDelegateAdapter skips this factory, so each delegate handles the subtype's plain
            // fields and does not come back here for the subtype itself.
            delegates.put(subtype, gson.getDelegateAdapter(this, TypeToken.get(subtype)));
        }

        return new TypeAdapter<R>() {
            @Override
            @SuppressWarnings("unchecked")
            public void write(JsonWriter out, R value) throws IOException {
                if (value == null) {
                    out.nullValue();
                    return;
                }
                Class<?> subtype = value.getClass();
                // The lookup goes by exact class: an instance of an unregistered subclass of a
                // registered subtype has no label and is rejected below.
                String label = labelsBySubtype.get(subtype);
                TypeAdapter<R> delegate = (TypeAdapter<R>) delegates.get(subtype);
                if (label == null || delegate == null) {
                    throw new JsonParseException("unregistered subtype " + subtype.getName());
                }
                JsonObject fields = delegate.toJsonTree(value).getAsJsonObject();
                JsonObject tagged = new JsonObject();
                tagged.addProperty(TYPE_FIELD, label);
                // A "type" field produced by the delegate is dropped, so the label written first
                // is the only one.
                for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
                    if (!TYPE_FIELD.equals(field.getKey())) {
                        tagged.add(field.getKey(), field.getValue());
                    }
                }
                elementAdapter.write(out, tagged);
            }

            @Override
            @SuppressWarnings("unchecked")
            public R read(JsonReader in) throws IOException {
                JsonElement element = elementAdapter.read(in);
                if (element == null || element.isJsonNull()) {
                    return null;
                }
                JsonElement labelElement = element.getAsJsonObject().get(TYPE_FIELD);
                // With a "type" field the label decides, and an unknown label gives null. Without
                // it, reading as a registered subtype uses that subtype, while reading as the base
                // type gives null and throws below.
                Class<?> subtype = labelElement != null && !labelElement.isJsonNull()
                        ? subtypesByLabel.get(labelElement.getAsString())
                        : (labelsBySubtype.containsKey(rawType) ? rawType : null);
                TypeAdapter<R> delegate = subtype != null ? (TypeAdapter<R>) delegates.get(subtype) : null;
                if (delegate == null) {
                    throw new JsonParseException("cannot read " + baseType.getSimpleName()
                            + " without a registered \"" + TYPE_FIELD + "\"");
                }
                return delegate.fromJsonTree(element);
            }
        }.nullSafe();
    }
}
