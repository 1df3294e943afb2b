// Stand-in for Cloud Firestore's DocumentSnapshot (Firebase is not served): one document's fields
// as they were when it was read. toObject fills a bean through its setters or public fields.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DocumentSnapshot {

    final String path;
    final Map<String, Object> fields;

    DocumentSnapshot(String path, Map<String, Object> fields) {
        this.path = path;
        this.fields = fields;
    }

    public boolean exists() {
        return fields != null;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public Map<String, Object> getData() {
        return fields == null ? null : new HashMap<>(fields);
    }

    public Object get(String field) {
        return fields == null ? null : fields.get(field);
    }

    public String getString(String field) {
        return (String) get(field);
    }

    public Timestamp getTimestamp(String field) {
        return (Timestamp) get(field);
    }

    public <T> T toObject(Class<T> type) {
        if (fields == null) {
            return null;
        }
        try {
            T object = type.getConstructor().newInstance();
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                String name = field.getKey();
                // Only setters and public fields are matched by name. Firestore's mapper also uses
                // @PropertyName, which is ignored here.
                Method setter = setter(type, "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1));
                if (setter != null) {
                    setter.invoke(object, convert(field.getValue(), setter.getParameterTypes()[0]));
                } else {
                    try {
                        java.lang.reflect.Field publicField = type.getField(name);
                        publicField.set(object, convert(field.getValue(), publicField.getType()));
                    } catch (NoSuchFieldException unknown) {
                        // Firestore skips fields the class does not have.
                    }
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object to " + type.getName(), e);
        }
    }

    private static Method setter(Class<?> type, String name) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == 1) {
                return method;
            }
        }
        return null;
    }

    private static Object convert(Object value, Class<?> type) {
        if (value instanceof Timestamp && type == Date.class) {
            return ((Timestamp) value).toDate();
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == int.class || type == Integer.class) {
                // The value is narrowed silently: a Long of 3000000000 becomes a negative int.
                // Firestore throws when the value is out of the 32-bit range.
                return number.intValue();
            }
            if (type == long.class || type == Long.class) {
                return number.longValue();
            }
            if (type == double.class || type == Double.class) {
                return number.doubleValue();
            }
        }
        // A nested map is not turned into a bean here, and a list is not turned into an array.
        // Firestore converts both; here they throw.
        if (value == null || type.isInstance(value)) {
            return value;
        }
        throw new RuntimeException("Could not deserialize object. Failed to convert value of type "
                + value.getClass().getName() + " to " + type.getSimpleName());
    }
}
