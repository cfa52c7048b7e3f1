// Stand-in of the platform's event argument, not the platform.
package kd.bos.form.control.events;

import java.util.EventObject;

public class RateEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private Object value;

    public RateEvent(Object source, Object value) {
        super(source);
        this.value = value;
    }

    public Number getRateScore() {
        return value instanceof Number ? (Number) value : new java.math.BigDecimal(String.valueOf(value));
    }
}
