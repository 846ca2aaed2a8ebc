/*
 * Converts objects to nested String-keyed HashMaps and back. On save, the generic save checks the
 * runtime type of each value. ISaveRestore objects write a nested map through their own saveClass.
 * Collections and maps are flattened into indexed keys that record each element's class name.
 * Strings and boxed numbers or booleans are stored as themselves, except that save(Long) stores a
 * string. On restore, the caller passes an existing target whose type picks the branch.
 * Collections and maps are cleared and refilled with elements rebuilt through Class.forName,
 * no-argument constructors and further restore calls. Failures in the generic restore methods are
 * logged, and the target comes back unchanged.
 */
package braralor.com.utils;

import android.util.Log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Trick Class to auto restore&save(INTERFACE ISaveRestore)
 * Only basic algorithm implemented.
 */

public class ISRUtil {
    private static final String TAG = ISRUtil.class.getSimpleName();

    /**
     * When true, restoring a collection whose saved size is above zero first empties the target,
     * so it ends up holding only the saved elements. A saved size of zero leaves the old contents
     * in place.
     */
    private static final boolean AUTO_CLEAR_COLLECTION_WHEN_RESTORE = true;
    /**
     * Same rule for maps. Clearing happens only after the size and key class have been read
     * successfully.
     */
    private static final boolean AUTO_CLEAR_MAP_WHEN_RESTORE = true;

    /**
     * Each element fills its own fresh HashMap through saveClass, so the result has one map per
     * element in list order. A null list or a null element throws NullPointerException.
     */
    public static List<Map<?, ?>> saveListObject(List<? extends ISaveRestore> objList) {
        List<Map<?, ?>> maps = new ArrayList<>();
        for (ISaveRestore item : objList) {
            Map<String, Object> itemMap = new HashMap<>();
            item.saveClass(itemMap);
            maps.add(itemMap);
        }
        return maps;
    }

    /**
     * Single-object form of saveListObject: the returned map holds exactly what obj.saveClass
     * wrote.
     */
    public static Map<String, Object> saveObject(ISaveRestore obj) {
        Map<String, Object> map = new HashMap<>();
        obj.saveClass(map);
        return map;
    }

    // holds a map and inherits the static helpers of ISRUtil
    public static class ISRor extends ISRUtil {
        Map<String, Object> map;
        public ISRor(Map<String, Object> map_) { map = map_; }
    }

    /**
     * Runtime retention keeps this marker visible to reflection while the program runs.
     */
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    //used by FIELD: ignore save&restore
    public @interface ISRUtilIgnore {}

    /**
     * Source retention drops this marker after compilation, so it only documents the code.
     */
    @Target(ElementType.CONSTRUCTOR)
    @Retention(RetentionPolicy.SOURCE)
    // marks the explicitly declared no args ctor
    public @interface ISRUtilCtor {}

    /**
     * Pairs with restore(Long), which accepts only a String and parses it. Unlike the other boxed
     * overloads, a null fromObj throws NullPointerException here.
     */
    public static final void save(Long fromObj, String key, Map<String, Object> map) {
        if (map == null || key == null) return;
        // longs are stored as strings
        map.put(key, fromObj.toString());
    }

    /**
     * The boxed overloads store the object as it is. A null fromObj becomes a null entry, which
     * the matching restore treats as a type mismatch, so it returns its orig.
     */
    public static final void save(Integer fromObj, String key, Map<String, Object> map) {
        if (map == null || key == null) return;
        map.put(key, fromObj);
    }

    public static final void save(Short fromObj, String key, Map<String, Object> map) {
        if (map == null || key == null) return;
        map.put(key, fromObj);
    }

    public static final void save(Byte fromObj, String key, Map<String, Object> map) {
        if (map == null || key == null) return;
        map.put(key, fromObj);
    }

    public static final void save(Boolean fromObj, String key, Map<String, Object> map) {
        if (map == null || key == null) return;
        map.put(key, fromObj);
    }

    public static final void save(Double fromObj, String key, Map<String, Object> map) {
        if (map == null || key == null) return;
        map.put(key, fromObj);
    }

