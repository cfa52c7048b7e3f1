// Stand-in of the platform's entity field metadata, not the platform.
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class Field {
    protected LocaleString name;

    public void setName(LocaleString name) {
        this.name = name;
    }

    public Map<String, Object> createEditor() {
        Map<String, Object> editor = new LinkedHashMap<>();
        editor.put("type", getClass().getSimpleName());
        editor.put("name", name == null ? null : name.getLocaleValue());
        return editor;
    }
}
