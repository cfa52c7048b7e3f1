// Stand-in of the sibling app (tdcs), not the sibling app: its form helpers.
package kd.tdc.tdcs.bussiness.formservice;

import kd.bos.entity.datamodel.IDataModel;

public class FormCommonService {

    /** Values code set on the named properties do not count as the user's changes; other changes still count. */
    public void setPropertyNotDataChanged(IDataModel model, String[] properties) {
        for (String property : properties) {
            model.setDataChanged(property, false);
        }
    }
}
