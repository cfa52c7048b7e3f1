// Stand-in of the platform's base data model, not the platform; host.HostModel extends it.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {

    public kd.bos.dataentity.entity.DynamicObjectCollection getEntityEntity(String entry) {
        return getEntryEntity(entry);
    }
}
