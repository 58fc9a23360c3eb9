// Part of the stand-in for the Firebase Realtime Database client (its object mapping).
// Here it turns app values into the plain data the in-memory tree stores, and back.
// It is not the real Firebase client.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

final class ValueMapping {

    private static final int MAX_DEPTH = 500;

    private ValueMapping() {
    }

    // ---- app value -> stored data -------------------------------------------------------

    /** A new plain tree for the value: null when it holds nothing, as empty nodes don't exist. */
    static Object toStored(Object value) {
        return toStored(value, 0);
    }

    private static Object toStored(Object value, int depth) {
        if (depth > MAX_DEPTH) {
            throw new DatabaseException("Exceeded maximum depth of " + MAX_DEPTH
                    + ", which likely indicates there's an object cycle");
        }
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Map) {
            return mapToStored((Map<?, ?>) value, depth);
        }
        if (value instanceof Character || value instanceof Collection || value instanceof Class
                || value.getClass().isArray()) {
            throw new DatabaseException("Values of type " + value.getClass().getName()
                    + " can't be stored by this stand-in");
        }
        return beanToStored(value, depth);
    }

    private static Object mapToStored(Map<?, ?> map, int depth) {
        TreeMap<String, Object> result = new TreeMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (!(entry.getKey() instanceof String)) {
                throw new DatabaseException("Only Maps with String keys can be stored");
            }
            String key = (String) entry.getKey();
            if (key.isEmpty()) {
                throw new DatabaseException("Keys can't be empty");
            }
            Query.checkKey(key, "Invalid key: " + key);
            Object child = toStored(entry.getValue(), depth + 1);
            if (child != null) {
                result.put(key, child);
            }
        }
        return result.isEmpty() ? null : result;
    }

    private static Object beanToStored(Object bean, int depth) {
        Class<?> type = bean.getClass();
        Map<String, Object> properties = new LinkedHashMap<>();
        for (Field field : type.getFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                continue;
            }
            field.setAccessible(true);
            try {
                properties.put(field.getName(), field.get(bean));
            } catch (IllegalAccessException e) {
                throw new DatabaseException("Can't read field " + field.getName() + " of " + type.getName(), e);
            }
        }
        for (Method method : type.getMethods()) {
            String name = getterProperty(method);
            if (name == null) {
                continue;
            }
            method.setAccessible(true);
            try {
                properties.put(name, method.invoke(bean));
            } catch (IllegalAccessException e) {
                throw new DatabaseException("Can't call " + method.getName() + " of " + type.getName(), e);
            } catch (InvocationTargetException e) {
                throw new DatabaseException(method.getName() + " of " + type.getName() + " failed", e.getCause());
            }
        }
        TreeMap<String, Object> result = new TreeMap<>();
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            Object child = toStored(entry.getValue(), depth + 1);
            if (child != null) {
                result.put(entry.getKey(), child);
            }
        }
        return result.isEmpty() ? null : result;
    }

    /** The property a public getX()/isX() getter stands for, or null for any other method. */
    private static String getterProperty(Method method) {
        if (Modifier.isStatic(method.getModifiers()) || method.isBridge() || method.isSynthetic()
                || method.getParameterCount() != 0 || method.getDeclaringClass() == Object.class) {
            return null;
        }
        String name = method.getName();
        Class<?> returns = method.getReturnType();
        if (name.startsWith("get") && name.length() > 3 && returns != void.class) {
            return propertyName(name.substring(3));
        }
        if (name.startsWith("is") && name.length() > 2 && (returns == boolean.class || returns == Boolean.class)) {
            return propertyName(name.substring(2));
        }
        return null;
    }

    /** "From" -> "from", "URL" -> "url": the leading capitals are lowered. */
    private static String propertyName(String suffix) {
        char[] chars = suffix.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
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

    private static Object convert(Object data, Type type) {
        if (data == null) {
            return null;
        }
        if (type instanceof ParameterizedType) {
            ParameterizedType generic = (ParameterizedType) type;
            Class<?> raw = (Class<?>) generic.getRawType();
            if (Map.class.isAssignableFrom(raw)) {
                return convertMap(data, raw, generic.getActualTypeArguments()[1]);
            }
            throw new DatabaseException("Can't read values of type " + type + " in this stand-in");
        }
        if (!(type instanceof Class)) {
            throw new DatabaseException("Can't read values of type " + type + " in this stand-in");
        }
        Class<?> target = (Class<?>) type;
        if (target == Object.class) {
            return toPlainCopy(data);
        }
        if (target == String.class) {
            if (data instanceof String) {
                return data;
            }
            throw cannotConvert(data, target);
        }
        if (target == Boolean.class || target == boolean.class) {
            if (data instanceof Boolean) {
                return data;
            }
            throw cannotConvert(data, target);
        }
        if (target == Long.class || target == long.class) {
            return number(data, target, Long.MIN_VALUE, Long.MAX_VALUE).longValue();
        }
        if (target == Integer.class || target == int.class) {
            return number(data, target, Integer.MIN_VALUE, Integer.MAX_VALUE).intValue();
        }
        if (target == Double.class || target == double.class) {
            return number(data, target, -Double.MAX_VALUE, Double.MAX_VALUE).doubleValue();
        }
        if (target == Float.class || target == float.class) {
            return number(data, target, -Double.MAX_VALUE, Double.MAX_VALUE).floatValue();
        }
        if (Map.class.isAssignableFrom(target)) {
            return convertMap(data, target, Object.class);
        }
        if (target.isEnum()) {
            return convertEnum(data, target);
        }
        if (target.isPrimitive() || target.isArray() || target.isInterface()
                || Collection.class.isAssignableFrom(target) || Number.class.isAssignableFrom(target)) {
            throw new DatabaseException("Can't read values of type " + target.getName() + " in this stand-in");
        }
        return convertBean(data, target);
    }

    private static Number number(Object data, Class<?> target, double min, double max) {
        if (!(data instanceof Long || data instanceof Double)) {
            throw cannotConvert(data, target);
        }
        double value = ((Number) data).doubleValue();
        if (value < min || value > max) {
            throw new DatabaseException("Numeric value " + data + " out of range of " + target.getName());
        }
        return (Number) data;
    }

    private static Object convertMap(Object data, Class<?> target, Type valueType) {
        if (!(data instanceof Map)) {
            throw cannotConvert(data, target);
        }
        if (!target.isAssignableFrom(HashMap.class)) {
            throw new DatabaseException("Maps are read as HashMap, not " + target.getName());
        }
        HashMap<String, Object> result = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
            result.put((String) entry.getKey(), convert(entry.getValue(), valueType));
        }
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convertEnum(Object data, Class<?> target) {
        if (!(data instanceof String)) {
            throw cannotConvert(data, target);
        }
        try {
            return Enum.valueOf((Class<? extends Enum>) target, (String) data);
        } catch (IllegalArgumentException e) {
            throw new DatabaseException("No constant " + data + " in enum " + target.getName(), e);
        }
    }

    private static Object convertBean(Object data, Class<?> target) {
        if (!(data instanceof Map)) {
            throw cannotConvert(data, target);
        }
        Object bean = newInstance(target);
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
            String key = (String) entry.getKey();
            try {
                Method setter = findSetter(target, key);
                if (setter != null) {
                    setter.setAccessible(true);
                    setter.invoke(bean, convert(entry.getValue(), setter.getGenericParameterTypes()[0]));
                    continue;
                }
                Field field = findField(target, key);
                if (field != null) {
                    field.setAccessible(true);
                    field.set(bean, convert(entry.getValue(), field.getGenericType()));
                }
                // Keys the class has no property for are ignored.
            } catch (IllegalAccessException e) {
                throw new DatabaseException("Can't set " + key + " of " + target.getName(), e);
            } catch (InvocationTargetException e) {
                throw new DatabaseException("Setting " + key + " of " + target.getName() + " failed", e.getCause());
            }
        }
        return bean;
    }

    private static Object newInstance(Class<?> target) {
        if (target.isAnonymousClass() || target.isLocalClass()
                || (target.isMemberClass() && !Modifier.isStatic(target.getModifiers()))) {
            throw new DatabaseException("Class " + target.getName()
                    + " is an inner class: only top-level and static nested classes can be read");
        }
        if (Modifier.isAbstract(target.getModifiers())) {
            throw new DatabaseException("Class " + target.getName() + " is abstract and can't be made");
        }
        try {
            Constructor<?> constructor = target.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + target.getName() + " does not define a no-argument constructor");
        } catch (InstantiationException | IllegalAccessException e) {
            throw new DatabaseException("Can't make an instance of " + target.getName(), e);
        } catch (InvocationTargetException e) {
            throw new DatabaseException("The constructor of " + target.getName() + " failed", e.getCause());
        }
    }

    private static Method findSetter(Class<?> target, String key) {
        for (Method method : target.getMethods()) {
            String name = method.getName();
            if (name.startsWith("set") && name.length() > 3 && method.getParameterCount() == 1
                    && !Modifier.isStatic(method.getModifiers()) && !method.isBridge()
                    && propertyName(name.substring(3)).equals(key)) {
                return method;
            }
        }
        return null;
    }

    private static Field findField(Class<?> target, String key) {
        for (Field field : target.getFields()) {
            int modifiers = field.getModifiers();
            if (field.getName().equals(key) && !Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)
                    && !field.isSynthetic()) {
                return field;
            }
        }
        return null;
    }

    private static DatabaseException cannotConvert(Object data, Class<?> target) {
        return new DatabaseException("Failed to convert value of type " + data.getClass().getName()
                + " to " + target.getName());
    }
}
