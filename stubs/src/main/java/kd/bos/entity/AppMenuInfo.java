// Stand-in of the platform's app menu metadata, not the platform: one bos_appmenu record of the store.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppMenuInfo {

    private final String formId;
    private final LocaleString name;

    public AppMenuInfo(String formId, LocaleString name) {
        this.formId = formId;
        this.name = name;
    }

    public String getFormId() {
        return formId;
    }

    public LocaleString getName() {
        return name;
    }
}
