/*
 * Stand-in for the platform's dynamic entity type: named by its entity or entry; its path
 * ("entity" or "entity.entry") keys the reference metadata. A flat type (query results) has no references.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String path;

    public DynamicObjectType(String name) {
        this(name, name);
    }

    protected DynamicObjectType(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public static DynamicObjectType flat(String entityName) {
        return new DynamicObjectType(entityName, null);
    }

    /** The type of the rows of an entry of this type. */
    public DynamicObjectType entryType(String entryName) {
        return new DynamicObjectType(entryName, path == null ? null : path + "." + entryName);
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    /** The property when the metadata declares it for this type (references and listed fields), else null. */
    public IDataEntityProperty getProperty(String property) {
        if (path == null || kd.bos.stub.Store.referencedEntity(path + "." + property) == null) {
            return null;
        }
        return () -> property;
    }

    @Override
    public String toString() {
        return name;
    }
}