    public static final void save(Float fromObj, String key, Map<String, Object> map) {
        if (map == null || key == null) return;
        map.put(key, fromObj);
    }

    /**
     * Elements go into a nested map under key plus an index suffix, each through the generic save.
     * For key "arr" with two elements, the nested map holds "arr_0" and "arr_1". A null element is
     * skipped with a warning and leaves a gap in the indices.
     */
    public static final <FromType> void save(FromType[] fromObj, String key, Map<String, Object> map) {
        if (fromObj == null || map == null || key == null) {
            Log.w(TAG, "Bad save " + key + ", from: " + fromObj + ", fromObj/key/map == null.");
            return;
        }
        Map<String, Object> value = new HashMap<>();
        int idx = 0;
        for (FromType obj : fromObj) {
            save(obj, key + "_" + idx, value);
            ++idx;
        }
        map.put(key, value);
    }

    /**
     * The order of tests matters. ISaveRestore is checked first because the trick-serializable
     * test also accepts it, and such objects need a nested map. A Long reaching this method, for
     * example as a collection element, is stored as the Long object itself, not as the string
     * written by save(Long).
     */
    public static final <FromType> void save(FromType fromObj, String key, Map<String, Object> map) {
        if (fromObj == null || map == null || key == null) {
            Log.w(TAG, "Bad save " + key + ", from: " + fromObj + ", fromObj/key/map == null.");
            return;
        }
        if (fromObj instanceof ISaveRestore) save((ISaveRestore)fromObj, key, map);
        else if (fromObj instanceof Collection) save((Collection)fromObj, key, map);
        else if (fromObj instanceof Map) save((Map)fromObj, key, map);
        else if (isTrickSeriable(fromObj)) map.put(key, fromObj);
        else if (isTrivialArray(fromObj)) {
            String toStr = TrivialArrayToString(fromObj);
            if (toStr != null) map.put(key, toStr);
            else Log.w(TAG, "Failed to save " + key + " TYPE[](" +
                ((fromObj == null)?"null":fromObj.getClass().getName())+ ") << "+
                fromObj + "! It is not a saveable..."
            );
        } else Log.w(TAG, "Failed to save " + key + " << " + fromObj + "! It is not a saveable...");
    }

    /**
     * The layout under key is whatever the object's own saveClass writes.
     */
    private static final void save(ISaveRestore fromObj, String key, Map<String, Object> map) {
        Map<String, Object> fromObjMap = new HashMap<>();
        fromObj.saveClass(fromObjMap);
        map.put(key, fromObjMap);
    }

    /**
     * Fixed key names of the flattened map layout. Per-entry keys add "_" and the index, for
     * example "key_0", "valueClassName_0", "value_0".
     */
    private static final String mapSizeStr = "mapSize";
    private static final String mapKeyClassStr = "keyClassName";
    private static final String mapValueClassStr = "valueClassName";
    private static final String mapKeyStr = "key";
    private static final String mapValueStr = "value";

    /**
     * Key names of the flattened collection layout, indexed per element in the same way as the map
     * keys.
     */
    private static final String collSizeStr = "collectionSize";
    private static final String collElemClassStr = "elemClassName";
    private static final String collElemStr = "elem";

    /**
     * An empty collection writes nothing, so key stays absent and restore leaves the target as it
     * is. Example: ["a", 7] under "list" gives {collectionSize: 2, elemClassName_0:
     * "java.lang.String", elem_0: "a", elemClassName_1: "java.lang.Integer", elem_1: 7}. The class
     * is recorded per element because restore rebuilds each element through Class.forName.
     */
    private static final void save(Collection<?> fromObj, String key, Map<String, Object> map) {
        if (fromObj.isEmpty()) return;
        Map<String, Object> fromObjMap = new HashMap<>();
        // The nested map is attached before it is filled. It is the same object, so the later
        // writes appear under key.
        map.put(key, fromObjMap);

        // The int boxes to Integer, so save(Integer) stores it, and restore(Integer) reads it
        // back.
        save(fromObj.size(), collSizeStr, fromObjMap);

        int idx = 0;
        String elemClassStrIdx;
        String elemStrIdx;
        for (Object item : fromObj) {
            elemClassStrIdx = collElemClassStr + "_" + idx;
            elemStrIdx = collElemStr + "_" + idx;

            // The class name is a String, so the generic save stores the string itself.
            save(item.getClass().getName(), elemClassStrIdx, fromObjMap);
            save(item, elemStrIdx, fromObjMap);

            ++idx;
        }
    }

