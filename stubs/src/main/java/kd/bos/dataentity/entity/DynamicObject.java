/*
 * Stand-in for the platform's dynamic data entity: a type and a property map. References listed in the
 * metadata are kept as ids and read as the referenced row as it is now in the store (or an object holding
 * just the id); "x_id" gives the id of reference x; a dotted path navigates references.
 */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Convert;
import kd.bos.stub.Store;

public class DynamicObject extends DataEntityBase {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The property map as stored (stand-in internal). */
    public Map<String, Object> rawValues() {
        return values;
    }

    /** The entity a property refers to, per the metadata, or null. */
    public String referencedEntity(String property) {
        String ref = type.getPath() == null ? null : Store.referencedEntity(type.getPath() + "." + property);
        return ref == null || ref.isEmpty() ? null : ref;
    }

    public boolean isReference(String property) {
        return referencedEntity(property) != null;
    }

    /** The stored id of a reference (null when unset). */
    public Long referenceId(String property) {
        Long id = Store.toLong(values.get(property));
        return id == null || id == 0L ? null : id;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            Object raw = values.get(name);
            String ref = referencedEntity(name);
            if (ref == null || raw == null) {
                return raw;
            }
            Long id = referenceId(name);
            if (id == null) {
                return null;
            }
            DynamicObject row = Store.get(ref, id);
            if (row == null) {
                row = new DynamicObject(new DynamicObjectType(ref));
                row.values.put("id", id);
            }
            return row;
        }
        if (name.endsWith("_id") && isReference(name.substring(0, name.length() - 3))) {
            return referenceId(name.substring(0, name.length() - 3));
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String first = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            if ("id".equals(rest) && isReference(first)) {
                return referenceId(first);
            }
            Object v = get(first);
            return v instanceof DynamicObject ? ((DynamicObject) v).get(rest) : null;
        }
        return null;
    }

    /** Sets a value; on a row from the database a changed value marks the property ("x_id" for a reference). */
    public void set(String name, Object value) {
        String key = name;
        Object stored = value;
        if (name.endsWith("_id") && isReference(name.substring(0, name.length() - 3))) {
            key = name.substring(0, name.length() - 3);
            stored = Store.toLong(value);
        } else if (value instanceof DynamicObject && isReference(name)) {
            stored = Store.toLong(((DynamicObject) value).getPkValue());
        }
        if (getDataEntityState().getFromDatabase() && !java.util.Objects.equals(values.get(key), stored)) {
            getDataEntityState().setBizChanged(isReference(key) ? key + "_id" : key);
        }
        values.put(key, stored);
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    public long getLong(String name) {
        return Convert.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Convert.toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return Convert.toBoolean(get(name));
    }

    public String getString(String name) {
        return Convert.toString(get(name));
    }

    public Date getDate(String name) {
        return Convert.toDate(get(name));
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    /** The entry of that name; an entry not yet set gives an empty collection kept on the object. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection entry = new DynamicObjectCollection(type.entryType(name), this);
        values.put(name, entry);
        return entry;
    }

    /** A deep copy: entries and nested objects are copied (stand-in internal). */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection source = (DynamicObjectCollection) v;
                DynamicObjectCollection target = new DynamicObjectCollection(source.getDynamicObjectType(), copy);
                for (DynamicObject row : source) {
                    target.add(row.copy());
                }
                v = target;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).copy();
            }
            copy.values.put(e.getKey(), v);
        }
        copy.getDataEntityState().setFromDatabase(getDataEntityState().getFromDatabase());
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
