// Part of the stand-in for the Firebase Realtime Database client (its object mapping).
// Here it turns app values into the plain data the in-memory tree stores, and back.
// It is not the real Firebase client.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

final class ValueMapping {

    private ValueMapping() {
    }

    // ---- app value -> stored data -------------------------------------------------------

    /** A new plain tree for the value: null when it holds nothing, as empty nodes don't exist. */
    static Object toStored(Object value) {
        if (value instanceof Integer || value instanceof Long) {
            return ((Number) value).longValue();
        }
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Double) {
            return value;
        }
        Map<String, Object> properties = new HashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                properties.put((String) entry.getKey(), entry.getValue());
            }
        } else {
            readProperties(value, properties);
        }
        TreeMap<String, Object> result = new TreeMap<>();
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            Object child = toStored(entry.getValue());
            if (child != null) {
                result.put(entry.getKey(), child);
            }
        }
        return result.isEmpty() ? null : result;
    }

    /** The public fields and public getX() getters of an app object. */
    private static void readProperties(Object bean, Map<String, Object> properties) {
        try {
            for (Field field : bean.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    properties.put(field.getName(), field.get(bean));
                }
            }
            for (Method method : bean.getClass().getMethods()) {
                if (method.getName().startsWith("get") && method.getParameterCount() == 0
                        && !Modifier.isStatic(method.getModifiers()) && method.getDeclaringClass() != Object.class) {
                    properties.put(propertyName(method), method.invoke(bean));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** "getFrom" or "setFrom" -> "from". */
    private static String propertyName(Method method) {
        String name = method.getName();
        return Character.toLowerCase(name.charAt(3)) + name.substring(4);
    }

    // ---- stored data -> app value -------------------------------------------------------

    /** Leaves as they are, nodes as new HashMaps all the way down. */
    static Object toPlainCopy(Object data) {
        if (!(data instanceof Map)) {
            return data;
        }
        HashMap<String, Object> copy = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
            copy.put((String) entry.getKey(), toPlainCopy(entry.getValue()));
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    static <T> T toClass(Object data, Class<T> type) {
        return (T) convert(data, type);
    }

    /** Numbers become the type asked for; String and Boolean leaves are as stored. */
    private static Object convert(Object data, Class<?> type) {
        if (data == null) {
            return null;
        }
        if (type == Long.class || type == long.class) {
            return ((Number) data).longValue();
        }
        if (type == Integer.class || type == int.class) {
            return ((Number) data).intValue();
        }
        if (type == Double.class || type == double.class) {
            return ((Number) data).doubleValue();
        }
        if (!(data instanceof Map)) {
            return data;
        }
        return toObject((Map<?, ?>) data, type);
    }

    /** Made with the no-arg constructor; keys become public fields and setX() setters. */
    private static Object toObject(Map<?, ?> data, Class<?> type) {
        try {
            Object bean = type.getDeclaredConstructor().newInstance();
            for (Field field : type.getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && data.containsKey(field.getName())) {
                    field.set(bean, convert(data.get(field.getName()), field.getType()));
                }
            }
            for (Method method : type.getMethods()) {
                if (method.getName().startsWith("set") && method.getParameterCount() == 1
                        && data.containsKey(propertyName(method))) {
                    method.invoke(bean, convert(data.get(propertyName(method)), method.getParameterTypes()[0]));
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
