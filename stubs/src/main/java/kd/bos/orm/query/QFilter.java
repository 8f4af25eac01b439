/*
 * Stand-in for the platform's query filter: a compare on a property path, joined with and/or. Evaluated on
 * stored rows by the stand-in store (a path through an entry matches when any entry row does).
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public Object getValue() {
        return value;
    }

    /** Whether a row matches (stand-in internal); bound entry rows stand for their entry. */
    public boolean test(DynamicObject row, Map<String, DynamicObject> bound) {
        boolean result = testSelf(row, bound);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(row, bound);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    public boolean test(DynamicObject row) {
        return test(row, Collections.emptyMap());
    }

    private boolean testSelf(DynamicObject row, Map<String, DynamicObject> bound) {
        if ("1".equals(property) && "=".equals(cp)) {
            return "1".equals(String.valueOf(value));
        }
        List<Object> candidates = Store.values(row, property, bound);
        if (candidates.isEmpty()) {
            candidates.add(null);
        }
        for (Object candidate : candidates) {
            if (compare(candidate)) {
                return true;
            }
        }
        return false;
    }

    private boolean compare(Object v) {
        switch (cp) {
            case "=":
                return value == null ? v == null : Store.compare(v, value) == 0;
            case "!=":
            case "<>":
                return v != null && Store.compare(v, value) != 0
                        || v == null && value instanceof Number && ((Number) value).longValue() != 0L;
            case ">":
                return v != null && Store.compare(v, value) > 0;
            case ">=":
                return v != null && Store.compare(v, value) >= 0;
            case "<":
                return v != null && Store.compare(v, value) < 0;
            case "<=":
                return v != null && Store.compare(v, value) <= 0;
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            case "is null":
                return v == null || "".equals(v.toString().trim());
            case "is not null":
                return v != null && !"".equals(v.toString().trim());
            case "like":
                return v != null && like(v.toString(), String.valueOf(value));
            default:
                throw new UnsupportedOperationException("compare type " + cp);
        }
    }

    private boolean in(Object v) {
        for (Object candidate : Store.asList(value)) {
            if (v == null ? candidate == null : candidate != null && Store.compare(v, candidate) == 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(").append(property).append(' ').append(cp).append(' ').append(value);
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return sb.append(')').toString();
    }
}
