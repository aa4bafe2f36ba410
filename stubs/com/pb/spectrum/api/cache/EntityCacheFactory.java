/*
 * Stand-in for the host platform's cache service: in-memory caches of this process, one per
 * name. A cache keeps a serialized copy of each value, as a shared cache would, so a value read
 * and changed is not changed in the cache until it is put back.
 */
package com.pb.spectrum.api.cache;

import com.pb.spectrum.api.persistence.Id;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class EntityCacheFactory {

    private final Map<String, LocalEntityCache<?, ?>> caches = new HashMap<>();

    /**
     * The cache of that name, made on first use; its values are keyed by their @Id field.
     */
    @SuppressWarnings("unchecked")
    public synchronized <K extends Serializable, V extends Serializable> EntityCache<K, V> getCache(String name, Class<V> entityType) {
        LocalEntityCache<?, ?> cache = caches.get(name);
        if (cache == null) {
            cache = new LocalEntityCache<K, V>(entityType);
            caches.put(name, cache);
        } else if (cache.entityType != entityType) {
            throw new IllegalArgumentException("Cache " + name + " holds " + cache.entityType.getName() + ", not " + entityType.getName());
        }
        return (EntityCache<K, V>) cache;
    }

    private static final class LocalEntityCache<K extends Serializable, V extends Serializable> implements EntityCache<K, V> {
        private final Class<V> entityType;
        private final Field idField;
        private final Map<K, byte[]> values = new ConcurrentHashMap<>();
        private final Map<K, ReentrantLock> locks = new ConcurrentHashMap<>();

        LocalEntityCache(Class<V> entityType) {
            this.entityType = entityType;
            this.idField = findIdField(entityType);
        }

        @Override
        public void put(V value) {
            K key = keyOf(value);
            ReentrantLock lock = lockOf(key);
            lock.lock();
            try {
                values.put(key, serialize(value));
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void putAndUnlock(V value) {
            K key = keyOf(value);
            ReentrantLock lock = lockOf(key);
            if (!lock.isHeldByCurrentThread()) {
                throw new IllegalMonitorStateException("Key not locked by this thread: " + key);
            }
            values.put(key, serialize(value));
            lock.unlock();
        }

        @Override
        public void unlock(K key) {
            lockOf(key).unlock();
        }

        @Override
        public V get(K key) {
            byte[] bytes = values.get(key);
            return bytes == null ? null : deserialize(bytes);
        }

        @Override
        public V lockAndGet(K key) {
            lockOf(key).lock();
            return get(key);
        }

        private ReentrantLock lockOf(K key) {
            return locks.computeIfAbsent(key, k -> new ReentrantLock());
        }

        @SuppressWarnings("unchecked")
        private K keyOf(V value) {
            try {
                K key = (K) idField.get(value);
                if (key == null) {
                    throw new IllegalArgumentException("Missing @Id value in " + value);
                }
                return key;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Cannot read " + idField, e);
            }
        }

        private static Field findIdField(Class<?> type) {
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.isAnnotationPresent(Id.class)) {
                        field.setAccessible(true);
                        return field;
                    }
                }
            }
            throw new IllegalArgumentException("No @Id field in " + type.getName());
        }

        private static byte[] serialize(Serializable value) {
            try (ByteArrayOutputStream out = new ByteArrayOutputStream(); ObjectOutputStream objects = new ObjectOutputStream(out)) {
                objects.writeObject(value);
                objects.flush();
                return out.toByteArray();
            } catch (IOException e) {
                throw new IllegalArgumentException("Cannot cache value of " + value.getClass().getName(), e);
            }
        }

        private V deserialize(byte[] bytes) {
            try (ObjectInputStream objects = new LoaderObjectInputStream(new ByteArrayInputStream(bytes), entityType.getClassLoader())) {
                return entityType.cast(objects.readObject());
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException("Cannot read cached value", e);
            }
        }
    }

    /**
     * Resolves classes through the cached type's class loader first.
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
