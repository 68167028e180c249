/* Stand-in for the platform's DecimalProp: a decimal field. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DecimalProp extends DynamicSimpleProperty {

    public DecimalProp(String name) {
        super(name, java.math.BigDecimal.class, null);
    }
}
