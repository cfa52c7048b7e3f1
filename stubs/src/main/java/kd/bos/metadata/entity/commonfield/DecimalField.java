// Stand-in of the platform's decimal field metadata, not the platform.
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

public class DecimalField extends Field {
    private int scale;
    private int precision;
    private String dataScope;
    private boolean zeroShow;

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setDataScope(String dataScope) {
        this.dataScope = dataScope;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    @Override
    public Map<String, Object> createEditor() {
        Map<String, Object> editor = super.createEditor();
        editor.put("scale", scale);
        editor.put("precision", precision);
        editor.put("dataScope", dataScope);
        editor.put("zeroShow", zeroShow);
        return editor;
    }
}
