/* Stand-in for the platform's data-set row: the selected values by name. */
package kd.bos.algo;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.stub.Convert;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = new LinkedHashMap<>(values);
    }

    public Object get(String name) {
        return values.get(name);
    }

    public Long getLong(String name) {
        Object v = values.get(name);
        return v == null ? null : Convert.toLong(v);
    }

    public Integer getInteger(String name) {
        Object v = values.get(name);
        return v == null ? null : (int) Convert.toLong(v);
    }

    public String getString(String name) {
        return Convert.toString(values.get(name));
    }

    Map<String, Object> values() {
        return values;
    }
}
