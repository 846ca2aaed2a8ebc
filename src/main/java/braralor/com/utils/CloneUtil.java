/*
 * Makes copies of collections, maps and arrays whose elements are copied too. The typed overloads
 * funnel into the Collection and Map versions, which rebuild a matching container and copy each
 * element through a private per-element routine. That routine recurses back into them for nested
 * collections and maps. Strings are shared, Integer and Long reboxed, EasyCloneable objects
 * cloned, and anything else becomes null with a warning.
 */
package braralor.com.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class CloneUtil {
    private static final String TAG = CloneUtil.class.getSimpleName();

    public static class EasyCloneable<TYPE> implements Cloneable {

        @Override
        @SuppressWarnings("unchecked")
        public TYPE clone() {
            // Object.clone copies fields shallowly, so object fields still refer to the source's
            // objects; on failure the caller gets null.
            try {
                return (TYPE) super.clone();
            } catch (CloneNotSupportedException e) {
                Log.e("EasyCloneable", "Clone a object failed(Not supported): " + getClass().getName());
                return null;
            }
        }
    }

    public static <VALUE> LinkedList<VALUE> DeepClone(LinkedList<VALUE> t) {
        // These typed overloads only cast the Collection version's result, which is built from the
        // branch the input matched: a LinkedList in gives a LinkedList out, and an unsupported
        // List or Set gives null.
        return (LinkedList<VALUE>) DeepClone((Collection<VALUE>) t);
    }

    public static <VALUE> ArrayList<VALUE> DeepClone(ArrayList<VALUE> t) {
        return (ArrayList<VALUE>) DeepClone((Collection<VALUE>) t);
    }

    public static <VALUE> List<VALUE> DeepClone(List<VALUE> t) {
        return (List<VALUE>) DeepClone((Collection<VALUE>) t);
    }

    public static <VALUE> HashSet<VALUE> DeepClone(HashSet<VALUE> t) {
        return (HashSet<VALUE>) DeepClone((Collection<VALUE>) t);
    }
    public static <VALUE> TreeSet<VALUE> DeepClone(TreeSet<VALUE> t) {
        return (TreeSet<VALUE>) DeepClone((Collection<VALUE>) t);
    }
    public static <VALUE> Set<VALUE> DeepClone(Set<VALUE> t) {
        return (Set<VALUE>) DeepClone((Collection<VALUE>) t);
    }

    public static <TYPE> Collection<TYPE> DeepClone(Collection<TYPE> t) {
        Collection<TYPE> ret = null;
        // Subclasses fall into their parent's branch, so a LinkedHashSet is copied into a plain
        // HashSet; any other class logs and yields null.
        if (t instanceof LinkedList) {
            ret = new LinkedList<TYPE>();
        } else if (t instanceof ArrayList) {
            ret = new ArrayList<TYPE>();
        } else if (t instanceof TreeSet) {
            // The copy keeps the source set's comparator (null for natural ordering).
            ret = new TreeSet<TYPE>(((TreeSet<TYPE>) t).comparator());
        } else if (t instanceof HashSet) {
            ret = new HashSet<TYPE>();
        } else {
            Log.w(TAG, "Clone collection failed for class:" + t.getClass());
        }
        if (ret != null) {
            for (TYPE o : t) {
                // An element the per-element routine cannot copy is added as null, so the copy can
                // hold null where the source did not.
                ret.add(DeepClone(o));
            }
        }
        return ret;
    }

    @SuppressWarnings("unchecked")
    private static <TYPE> TYPE DeepClone(TYPE k) {
        TYPE newK = null;
        // Strings are immutable and shared as is; null matches no branch and comes back as null.
        if (k instanceof String) {
            newK = k;
        } else if (k instanceof Integer) {
            // Boxing anew gives an equal but distinct object.
            newK = (TYPE) new Integer(((Integer) k));
        } else if (k instanceof Long) {
            newK = (TYPE) new Long(((Long) k));
        } else if (k instanceof EasyCloneable) {
            newK = ((EasyCloneable<TYPE>) k).clone();
        } else if (k instanceof Collection) {
            newK = (TYPE) DeepClone((Collection<TYPE>) k);
        } else if (k instanceof Map) {
            newK = (TYPE) DeepClone((Map<TYPE, TYPE>) k);
        } else {
            Log.w(TAG, "Clone type failed for: { class:" + (k == null ? null : k.getClass()) + ", value:" + k);
        }
        return newK;
    }

    public static <KEY, VALUE> HashMap<KEY, VALUE> DeepClone(HashMap<KEY, VALUE> t) {
        return (HashMap<KEY, VALUE>) DeepClone((Map<KEY, VALUE>) t);
    }

    public static <KEY, VALUE> TreeMap<KEY, VALUE> DeepClone(TreeMap<KEY, VALUE> t) {
        return (TreeMap<KEY, VALUE>) DeepClone((Map<KEY, VALUE>) t);
    }

    public static <KEY, VALUE> Map<KEY, VALUE> DeepClone(Map<KEY, VALUE> t) {
        Map<KEY, VALUE> ret = null;
        // A LinkedHashMap falls into the HashMap branch; any other map class returns null without
        // a log line.
        if (t instanceof HashMap) {
            ret = new HashMap<KEY, VALUE>();
        } else if (t instanceof TreeMap) {
            ret = new TreeMap<KEY, VALUE>(((TreeMap<KEY, VALUE>) t).comparator());
        }

        if (ret != null) {
            for (KEY k : t.keySet()) {
                KEY newK = DeepClone(k);
                VALUE newV = DeepClone(t.get(k));
                // A pair is dropped when either side cannot be copied, so the copy can have fewer
                // entries; e.g. a Double value makes its entry vanish with a warning.
                if (newK != null && newV != null) {
                    ret.put(newK, newV);
                } else {
                    Log.w(TAG, "Clone Map's key-value pair failed: { key-class:" + k.getClass() + ", value-class:" + t.get(k).getClass());
                }
            }
        }
        return ret;
    }

    public static <TYPE> TYPE[] DeepClone(TYPE[] t) {
        // copy keeps the runtime component type of the source array
        TYPE[] ret = Arrays.copyOf(t, t.length);
        for (int idx = 0; idx < t.length; idx++) {
            // Each slot is replaced by its element's copy, so unsupported element types end up
            // null in the result.
            ret[idx] = DeepClone(t[idx]);
        }
        return ret;
    }

    public static int[] DeepClone(int[] t) {
        // Primitive values carry no references, so copying the array itself is a complete copy;
        // null in gives null out, as in each primitive overload below.
        return t != null ? Arrays.copyOf(t, t.length) : null;
    }

    public static short[] DeepClone(short[] t) {
        return t == null ? null : Arrays.copyOf(t, t.length);
    }

    public static byte[] DeepClone(byte[] t) {
        return t == null ? null : Arrays.copyOf(t, t.length);
    }

    public static long[] DeepClone(long[] t) {
        return t == null ? null : Arrays.copyOf(t, t.length);
    }

    public static double[] DeepClone(double[] t) {
        return t == null ? null : Arrays.copyOf(t, t.length);
    }

    public static float[] DeepClone(float[] t) {
        return t == null ? null : Arrays.copyOf(t, t.length);
    }
}