    /**
     * The key class name is written once, taken from the first key, so all keys are expected to
     * share that class; value class names are written per entry. If the first key is not
     * trick-serializable, the empty nested map is already attached and nothing more is written.
     * Restore then finds no mapSize and leaves its target unchanged.
     */
    private static final void save(Map<?, ?> fromObj, String key, Map<String, Object> map) {
        if (fromObj.isEmpty()) return;
        Map<String, Object> fromObjMap = new HashMap<>();
        map.put(key, fromObjMap);

        // we have to store first key class name in case of Object.class serializable
        for (Object mapKey : fromObj.keySet()) {
            if (!isTrickSeriable(mapKey)) return; // DO NOT Save any elements.
            save(mapKey.getClass().getName(), mapKeyClassStr, fromObjMap);
            break;
        }

        save(fromObj.size(), mapSizeStr, fromObjMap);

        String keyStrIdx;
        String valueStrIdx;
        String valueClassStrIdx;
        int idx = 0;
        for (Object mapKey : fromObj.keySet()) {
            keyStrIdx = mapKeyStr + "_" + idx;
            valueStrIdx = mapValueStr + "_" + idx;
            valueClassStrIdx = mapValueClassStr + "_" + idx;

            // need not to store key class name
            save(mapKey, keyStrIdx, fromObjMap);

            // The value's own class name is recorded per entry, so values of different types each
            // restore to their own class.
            Object value = fromObj.get(mapKey);
            save(value.getClass().getName(), valueClassStrIdx, fromObjMap);
            save(value, valueStrIdx, fromObjMap);

            ++idx;
        }
    }

    /**
     * Each boxed restore returns the stored value only when it has exactly the same boxed type;
     * otherwise it returns orig. So an Integer stored where a Double is expected yields orig.
     */
    public static final double restore(final Double orig, String key, Map<String, Object> map) {
        return (map != null && map.containsKey(key)) ?
            (Double)((map.get(key) instanceof Double) ? map.get(key) : orig) : orig;
    }

    public static final float restore(final Float orig, String key, Map<String, Object> map) {
        return (map != null && map.containsKey(key)) ?
            (Float)((map.get(key) instanceof Float) ? map.get(key) : orig) : orig;
    }

    /**
     * Reads only the String form written by save(Long). A stored Long object gives orig, and an
     * unparsable string throws NumberFormatException, which is not caught here.
     */
    public static final long restore(final Long orig, String key, Map<String, Object> map) {
        return (map != null && map.containsKey(key) && map.get(key) instanceof String) ?
            Long.parseLong((String)map.get(key)) : orig;
    }

    public static final int restore(final Integer orig, String key, Map<String, Object> map) {
        return (map != null && map.containsKey(key)) ?
            (Integer)((map.get(key) instanceof Integer) ? map.get(key) : orig) : orig;
    }

    public static final short restore(final Short orig, String key, Map<String, Object> map) {
        return (map != null && map.containsKey(key)) ?
            (Short)((map.get(key) instanceof Short) ? map.get(key) : orig) : orig;
    }

    public static final byte restore(final Byte orig, String key, Map<String, Object> map) {
        return (map != null && map.containsKey(key)) ?
            (Byte)((map.get(key) instanceof Byte) ? map.get(key) : orig) : orig;
    }

    public static final boolean restore(final Boolean orig, String key, Map<String, Object> map) {
        if (map != null && map.containsKey(key)) {
            return (Boolean)((map.get(key) instanceof Boolean) ? map.get(key) : orig);
        } else return orig;
    }

