// Stand-in of the HR base layer's data helper, not the HR base layer: reads and writes one entity of host.Store.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    private static QFilter[] one(QFilter filter) {
        return filter == null ? new QFilter[0] : new QFilter[] {filter};
    }

    private static QFilter[] pk(Object pk) {
        return new QFilter[] {new QFilter("id", "=", pk)};
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(new DynamicObjectType(entityName));
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return loadDynamicObjectArray(filters);
    }

    public DynamicObjectCollection query(String fields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = Store.get().query(entityName, filters, orderBy);
        return new DynamicObjectCollection(new DynamicObjectType(entityName), null, rows);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return loadDynamicObjectArray(filters);
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        List<DynamicObject> rows = Store.get().query(entityName, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject queryOne(String fields, QFilter filter) {
        return queryOne(fields, one(filter));
    }

    public DynamicObject queryOne(String fields, Object pk) {
        return Store.get().load(entityName, pk);
    }

    public DynamicObject queryOne(Object pk) {
        return Store.get().load(entityName, pk);
    }

    public DynamicObject queryOriginalOne(String fields, Object pk) {
        return Store.get().load(entityName, pk);
    }

    public DynamicObject queryOriginalOne(String fields, QFilter[] filters) {
        return queryOne(fields, filters);
    }

    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        return loadDynamicObjectArray(filters);
    }

    public DynamicObject loadDynamicObject(Object pk) {
        return Store.get().load(entityName, pk);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return queryOne("", one(filter));
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return queryOne("", filters);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return Store.get().query(entityName, filters, null).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", pks)});
    }

    public boolean isExists(QFilter[] filters) {
        return !Store.get().query(entityName, filters, null).isEmpty();
    }

    public boolean isExists(QFilter filter) {
        return isExists(one(filter));
    }

    public boolean isExists(Object pk) {
        return Store.get().exists(entityName, pk);
    }

    public int count(QFilter[] filters) {
        return Store.get().query(entityName, filters, null).size();
    }

    public Object saveOne(DynamicObject obj) {
        return Store.get().save(obj);
    }

    public Object[] save(DynamicObject[] objs) {
        Object[] ids = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            ids[i] = Store.get().save(objs[i]);
        }
        return ids;
    }

    public Object[] save(DynamicObjectCollection objs) {
        return save(objs.toArray(new DynamicObject[0]));
    }

    public void updateOne(DynamicObject obj) {
        Store.get().save(obj);
    }

    public void update(DynamicObject[] objs) {
        save(objs);
    }

    public void deleteOne(Object pk) {
        Store.get().delete(entityName, List.of(pk));
    }

    public void delete(Object[] pks) {
        Store.get().delete(entityName, java.util.Arrays.asList(pks));
    }

    public void deleteByFilter(QFilter[] filters) {
        Collection<Object> ids = new ArrayList<>();
        for (DynamicObject obj : Store.get().query(entityName, filters, null)) {
            ids.add(obj.getPkValue());
        }
        Store.get().delete(entityName, ids);
    }
}
