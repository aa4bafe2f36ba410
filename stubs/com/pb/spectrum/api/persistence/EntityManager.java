/*
 * Stand-in for the host platform's persistence API: an in-memory store of @NodeEntity objects.
 * Each entity is kept by type and by the value of its @Id field (for a @CompositeId, the values
 * of the id's @Property fields) as a copy of its @Id and @Property fields, converted through
 * their FieldConverter where one is named. Every read builds a new object from the stored copy.
 */
package com.pb.spectrum.api.persistence;

import com.pb.spectrum.api.persistence.query.Delete;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EntityManager {

    private static final Log log = LogFactory.getLog(EntityManager.class);

    private final Map<Class<?>, EntityType> entityTypes = new HashMap<>();
    private final Map<Class<?>, Map<Object, Map<String, Object>>> store = new HashMap<>();

    public synchronized void registerEntity(Class<?> entityClass) {
        if (!entityTypes.containsKey(entityClass)) {
            entityTypes.put(entityClass, new EntityType(entityClass));
            store.put(entityClass, new LinkedHashMap<>());
        }
    }

    /**
     * Stores the entity, replacing any stored under the same id, and returns the stored state as
     * a new object.
     */
    public synchronized <T> T persist(T entity) {
        EntityType type = getEntityType(entity.getClass());
        Object key = idKey(readField(type.idField, entity));
        Map<String, Object> record = type.toRecord(entity);
        store.get(entity.getClass()).put(key, record);
        @SuppressWarnings("unchecked")
        T stored = (T) type.fromRecord(record);
        return stored;
    }

    /**
     * The entity stored under the id, or null.
     */
    public synchronized <T> T find(Class<T> entityClass, Object id) {
        EntityType type = getEntityType(entityClass);
        Map<String, Object> record = store.get(entityClass).get(idKey(id));
        return record == null ? null : entityClass.cast(type.fromRecord(record));
    }

    public synchronized void remove(Class<?> entityClass, Object id) {
        getEntityType(entityClass);
        store.get(entityClass).remove(idKey(id));
    }

    public synchronized void remove(Delete<?> delete) {
        getEntityType(delete.getEntityType());
        Iterator<Map<String, Object>> records = store.get(delete.getEntityType()).values().iterator();
        while (records.hasNext()) {
            if (delete.matches(records.next())) {
                records.remove();
            }
        }
    }

    public StatementBuilder createStatementBuilder() {
        return new StatementBuilder();
    }

    public <T> Query<T> createQuery(Select<T> select) {
        return new Query<>(this, select);
    }

    synchronized <T> List<T> execute(Select<T> select) {
        Class<T> entityClass = select.getEntityType();
        EntityType type = getEntityType(entityClass);
        List<T> entities = new ArrayList<>();
        for (Map<String, Object> record : select.apply(store.get(entityClass).values())) {
            entities.add(entityClass.cast(type.fromRecord(record)));
        }
        return entities;
    }

    private EntityType getEntityType(Class<?> entityClass) {
        EntityType type = entityTypes.get(entityClass);
        if (type == null) {
            throw new IllegalArgumentException("Entity type not registered: " + entityClass.getName());
        }
        return type;
    }

    /**
     * The key an id addresses: the values of a composite id's @Property fields, or the id itself.
     */
    private static Object idKey(Object id) {
        if (id == null) {
            throw new IllegalArgumentException("Missing entity id");
        }
        if (!id.getClass().isAnnotationPresent(CompositeId.class)) {
            return id;
        }
        Map<String, Object> values = new TreeMap<>();
        for (Field field : annotatedFields(id.getClass(), Property.class)) {
            values.put(field.getName(), readField(field, id));
        }
        return values;
    }

    private static List<Field> annotatedFields(Class<?> type, Class<? extends java.lang.annotation.Annotation> annotation) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(annotation) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static Object readField(Field field, Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot read field " + field, e);
        }
    }

    /**
     * The stored fields of one entity class and their converters.
     */
    private static final class EntityType {
        private final Class<?> entityClass;
        private final Field idField;
        private final List<Field> fields = new ArrayList<>();
        private final Map<Field, FieldConverter<Object, Object>> converters = new HashMap<>();

        @SuppressWarnings("unchecked")
        EntityType(Class<?> entityClass) {
            if (!entityClass.isAnnotationPresent(NodeEntity.class)) {
                throw new IllegalArgumentException("Not a @NodeEntity: " + entityClass.getName());
            }
            this.entityClass = entityClass;
            List<Field> idFields = annotatedFields(entityClass, Id.class);
            if (idFields.size() != 1) {
                throw new IllegalArgumentException("Expected one @Id field in " + entityClass.getName() + ", found " + idFields.size());
            }
            idField = idFields.get(0);
            fields.add(idField);
            for (Field field : annotatedFields(entityClass, Property.class)) {
                fields.add(field);
                Class<? extends FieldConverter> converterClass = field.getAnnotation(Property.class).converter();
                if (converterClass != FieldConverter.class) {
                    try {
                        Constructor<? extends FieldConverter> constructor = converterClass.getDeclaredConstructor();
                        constructor.setAccessible(true);
                        converters.put(field, constructor.newInstance());
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalArgumentException("Cannot create converter " + converterClass.getName(), e);
                    }
                }
            }
        }

        Map<String, Object> toRecord(Object entity) {
            Map<String, Object> record = new HashMap<>();
            for (Field field : fields) {
                Object value = readField(field, entity);
                FieldConverter<Object, Object> converter = converters.get(field);
                if (converter != null && value != null) {
                    value = converter.marshal(value);
                }
                record.put(field.getName(), StoredValue.of(value));
            }
            return record;
        }

        Object fromRecord(Map<String, Object> record) {
            try {
                Constructor<?> constructor = entityClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                Object entity = constructor.newInstance();
                for (Field field : fields) {
                    Object value = StoredValue.read(record.get(field.getName()), entityClass.getClassLoader());
                    FieldConverter<Object, Object> converter = converters.get(field);
                    if (converter != null && value != null) {
                        try {
                            value = converter.unmarshal(value);
                        } catch (RuntimeException e) {
                            log.warn("Cannot convert stored field " + field.getName() + " of " + entityClass.getName() + ": " + e);
                            value = null;
                        }
                    }
                    field.set(entity, value);
                }
                return entity;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create entity " + entityClass.getName(), e);
            }
        }
    }

    /**
     * A stored copy of a field value: plain values as they are, other serializable values as their
     * serialized bytes, so later changes to the caller's objects do not reach the store.
     */
    private static final class StoredValue {
        private final byte[] bytes;

        private StoredValue(byte[] bytes) {
            this.bytes = bytes;
        }

        static Object of(Object value) {
            if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                    || value instanceof Character || value instanceof Enum || !(value instanceof Serializable)) {
                return value;
            }
            try (ByteArrayOutputStream out = new ByteArrayOutputStream(); ObjectOutputStream objects = new ObjectOutputStream(out)) {
                objects.writeObject(value);
                objects.flush();
                return new StoredValue(out.toByteArray());
            } catch (IOException e) {
                throw new IllegalArgumentException("Cannot store value of " + value.getClass().getName(), e);
            }
        }

        static Object read(Object stored, ClassLoader classLoader) {
            if (!(stored instanceof StoredValue)) {
                return stored;
            }
            try (ObjectInputStream objects = new LoaderObjectInputStream(new ByteArrayInputStream(((StoredValue) stored).bytes), classLoader)) {
                return objects.readObject();
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException("Cannot read stored value", e);
            }
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof StoredValue && java.util.Arrays.equals(bytes, ((StoredValue) o).bytes);
        }

        @Override
        public int hashCode() {
            return java.util.Arrays.hashCode(bytes);
        }
    }

    /**
     * Resolves classes through the entity's class loader first.
     */
    private static final class LoaderObjectInputStream extends ObjectInputStream {
        private final ClassLoader classLoader;

        LoaderObjectInputStream(InputStream in, ClassLoader classLoader) throws IOException {
            super(in);
            this.classLoader = classLoader;
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            try {
                return Class.forName(desc.getName(), false, classLoader);
            } catch (ClassNotFoundException e) {
                return super.resolveClass(desc);
            }
        }
    }
}