    /**
     * The array must already hold target objects. Each slot is restored from key_i in the nested
     * map written by save(FromType[]) through the generic restore. Its result is not written back
     * into the slot, so only elements updated in place (ISaveRestore, collections, maps) change.
     */
    public static final <ToType> ToType[] restore(final ToType[] orig, String key, Map<String, Object> map) {
        try {
            if (orig == null || map == null || !map.containsKey(key)) {
                Log.w(TAG, "Bad restore " + key + " >> " + orig + ", toObj/key/map == null, or key not contained.");
                return orig;
            }
            // params check done

            Map<String, Object> value = (Map<String, Object>) map.get(key);

            int i = 0;
            for (ToType obj : orig) {
                restore(obj, key+"_"+i, value);
                ++i;
            }
        } catch (Throwable t) {
            Log.w(TAG, "Bad restore " + key + " >> " + orig + "with exception: " + t);
            t.printStackTrace();
        }
        return orig;
    }


    private static final String ToValidClassName(String name) {
        return name;
    }

    /**
     * The target must be non-null because its runtime type picks the branch. Callers must use the
     * return value: trick-serializable targets such as Integer or String are replaced by the
     * stored object, while objects, collections and maps are handed their nested map and returned.
     * Any exception is logged, and the target comes back unchanged.
     */
    public static final <ToType> ToType restore(ToType toObj, String key, Map<String, Object> map) {
        try {
            if (toObj == null || map == null || !map.containsKey(key)) {
                Log.w(TAG, "Bad restore " + key + " >> " + toObj + ", toObj/key/map == null, or key not contained.");
                return toObj;
            }
            // params check done

            Object value = map.get(key);
            // The nested-map branches are tested ahead of the trick-serializable one, which also
            // matches ISaveRestore. The direct-replacement branch needs the stored value to be an
            // instance of the target's class, so a stored Integer never replaces a Long target.
            if (toObj instanceof ISaveRestore && value instanceof  Map) {
                resotre((ISaveRestore)toObj, key, map);
                return toObj;
            } else if (toObj instanceof Collection && value instanceof Map) {
                restore((Collection<Object>)toObj, key, map);
                return toObj;
            } else if (toObj instanceof Map && value instanceof Map) {
                restore((Map<Object, Object>)toObj, key, map);
                return toObj;
            }
            else if (toObj.getClass().isInstance(value) && isTrickSeriable(toObj)) {
                // trick-serializable values are taken as they are
                toObj = (ToType)value;
                return toObj;
            }
            else if (isTrivialArray(toObj) && (map.get(key) instanceof String)) {
                String toStr = (String)map.get(key);
                ToType ret = (ToType) StringToTrivialArray(toObj, toStr);
                if (ret != null) return ret;
                else Log.w(TAG, "skipped a restore " + key + " TYPE[](" + toObj.getClass().getName() + ") >> " + toObj + "! It is not a restoreable...");
            }
            else Log.w(TAG, "skipped a restore " + key + " >> " + toObj + "! It is not a restoreable...");
        } catch (Throwable t) {
            Log.w(TAG, "Bad restore " + key + " >> " + toObj + "with exception: " + t);
            t.printStackTrace();
        }
        return toObj;
    }

    /**
     * Returns restoreClass's result, but the generic restore ignores it and returns toObj.
     */
    private static final ISaveRestore resotre(ISaveRestore toObj, String key, Map<String, Object> map) {
        return (ISaveRestore)(toObj.restoreClass((Map<String, Object>)map.get(key)));
    }

