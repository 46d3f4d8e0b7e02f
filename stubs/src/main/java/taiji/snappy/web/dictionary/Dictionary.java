/*
 * Stand-in for the host framework's class taiji.snappy.web.dictionary.Dictionary: entries in insertion
 * order, keyed by value, each with an optional child dictionary.
 */
package taiji.snappy.web.dictionary;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class Dictionary {

    private final Map<String, LabelValueBean> entries = new LinkedHashMap<String, LabelValueBean>();

    public Dictionary() {
    }

    /** A deep copy. */
    public Dictionary(Dictionary source) {
        for (LabelValueBean bean : source.entries.values()) {
            Dictionary childs = bean.getChilds() == null ? null : new Dictionary(bean.getChilds());
            add(bean.getValue(), bean.getLabel(), bean.getProperties(), childs, bean.getFlag());
        }
    }

    public void add(String value, String label) {
        add(value, label, null, null, 1);
    }

    public void add(String value, String label, int flag) {
        add(value, label, null, null, flag);
    }

    public void add(String value, String label, Properties properties) {
        add(value, label, properties, null, 1);
    }

    public void add(String value, String label, Properties properties, int flag) {
        add(value, label, properties, null, flag);
    }

    public void add(String value, String label, Dictionary childs) {
        add(value, label, null, childs, 1);
    }

    public void add(String value, String label, Dictionary childs, int flag) {
        add(value, label, null, childs, flag);
    }

    private void add(String value, String label, Properties properties, Dictionary childs, int flag) {
        entries.put(value, new LabelValueBean(value, label, properties, childs, flag));
    }

    public LabelValueBean get(String value) {
        return entries.get(value);
    }

    /** Searches this dictionary and its child dictionaries at any depth. */
    public LabelValueBean getFromAll(String value) {
        LabelValueBean bean = entries.get(value);
        for (Iterator<LabelValueBean> it = entries.values().iterator(); bean == null && it.hasNext();) {
            Dictionary childs = it.next().getChilds();
            if (childs != null) {
                bean = childs.getFromAll(value);
            }
        }
        return bean;
    }

    public Dictionary getChilds(String value) {
        LabelValueBean bean = entries.get(value);
        return bean == null ? null : bean.getChilds();
    }

    public Iterator<LabelValueBean> iterator() {
        return entries.values().iterator();
    }

    public void del(String value) {
        entries.remove(value);
    }

    public void clear() {
        entries.clear();
    }

    public int size() {
        return entries.size();
    }
}
