/*
 * Stand-in for the platform's ORM storage: one in-memory store per JVM (entity name -> rows by id), the
 * reference metadata (src/main/resources/metadata/references.properties) and the path and projection logic
 * that the platform's query engine would run in SQL. Not part of the platform's API.
 */
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Rows are kept only in this JVM until reset, and ids come from a counter here instead of the
 * platform's database, so neither the data nor the ids carry over from one run to the next.
 */
public final class Store {

    private static final Map<String, LinkedHashMap<Long, DynamicObject>> TABLES = new HashMap<>();
    private static final AtomicLong SEQUENCE = new AtomicLong(1_000_000L);
    private static final Map<String, String> REFERENCES = new HashMap<>();

    static {
        Properties props = new Properties();
        try (InputStream in = Store.class.getResourceAsStream("/metadata/references.properties")) {
            if (in != null) {
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (String key : props.stringPropertyNames()) {
            REFERENCES.put(key, props.getProperty(key).trim());
        }
    }

    private Store() {
    }

    /** Empties the store (tests and the runner start from here). */
    public static synchronized void reset() {
        TABLES.clear();
        StandIns.reset();
    }

    public static long nextId() {
        return SEQUENCE.incrementAndGet();
    }

    /** Keeps the sequence above an id given from outside. */
    public static void seen(long id) {
        SEQUENCE.accumulateAndGet(id, Math::max);
    }

    /** The entity a property refers to ("oatr_reviewobject.reviewactivity" -> "oatr_reviewactivity"), or null. */
    public static String referencedEntity(String propertyPath) {
        return REFERENCES.get(propertyPath);
    }

    private static synchronized LinkedHashMap<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public static synchronized List<String> entities() {
        return new ArrayList<>(TABLES.keySet());
    }

    /** The entity and entry whose rows an entity's rows are (metadata line "entity=parent.entry"), or null. */
    private static String[] entryTable(String entity) {
        String t = REFERENCES.get(entity);
        return t == null || t.isEmpty() ? null : t.split("\\.");
    }

    /** A copy of a row as a row of another type (an entry row read as its own entity, and back). */
    private static DynamicObject retype(DynamicObject row, DynamicObjectType type) {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : row.rawValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection target = copy.getDynamicObjectCollection(e.getKey());
                for (DynamicObject r : (DynamicObjectCollection) e.getValue()) {
                    target.add(retype(r, target.getDynamicObjectType()));
                }
            } else {
                copy.rawValues().put(e.getKey(), e.getValue());
            }
        }
        copy.getDataEntityState().setFromDatabase(true);
        return copy;
    }

    /** Copies of every row of an entity, in id order (an entry-backed entity: in its parents' order). */
    public static synchronized List<DynamicObject> rows(String entity) {
        String[] entry = entryTable(entity);
        if (entry != null) {
            List<DynamicObject> result = new ArrayList<>();
            for (DynamicObject parent : rows(entry[0])) {
                for (DynamicObject row : parent.getDynamicObjectCollection(entry[1])) {
                    result.add(retype(row, new DynamicObjectType(entity)));
                }
            }
            return result;
        }
        List<Long> ids = new ArrayList<>(table(entity).keySet());
        Collections.sort(ids);
        List<DynamicObject> result = new ArrayList<>(ids.size());
        for (Long id : ids) {
            result.add(table(entity).get(id).copy());
        }
        return result;
    }

    /** A copy of the stored row, or null. */
    public static synchronized DynamicObject get(String entity, Object id) {
        Long key = toLong(id);
        if (entryTable(entity) != null) {
            for (DynamicObject row : rows(entity)) {
                if (toLong(row.getPkValue()).equals(key)) {
                    return row;
                }
            }
            return null;
        }
        DynamicObject row = key == null ? null : table(entity).get(key);
        return row == null ? null : row.copy();
    }

