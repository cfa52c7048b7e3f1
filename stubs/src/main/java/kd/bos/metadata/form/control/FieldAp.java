// Stand-in of the platform's field metadata on a form, not the platform.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp {
    private boolean fireUpdEvt;
    private int fieldStyle;
    private LocaleString width;
    private LocaleString labelWidth;
    private String labelDirection;
    private Field field;

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public void setFieldStyle(int fieldStyle) {
        this.fieldStyle = fieldStyle;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setLabelWidth(LocaleString labelWidth) {
        this.labelWidth = labelWidth;
    }

    public void setLabelDirection(String labelDirection) {
        this.labelDirection = labelDirection;
    }

    public void setField(Field field) {
        this.field = field;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("fireUpdEvt", fireUpdEvt);
        control.put("fieldStyle", fieldStyle);
        control.put("width", width == null ? null : width.getLocaleValue());
        control.put("labelWidth", labelWidth == null ? null : labelWidth.getLocaleValue());
        control.put("labelDirection", labelDirection);
        if (field != null) {
            control.put("field", field.createEditor());
        }
        return control;
    }
}