    /**
     * Reads the layout from save(Collection): the size, then for each index a class name and an
     * element. Example: for elemClassName_1 "java.lang.Integer" and elem_1 7, newInsFromMap
     * returns 7 as is and it is added. A missing or unloadable class, or a failed instance, skips
     * only that element, so the target can end up shorter than the saved size.
     */
    private static final Collection<Object> restore(Collection<Object> toObj, String key, Map<String, Object> map) {
        try {
            Map<String, Object> listMap = (Map<String, Object>) map.get(key);

            Object recValue;

            String classStr, elemStr;

            int listSize = 0;

            if (!listMap.containsKey(collSizeStr)) {
                return toObj;
            }
            // listSize boxes to Integer, so restore(Integer) reads it. A stored value of another
            // type keeps 0, and nothing is restored.
            listSize = restore(listSize, collSizeStr, listMap);

            if (AUTO_CLEAR_COLLECTION_WHEN_RESTORE && listSize > 0) toObj.clear();

            for (int idx = 0; idx < listSize; ++idx) {
                classStr = collElemClassStr + "_" + idx;
                elemStr = collElemStr + "_" + idx;

                String className = new String();
                if (listMap.containsKey(classStr)) {
                    // A String target takes the generic restore's direct-replacement branch, which
                    // returns the stored class-name string.
                    className = ToValidClassName(restore(className, classStr, listMap));
                }

                try {
                    Class<?> itemClass = Class.forName(className);
                    if (listMap.containsKey(elemStr)) {
                        // An element whose class loads but whose elem key is absent is skipped
                        // without a message.
                        recValue = newInsFromMap(itemClass, elemStr, listMap);
                        toObj.add(recValue);
                    }
                } catch (ClassNotFoundException | InstantiationException | IllegalAccessException cnfe) {
                    Log.w(TAG, "Failed restore Collection, element class not found: " +
                        classStr + "(" + elemStr + "/" + className + ") in " + key);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "Bad restore " + key + " >> " + toObj + "with exception: " + t);
            t.printStackTrace();
        }
        return toObj;
    }

    /**
     * Reads the layout from save(Map). mapSize and keyClassName must both be present and the key
     * class must load; otherwise the target is returned untouched, before any clearing.
     */
    private static final Map<Object, Object> restore(Map<Object, Object> toObj, String key, Map<String, Object> map) {
        try {
            Map<String, Object> mapMap = (Map<String, Object>) map.get(key);

            Object mapKey;
            Object recValue;

            String keyStr, valueStr, valueClassStr;

            if (!mapMap.containsKey(mapSizeStr)) {
                return toObj;
            }

            int mapSize = 0;
            mapSize = restore(mapSize, mapSizeStr, mapMap);

            if (!mapMap.containsKey(mapKeyClassStr)) {
                return toObj;
            }
            String keyClassName = ToValidClassName((String)mapMap.get(mapKeyClassStr));
            Class<?> keyClass = null;
            try {
                keyClass = Class.forName(keyClassName);
            } catch (ClassNotFoundException cnfe) {
                Log.w(TAG, "Failed restore Map key, keyClass not found: " + keyClassName + " in " + key);
                return toObj;
            }

            // all keys share one class, so its default ctor is checked only once
            boolean existDefKeyCtor = isDefCtorExist(keyClass);

            if (AUTO_CLEAR_MAP_WHEN_RESTORE && mapSize > 0) toObj.clear();

            for (int idx = 0; idx < mapSize; ++idx) {
                keyStr = mapKeyStr + "_" + idx;
                valueStr = mapValueStr + "_" + idx;
                valueClassStr = mapValueClassStr + "_" + idx;

                String valueClassName = new String();
                if (mapMap.containsKey(valueClassStr)) {
                    valueClassName = ToValidClassName(restore(valueClassName, valueClassStr, mapMap));
                }

                try {
                    Class<?> valueClass = Class.forName(valueClassName);

                    if (mapMap.containsKey(keyStr) && mapMap.containsKey(valueStr)) {
                        mapKey = newInsFromMap(keyClass, existDefKeyCtor, keyStr, mapMap);
                        recValue = newInsFromMap(valueClass, valueStr, mapMap);

                        // Entries whose key or value could not be rebuilt are dropped here without
                        // a message of their own; newInsFromMap has already logged them.
                        if (mapKey == null || recValue == null) continue;

                        toObj.put(mapKey, recValue);
                    }
                } catch (ClassNotFoundException | InstantiationException | IllegalAccessException cnfe) {
                    Log.w(TAG, "Failed restore Map value, valueClass not found: " +
                        valueClassStr + "(" + keyClassName + ")" + " << " + valueStr + "(" + valueClassName + ")" + " in " + key);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "Bad restore " + key + " >> " + toObj + "with exception: " + t);
            t.printStackTrace();
        }
        return toObj;
    }

    /**
     * getConstructor finds only a public no-argument constructor, so a class whose no-argument
     * constructor is not public counts as having none.
     */
    private static final boolean isDefCtorExist(Class<?> cls) {
        boolean existDefKeyCtor = true;
        try {
            cls.getConstructor();
        } catch (NoSuchMethodException nsme) {
            existDefKeyCtor = false;
        }
        if (!existDefKeyCtor) {
            // only a warning: values of such classes are not restored
            Log.w(TAG, "Failed to get Ctor() of class: " + cls.toString());
        }
        return existDefKeyCtor;
    }

    /**
     * This form checks the constructor on every call. The map restore checks the key class once
     * and calls the four-argument form directly.
     */
    private static final Object newInsFromMap(Class<?> cls, String key, final Map<String, Object> map) throws InstantiationException, IllegalAccessException {
        return newInsFromMap(cls, isDefCtorExist(cls), key, map);
    }

    /**
     * A trick-serializable stored object that is already of class cls is returned as it is. Any
     * other entry, normally a nested map (also the saved layout of a map), is restored into a
     * fresh instance made through the no-arg constructor.
     */
    private static final Object newInsFromMap(Class<?> cls, boolean existDefCtor, final String key, final Map<String, Object> map) throws InstantiationException, IllegalAccessException {
        // Example: for cls Integer and a stored 5, the object 5 is returned. For cls ArrayList and
        // a stored nested map, a new ArrayList is created and filled through the generic restore's
        // collection branch.
        Object ret = map.get(key);

        if (!(cls.isInstance(ret) && isTrickSeriable(ret))) {
            // otherwise restore it into a new instance
            Object ins = cls.newInstance();
            ret = existDefCtor ? restore(ins, key, map) : null;
        }

        if (ret == null) Log.w(TAG, "Failed to instance value(" + cls + "): " + ret + " from: " + key + " in map");

        return ret;
    }

    /**
     * These types are stored as the object itself.
     */
    private static final boolean isTrickSeriable(Object obj) {
        // Used on save to store the object itself, and on restore to decide whether a stored
        // object can be returned directly. ISaveRestore is included too, so callers test it first
        // wherever it needs a nested map.
        return  obj instanceof String ||
                obj instanceof ISaveRestore ||
                obj instanceof Integer ||
                obj instanceof Boolean ||
                obj instanceof Long ||
                obj instanceof Byte ||
                obj instanceof Short ||
                obj instanceof Double ||
                obj instanceof Float;
    }

    private static final boolean isSerializable(Object obj) {
        return  obj instanceof String ||
                obj instanceof ISaveRestore ||
                obj instanceof Map ||
                obj instanceof Collection ||
                obj instanceof Integer ||
                obj instanceof Boolean ||
                obj instanceof Long ||
                obj instanceof Byte ||
                obj instanceof Short;
    }

    private static final <TYPE> boolean isTrivialArray(TYPE fromObj) { return false; }

    /**
     * Example: int[]{1, 2} gives "[1, 2]". Arrays of other component types, including float and
     * double, give null.
     */
    private static final <TYPE> String TrivialArrayToString(TYPE fromObj) {
        String toStr = null;
        if (fromObj instanceof boolean[]) toStr = Arrays.toString((boolean[])fromObj);
        else if (fromObj instanceof byte[]) toStr = Arrays.toString((byte[])fromObj);
        else if (fromObj instanceof short[]) toStr = Arrays.toString((short[])fromObj);
        else if (fromObj instanceof int[]) toStr = Arrays.toString((int[])fromObj);
        else if (fromObj instanceof long[]) toStr = Arrays.toString((long[])fromObj);
        Log.v(TAG, "T[] toString: " + toStr);
        return toStr;
    }

    private static final <TYPE> String StringToTrivialArray(TYPE toObj, String toStr) {
        if (toObj instanceof boolean[]) {}
        else if (toObj instanceof byte[]) return Arrays.toString((byte[])toObj);
        else if (toObj instanceof short[]) return Arrays.toString((short[])toObj);
        else if (toObj instanceof int[]) return Arrays.toString((int[])toObj);
        else if (toObj instanceof long[]) return Arrays.toString((long[])toObj);

        return null;
    }
}
