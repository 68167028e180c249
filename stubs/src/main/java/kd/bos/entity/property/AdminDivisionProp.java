/* Stand-in for the platform's AdminDivisionProp: an administrative-division field. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class AdminDivisionProp extends DynamicSimpleProperty {

    public AdminDivisionProp(String name) {
        super(name, String.class, null);
    }
}
