/*
 * Stand-in for the host framework's class taiji.snappy.webcore.DictionaryPool: the process-wide cache of
 * dictionaries.
 */
package taiji.snappy.webcore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import taiji.snappy.web.dictionary.Dictionary;
import taiji.snappy.web.dictionary.LabelValueBean;

public class DictionaryPool {

    private static final Map<String, Dictionary> POOL = new ConcurrentHashMap<String, Dictionary>();

    public static Dictionary getDictionary(String name) {
        return POOL.get(name);
    }

    public static void putDictionary(String name, Dictionary dictionary) {
        POOL.put(name, dictionary);
    }

    /** A copy that can be changed without touching the pooled dictionary; null when absent. */
    public static Dictionary cloneDictionary(String name) {
        Dictionary dictionary = POOL.get(name);
        return dictionary == null ? null : new Dictionary(dictionary);
    }

    /** The label of the entry, or null. */
    public static String getName(String name, String value) {
        Dictionary dictionary = POOL.get(name);
        LabelValueBean bean = dictionary == null || value == null ? null : dictionary.get(value);
        return bean == null ? null : bean.getLabel();
    }
}
