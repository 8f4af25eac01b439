/* Stand-in for the platform's data-entity state: whether the row came from the database, and what changed since. */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityState implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean fromDatabase;
    private final Set<String> bizChanged = new LinkedHashSet<>();

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    /** Marking as from the database (loaded or saved) clears the changed properties. */
    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
        bizChanged.clear();
    }

    /** The properties changed since the row came from the database. */
    public Iterable<IDataEntityProperty> getBizChangedProperties() {
        List<IDataEntityProperty> properties = new ArrayList<>();
        for (String name : bizChanged) {
            properties.add(() -> name);
        }
        return properties;
    }

    /** Marks a property changed (stand-in; DynamicObject.set does it). */
    public void setBizChanged(String name) {
        bizChanged.add(name);
    }
}
