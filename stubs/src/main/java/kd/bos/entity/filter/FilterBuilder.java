/*
 * Stand-in for the platform's filter builder: each row of a filter condition becomes a QFilter on its field
 * (a field the entity's metadata declares, else it throws); the rows join as and-groups or-ed together.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private final List<QFilter> qFilters = new ArrayList<>();
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter() {
        if (condition == null) {
            return;
        }
        QFilter group = null;
        String logic = null;
        for (FilterCondition.SimpleFilterRow row : condition.filterRow) {
            qFilters.add(toQFilter(row));
            QFilter filter = toQFilter(row);
            if (group == null || "1".equals(logic)) {
                qFilter = qFilter == null ? filter : qFilter.or(filter);
                group = filter;
            } else {
                group.and(filter);
            }
            logic = row.logic;
        }
    }

    private QFilter toQFilter(FilterCondition.SimpleFilterRow row) {
        if (entityType.getProperty(row.fieldName.split("\\.")[0]) == null) {
            throw new KDBizException("no field " + row.fieldName + " in " + entityType.getName());
        }
        List<Object> values = new ArrayList<>();
        for (FilterCondition.FilterValue value : row.value) {
            values.add(value.value);
        }
        String cp = row.compareType.trim().toLowerCase();
        return new QFilter(row.fieldName, cp, cp.endsWith("in") || values.isEmpty() ? values : values.get(0));
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
