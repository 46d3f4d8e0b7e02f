/*
 * Stand-in for the host framework's class taiji.snappy.db.DataObject: one record, field name to value.
 */
package taiji.snappy.db;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataObject extends LinkedHashMap<String, Object> {

    public DataObject() {
    }

    public DataObject(Map<String, ?> values) {
        super(values);
    }

    public DataObject(String field, Object value) {
        put(field, value);
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    /** 0 when absent; read from a Number or a numeric String. */
    public int getInt(String field) {
        Object value = get(field);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value == null || "".equals(value.toString()) ? 0 : Integer.parseInt(value.toString());
    }

    public Long getLong(String field) {
        Object value = get(field);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || "".equals(value.toString()) ? null : Long.valueOf(value.toString());
    }

    public Date getDate(String field) {
        return (Date) get(field);
    }

    public void setValue(String field, Object value) {
        put(field, value);
    }
}
