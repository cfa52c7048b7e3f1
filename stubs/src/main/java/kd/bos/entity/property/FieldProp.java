// Stand-in of the platform's field property, not the platform.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {

    private static final long serialVersionUID = 1L;
    private LocaleString displayName;
    private boolean dbIgnore;
    private boolean enableNull = true;

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }
}
