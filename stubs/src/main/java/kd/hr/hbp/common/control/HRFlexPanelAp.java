// Stand-in of the HR base layer's flex panel builder, not the HR base layer.
package kd.hr.hbp.common.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.container.FlexPanelAp;

public class HRFlexPanelAp {

    /** Builds a flex panel with a key and a name. */
    public static class Builder {
        private final FlexPanelAp panel = new FlexPanelAp();

        public Builder(String key) {
            panel.setKey(key);
        }

        public Builder setName(String name) {
            panel.setName(new LocaleString(name));
            return this;
        }

        public FlexPanelAp build() {
            return panel;
        }
    }
}
