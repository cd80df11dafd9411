/*
 * Shared store that chained tasks use to pass values, keyed by a class, a string, or both. A key
 * stored by string alone carries the ANY class and matches a lookup with any class and the same
 * string. A key stored by class alone carries the empty string. put replaces the value for a
 * matching key, append gathers values into a list, getUnique reads one value and getList reads
 * all. Both readers treat a stored List as a set of appended values.
 */
package net.jalreto.asynchrmi;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Use this for communicating between cooperating tasks when running a chain. It is just a map from
 * Key(s) to some value(s).
 */
public class ChainResult {

    public class NonUniqueResultException extends RuntimeException {
        private NonUniqueResultException(Key key) {
            super("class = " + key.classKey.getCanonicalName() + ", string = " + key.stringKey);
        }
    }

    protected static class Key {
        private class ANY {}

        private final String stringKey;
        private final Class<?> classKey;

        protected Key(Class classKey, String stringKey) {
            this.classKey = classKey;
            this.stringKey = stringKey;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Key))
                return false;

            Key otherKey = (Key)other;
            // Example: put("id", v) stores (ANY, "id"), so getUnique(Long.class, "id") finds it,
            // while getUnique(Long.class) looks for (Long, "") and does not.
            return (otherKey.classKey.equals(classKey) ||
                    otherKey.classKey == ANY.class ||
                    classKey == ANY.class) &&
                    otherKey.stringKey.equals(stringKey);
        }

        @Override
        public int hashCode() {
            // Constant so that keys equal only through the ANY wildcard land in the same bucket; a
            // hash built from the class would split them and lookups would miss. Every entry
            // therefore shares one bucket.
            return 1;
        }


    }

    private Map<Key, Object> entries = new ConcurrentHashMap<Key, Object>();

    public void put(String stringKey, Object value) {
        entries.put(new Key(Key.ANY.class, stringKey), value);
    }

    public <T> void put(Class<T> classKey, T value) {
        entries.put(new Key(classKey, ""), value);
    }




    public void append(String stringKey, Object value) {
        _append(new Key(Key.ANY.class, stringKey), value);
    }

    public <T> void append(Class<T> classKey, T value) {
        _append(new Key(classKey, ""), value);
    }

    public <T> void append(Class<T> classKey, String stringKey, T value) {
        _append(new Key(classKey, stringKey), value);
    }

    /**
     * A plain value already stored by put is moved into a new list ahead of the appended one, so
     * put then append keeps both. Synchronized so that tasks of one stage appending side by side
     * lose no value.
     */
    private synchronized <T> void _append(Key key, T value) {
        List<T> list;
        // The lookup uses the wildcard equality, so appending under (Foo, "x") extends a list
        // already stored by append("x", ...).
        Object existing = entries.get(key);
        if (existing == null) {
            list = new LinkedList<T>();
            entries.put(key, list);
        } else if (!(existing instanceof List)) {
            list = new LinkedList<T>();
            list.add((T)existing);
            entries.put(key, list);
        } else
            list = (List<T>)existing;
        list.add(value);
    }






    public <T> T getUnique(String stringKey) throws NonUniqueResultException {
        return _getUnique(new Key(Key.ANY.class, stringKey));
    }

    public <T> T getUnique(Class<T> classKey) throws NonUniqueResultException {
        return _getUnique(new Key(classKey, ""));
    }

    public <T> T getUnique(Class<T> classKey, String stringKey) throws NonUniqueResultException {
        return _getUnique(new Key(classKey, stringKey));
    }

    /**
     * Example: two appends under one key leave a two-element list, so this throws. An empty list
     * or no entry both give null, and a plain put value is returned as is.
     */
    private <T> T _getUnique(Key key) throws NonUniqueResultException {
        Object found = entries.get(key);
        if (found != null) {
            if (found instanceof List) {
                List<T> list = (List<T>) found;
                if (list.size() == 1)
                    return list.get(0);
                else if (list.size() == 0)
                    return null;
                else
                    throw new NonUniqueResultException(key);
            } else
                return (T) found;
        }
        return null;
    }




    public <T> List<T> getList(Class<T> classKey) {
        return _getList(new Key(classKey, ""));
    }

    public <T> List<T> getList(Class<T> classKey, String stringKey) {
        return _getList(new Key(classKey, stringKey));
    }

    private <T> List<T> _getList(Key key) {
        Object found = entries.get(key);
        // A stored list is returned itself, so changes to it change the map's contents; a plain
        // value or no entry yields a new list of one or zero elements.
        if (found instanceof List)
            return (List<T>) found;
        else {
            List<T> list = new LinkedList<T>();
            if (found != null)
                list.add((T)found);
            return list;
        }
    }

}
