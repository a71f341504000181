/*
 * Fills an object from JSON using reflection. load reads the whole stream as UTF-8 and then calls
 * fill. fill sets each key on the declared field of the same name, and value turns each JSON value
 * into that field's type, recursing through nested objects, arrays and generic lists. Any failure,
 * from parsing through reflection, comes out of load as a single IOException that keeps the cause.
 */
package com.prirovia.bookcommon;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads the book file, a JSON object whose keys are the names of the fields they fill. A nested
 * object fills a new object of the field's class, an array fills a list, an array or a point
 * ([x, y]) or rect ([left, top, right, bottom]), and a string names an enum constant.
 */
final class BookLoader {

    static void load(Object target, InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Stops when read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        try {
            fill(target, new JSONObject(out.toString("UTF-8")));
        } catch (Exception e) {
            // The message and cause are kept, so an unknown key or a bad enum name shows up in the
            // exception.
            throw new IOException("Bad book file: " + e.getMessage(), e);
        }
    }

    static void fill(Object target, JSONObject json) throws Exception {
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Only fields declared on the class itself are found, so a key for an inherited field
            // or an unknown key throws and the whole load fails.
            Field field = target.getClass().getDeclaredField(key);
            field.setAccessible(true);
            // Keys absent from the JSON leave the field at the value the object already had.
            field.set(target, value(field.getType(), field.getGenericType(), json.get(key)));
        }
    }

    private static Object value(Class<?> type, Type generic, Object json) throws Exception {
        if (json == JSONObject.NULL) {
            // A JSON null gives null, which only an object-typed field can take; setting it on a
            // primitive field throws.
            return null;
        }
        // Numbers pass through Number, so 3 and 3.0 both fill a float, and a fraction given to an
        // int field is truncated.
        if (type == float.class || type == Float.class) {
            return ((Number) json).floatValue();
        }
        if (type == int.class) {
            return ((Number) json).intValue();
        }
        if (type == long.class) {
            return ((Number) json).longValue();
        }
        if (type == boolean.class || type == String.class) {
            // The parsed value is used as it is, so a field of one of these types needs a JSON
            // value of the matching kind.
            return json;
        }
        if (type.isEnum()) {
            // Enum.valueOf matches the exact constant name, for example "TRANSITION_ROTATION", and
            // throws for any other string.
            return enumConstant(type, (String) json);
        }
        if (json instanceof JSONObject) {
            // Needs a no-argument constructor. The new object replaces the field's default one, so
            // its defaults come from its own constructor and field initialisers.
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object object = constructor.newInstance();
            fill(object, (JSONObject) json);
            return object;
        }
        // Every other value must be a JSON array, or this cast throws.
        JSONArray array = (JSONArray) json;
        if (type == PointF.class) {
            // [x, y], for example [0.5, 1] becomes the point (0.5, 1.0).
            return new PointF((float) array.getDouble(0), (float) array.getDouble(1));
        }
        if (type == Point.class) {
            return new Point(array.getInt(0), array.getInt(1));
        }
        if (type == Rect.class) {
            return new Rect(array.getInt(0), array.getInt(1), array.getInt(2), array.getInt(3));
        }
        if (type.isArray()) {
            Class<?> component = type.getComponentType();
            Object values = Array.newInstance(component, array.length());
            for (int i = 0; i < array.length(); i++) {
                // Each element is converted with the component type, so a nested array or an
                // object inside the array is handled the same way.
                Array.set(values, i, value(component, component, array.get(i)));
            }
            return values;
        }
        // A list's element class is taken from the field's generic type, so List<FrameSet> gives
        // FrameSet. A raw list or a nested generic element fails this cast.
        Class<?> element = (Class<?>) ((ParameterizedType) generic).getActualTypeArguments()[0];
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(value(element, element, array.get(i)));
        }
        return list;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumConstant(Class<?> type, String name) {
        // The raw Class lets one helper serve every enum type.
        return Enum.valueOf((Class) type, name);
    }
}
