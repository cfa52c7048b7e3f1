// Stand-in of the HR base layer's field builder, not the HR base layer.
package kd.hr.hbp.common.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.control.FieldAp;

public class HRFieldAp {

    /** Builds a field with a key and a name. */
    public static class Builder {
        private final FieldAp field = new FieldAp();

        public Builder(String key) {
            field.setKey(key);
        }

        public Builder setName(String name) {
            field.setName(new LocaleString(name));
            return this;
        }

        public FieldAp build() {
            return field;
        }
    }
}
