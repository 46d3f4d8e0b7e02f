/*
 * Stand-in for the host framework's class taiji.snappy.web.page.PageValues: the values a request
 * submitted, a name to a String or, for a repeated name, a String[].
 */
package taiji.snappy.web.page;

import java.util.LinkedHashMap;
import java.util.Map;

import taiji.snappy.db.DataObject;

public class PageValues {

    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public Map<String, Object> getValues() {
        return values;
    }

    public Object getObject(String name) {
        return values.get(name);
    }

    /** The first of several values; null when absent. */
    public String getStringValue(String name) {
        Object value = values.get(name);
        if (value instanceof String[]) {
            String[] array = (String[]) value;
            return array.length == 0 ? null : array[0];
        }
        return value == null ? null : value.toString();
    }

    public String getStringValue(String name, String defaultValue) {
        String value = getStringValue(name);
        return value == null ? defaultValue : value;
    }

    public String[] getStringArrayValue(String name) {
        Object value = values.get(name);
        if (value == null || value instanceof String[]) {
            return (String[]) value;
        }
        return new String[] {value.toString()};
    }

    /** 0 when absent or empty. */
    public int getIntValue(String name) {
        String value = getStringValue(name);
        return value == null || value.length() == 0 ? 0 : Integer.parseInt(value);
    }

    public void setValue(String name, Object value) {
        values.put(name, value);
    }

    /** Copies every value into the record. */
    public void toBean(DataObject bean) {
        bean.putAll(values);
    }

    /** Copies every field of the record into the values. */
    public void setBeanValue(DataObject bean) {
        values.putAll(bean);
    }
}
