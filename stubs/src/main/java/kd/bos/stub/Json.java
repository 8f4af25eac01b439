/*
 * Stand-in helper: loads rows into the store from JSON (entity -> array of rows; references as ids, entries as
 * arrays of rows) and writes rows back as JSON. Used by the runner and by tests to seed data.
 */
package kd.bos.stub;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class Json {

    public static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, true)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    private Json() {
    }

    /** Stores every row of the JSON text (entity -> array of rows) and returns the stored rows. */
    @SuppressWarnings("unchecked")
    public static List<DynamicObject> load(String json) {
        try {
            Map<String, List<Map<String, Object>>> data = MAPPER.readValue(json, LinkedHashMap.class);
            List<DynamicObject> stored = new ArrayList<>();
            for (Map.Entry<String, List<Map<String, Object>>> e : data.entrySet()) {
                for (Map<String, Object> values : e.getValue()) {
                    stored.add(Store.put(toObject(new DynamicObjectType(e.getKey()), values)));
                }
            }
            return stored;
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A row of a type from JSON values: arrays of objects become entries, whole numbers longs. */
    @SuppressWarnings("unchecked")
    public static DynamicObject toObject(DynamicObjectType type, Map<String, Object> values) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof List && (((List<?>) v).isEmpty() || ((List<?>) v).get(0) instanceof Map)) {
                DynamicObjectCollection entry = obj.getDynamicObjectCollection(e.getKey());
                for (Object row : (List<?>) v) {
                    entry.add(toObject(entry.getDynamicObjectType(), (Map<String, Object>) row));
                }
                continue;
            }
            if (v instanceof Integer) {
                v = ((Integer) v).longValue();
            }
            obj.rawValues().put(e.getKey(), v);
        }
        return obj;
    }

    /** A plain JSON-ready value: rows become maps, entries lists, dates text. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((DynamicObject) v).rawValues().entrySet()) {
                map.put(e.getKey(), plain(e.getValue()));
            }
            return map;
        }
        if (v instanceof Iterable && !(v instanceof Map)) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Iterable<?>) v) {
                list.add(plain(o));
            }
            return list;
        }
        if (v != null && v.getClass().isArray()) {
            return plain(Store.asList(v));
        }
        if (v instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                map.put(String.valueOf(e.getKey()), plain(e.getValue()));
            }
            return map;
        }
        if (v instanceof Date || v instanceof kd.bos.dataentity.entity.ILocaleString) {
            return Convert.toString(v);
        }
        if (v instanceof BigDecimal || v instanceof Number || v instanceof String || v instanceof Boolean || v == null) {
            return v;
        }
        return MAPPER.convertValue(v, Object.class);
    }

    /** Every stored row as entity -> array of rows. */
    public static Map<String, Object> dump() {
        Map<String, Object> result = new TreeMap<>();
        for (String entity : Store.entities()) {
            result.put(entity, plain(Store.rows(entity)));
        }
        return result;
    }

    public static String write(Object value) {
        try {
            return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(plain(value));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
