// Stand-in of the platform's vector metadata, not the platform: createControl gives the map the client would get.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class VectorAp extends ControlAp {

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("type", "vector");
        return control;
    }
}