    /** Stores the row (replacing the row of the same id), assigning ids to it and its entry rows when new. */
    public static synchronized DynamicObject put(DynamicObject row) {
        assignIds(row);
        String[] entry = entryTable(row.getDynamicObjectType().getName());
        if (entry != null) {
            for (DynamicObject parent : table(entry[0]).values()) {
                DynamicObjectCollection rows = parent.getDynamicObjectCollection(entry[1]);
                for (int i = 0; i < rows.size(); i++) {
                    if (toLong(rows.get(i).getPkValue()).equals(toLong(row.getPkValue()))) {
                        rows.set(i, retype(row, rows.getDynamicObjectType()));
                        row.getDataEntityState().setFromDatabase(true);
                        return row;
                    }
                }
            }
            throw new IllegalArgumentException("no " + entry[1] + " row " + row.getPkValue() + " in " + entry[0]);
        }
        DynamicObject stored = row.copy();
        stored.getDataEntityState().setFromDatabase(true);
        row.getDataEntityState().setFromDatabase(true);
        table(row.getDynamicObjectType().getName()).put(toLong(row.getPkValue()), stored);
        return row;
    }

    private static void assignIds(DynamicObject row) {
        if (toLong(row.getPkValue()) == null || toLong(row.getPkValue()) == 0L) {
            row.set("id", nextId());
        } else {
            seen(toLong(row.getPkValue()));
        }
        for (Map.Entry<String, Object> e : row.rawValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject entryRow : (DynamicObjectCollection) e.getValue()) {
                    assignIds(entryRow);
                    entryRow.getDataEntityState().setFromDatabase(true);
                }
            }
        }
    }

    public static synchronized boolean delete(String entity, Object id) {
        return table(entity).remove(toLong(id)) != null;
    }

    /** Copies of the rows of an entity that match every filter. */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : rows(entity)) {
            if (matches(row, filters, Collections.emptyMap())) {
                result.add(row);
            }
        }
        return result;
    }

    public static boolean matches(DynamicObject row, QFilter[] filters, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The values a dotted path gives on a row: references are followed, an entry gives one value per entry row
     * (or the row bound to that entry), a reference gives its id at the end.
     */
    public static List<Object> values(DynamicObject row, String path, Map<String, DynamicObject> bound) {
        List<Object> current = new ArrayList<>();
        current.add(row);
        String[] segments = path.split("\\.");
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            List<Object> next = new ArrayList<>();
            for (Object obj : current) {
                if (!(obj instanceof DynamicObject)) {
                    continue;
                }
                DynamicObject dy = (DynamicObject) obj;
                Object raw = dy.rawValues().get(segment);
                if (raw instanceof DynamicObjectCollection && !dy.isReference(segment)) {
                    String entryKey = dy.getDynamicObjectType().getPath() + "." + segment;
                    if (bound.containsKey(entryKey)) {
                        next.add(bound.get(entryKey));
                    } else {
                        next.addAll((DynamicObjectCollection) raw);
                    }
                } else if ("id".equals(segment) && i == segments.length - 1) {
                    next.add(dy.getPkValue());
                } else if (i < segments.length - 1 && segments[i + 1].equals("id") && i + 1 == segments.length - 1
                        && dy.isReference(segment)) {
                    next.add(dy.referenceId(segment));
                    i++;
                    current = next;
                    next = null;
                    break;
                } else {
                    next.add(dy.get(segment));
                }
            }
            if (next == null) {
                break;
            }
            current = next;
        }
        List<Object> result = new ArrayList<>(current.size());
        for (Object v : current) {
            result.add(plain(v));
        }
        return result;
    }

    /** Whether the first segment of the path names an entry of the row. */
    public static String entryOf(DynamicObject row, String path) {
        String first = path.split("\\.")[0];
        Object raw = row.rawValues().get(first);
        if (raw instanceof DynamicObjectCollection && !row.isReference(first)) {
            return first;
        }
        return null;
    }

    /** A flat value: a DynamicObject gives its id, a LocaleString its text. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return v.toString();
        }
        return v;
    }

    /**
     * Flat projection: one flat object per row (or per entry row when a selected path goes through an entry),
     * keyed by the selected names as written or their alias.
     */
    public static List<DynamicObject> project(List<DynamicObject> rows, String selectFields, QFilter[] filters) {
        List<String[]> fields = parseFields(selectFields);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : rows) {
            String entry = null;
            for (String[] f : fields) {
                entry = entry == null ? entryOf(row, f[0]) : entry;
            }
            List<Map<String, DynamicObject>> bindings = new ArrayList<>();
            if (entry == null) {
                bindings.add(Collections.emptyMap());
            } else {
                String entryKey = row.getDynamicObjectType().getPath() + "." + entry;
                for (DynamicObject entryRow : row.getDynamicObjectCollection(entry)) {
                    Map<String, DynamicObject> bound = Collections.singletonMap(entryKey, entryRow);
                    if (matches(row, filters, bound)) {
                        bindings.add(bound);
                    }
                }
            }
            for (Map<String, DynamicObject> bound : bindings) {
                DynamicObject flat = new DynamicObject(DynamicObjectType.flat(row.getDynamicObjectType().getName()));
                for (String[] f : fields) {
                    List<Object> vs = values(row, f[0], bound);
                    flat.rawValues().put(f[1], vs.isEmpty() ? null : vs.get(0));
                }
                flat.getDataEntityState().setFromDatabase(true);
                result.add(flat);
            }
        }
        return result;
    }

    /** Selected fields as [path, key]: "a.b c" gives key c, "a.b" gives key "a.b"; "*" not supported. */
    public static List<String[]> parseFields(String selectFields) {
        List<String[]> fields = new ArrayList<>();
        if (selectFields == null) {
            return fields;
        }
        for (String part : selectFields.split(",")) {
            String f = part.trim();
            if (f.isEmpty()) {
                continue;
            }
            String[] pieces = f.split("\\s+");
            String alias = pieces.length >= 3 && pieces[1].equalsIgnoreCase("as") ? pieces[2]
                    : pieces[pieces.length - 1];
            fields.add(new String[] {pieces[0], alias});
        }
        return fields;
    }

    /** Sorts rows by an order clause such as "id asc, number desc". */
    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        String[] parts = orderBy.split(",");
        rows.sort((a, b) -> {
            for (String part : parts) {
                String[] p = part.trim().split("\\s+");
                int c = compare(first(values(a, p[0], Collections.emptyMap())),
                        first(values(b, p[0], Collections.emptyMap())));
                if (c != 0) {
                    return p.length > 1 && p[1].equalsIgnoreCase("desc") ? -c : c;
                }
            }
            return 0;
        });
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    /** Compares two values: numbers (and numeric strings against numbers) as numbers, dates as dates, else text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            if (other instanceof Number) {
                return a == null ? compare(0L, b) : compare(a, 0L);
            }
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBool(a), toBool(b));
        }
        java.math.BigDecimal na = toDecimal(a);
        java.math.BigDecimal nb = toDecimal(b);
        if (na != null && nb != null && (a instanceof Number || b instanceof Number)) {
            return na.compareTo(nb);
        }
        if (a instanceof java.util.Date || b instanceof java.util.Date) {
            java.util.Date da = Convert.toDate(a);
            java.util.Date db = Convert.toDate(b);
            if (da != null && db != null) {
                return da.compareTo(db);
            }
        }
        if (a instanceof Comparable && a.getClass().equals(b.getClass())) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean toBool(Object o) {
        return o instanceof Boolean ? (Boolean) o : "1".equals(o.toString()) || "true".equalsIgnoreCase(o.toString());
    }

    private static java.math.BigDecimal toDecimal(Object o) {
        if (o instanceof Number) {
            return new java.math.BigDecimal(o.toString());
        }
        if (o instanceof String) {
            try {
                return new java.math.BigDecimal(((String) o).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public static Long toLong(Object id) {
        if (id == null) {
            return null;
        }
        if (id instanceof DynamicObject) {
            return toLong(((DynamicObject) id).getPkValue());
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        String s = id.toString().trim();
        return s.isEmpty() ? null : Long.valueOf(s);
    }

    /** A collection, an array or a single value as a list. */
    public static List<Object> asList(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            int n = java.lang.reflect.Array.getLength(value);
            for (int i = 0; i < n; i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
        } else if (value != null) {
            list.add(value);
        }
        return list;
    }
}
