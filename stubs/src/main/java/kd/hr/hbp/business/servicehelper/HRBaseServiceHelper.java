/*
 * Stand-in for the HR platform's entity service helper, working on the stand-in store: load-style reads give
 * whole rows, "original" reads give flat objects keyed by the selected names.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(new DynamicObjectType(entityName));
    }

    private static QFilter[] idFilter(Object pk) {
        return new QFilter[] {new QFilter("id", "=", pk)};
    }

    private List<DynamicObject> select(QFilter[] filters, String orderBy, int limit) {
        List<DynamicObject> rows = Store.select(entityName, filters);
        Store.sort(rows, orderBy);
        return limit >= 0 && rows.size() > limit ? new ArrayList<>(rows.subList(0, limit)) : rows;
    }

    /**
     * In this stub the select fields are ignored and whole stored rows come back, unlike the
     * platform, which loads only the selected fields.
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null, -1);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return query(selectFields, filters, orderBy, -1);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy, int limit) {
        return select(filters, orderBy, limit).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(Object pk) {
        return Store.get(entityName, pk);
    }

    /**
     * The select fields are ignored here too, so the whole stored row of the pk is returned.
     */
    public DynamicObject queryOne(String selectFields, Object pk) {
        return Store.get(entityName, pk);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = select(filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return queryOne(selectFields, new QFilter[] {filter});
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalArray(selectFields, filters, null);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBy) {
        return Store.project(select(filters, orderBy, -1), selectFields, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        DynamicObject[] rows = queryOriginalArray(selectFields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter filter) {
        return queryOriginalOne(selectFields, new QFilter[] {filter});
    }

    public DynamicObject queryOriginalOne(String selectFields, Object pk) {
        return queryOriginalOne(selectFields, idFilter(pk));
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = Store.get(entityName, pk);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query("", filters);
    }

    public DynamicObject[] loadDynamicObjectArray(String entityName, QFilter[] filters) {
        return new HRBaseServiceHelper(entityName).query("", filters);
    }

    public int count(String entityName, QFilter[] filters) {
        return Store.select(entityName, filters).size();
    }

    public boolean isExists(Object pk) {
        return Store.get(entityName, pk) != null;
    }

    public boolean isExists(QFilter[] filters) {
        return !Store.select(entityName, filters).isEmpty();
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, selectFields, filters, null, -1);
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBy, int limit) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject flat : Store.project(select(filters, orderBy, limit), selectFields, filters)) {
            rows.add(new Row(flat.rawValues()));
        }
        return new DataSet(rows);
    }

    public Object[] save(DynamicObject[] objs) {
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            pks[i] = Store.put(objs[i]).getPkValue();
        }
        return pks;
    }

    public Object saveOne(DynamicObject obj) {
        return Store.put(obj).getPkValue();
    }

    public Object[] update(DynamicObject[] objs) {
        return save(objs);
    }

    public void updateDataOne(DynamicObject obj) {
        Store.put(obj);
    }

    public void delete(Object[] pks) {
        for (Object pk : pks) {
            Store.delete(entityName, pk);
        }
    }

    public void deleteByFilter(QFilter[] filters) {
        for (DynamicObject row : Store.select(entityName, filters)) {
            Store.delete(entityName, row.getPkValue());
        }
    }
}
