// Stand-in of the platform's decimal property, not the platform: the model keeps its values as BigDecimal.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {

    private static final long serialVersionUID = 1L;
}
