// Stand-in of the HR base layer's data helper, not the HR base layer: reads and writes one entity of host.Store.
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Reads and writes the records of one entity in host.Store, and every fields argument is ignored,
 * so whole records come back. The original-value queries load exactly as the ordinary ones do.
 * queryOne with filters takes the first stored match, and a null single filter becomes an empty
 * filter array.
 */
public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    private static QFilter[] one(QFilter filter) {
        return filter == null ? new QFilter[0] : new QFilter[] {filter};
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

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        List<DynamicObject> rows = Store.get().query(entityName, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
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

    public boolean isExists(QFilter[] filters) {
        return !Store.get().query(entityName, filters, null).isEmpty();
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

    public void updateOne(DynamicObject obj) {
        Store.get().save(obj);
    }

    public void deleteOne(Object pk) {
        Store.get().delete(entityName, List.of(pk));
    }
}
