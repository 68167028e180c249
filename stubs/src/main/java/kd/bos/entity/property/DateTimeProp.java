/* Stand-in for the platform's DateTimeProp: a date-time field. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DateTimeProp extends DynamicSimpleProperty {

    public DateTimeProp(String name) {
        super(name, java.util.Date.class, null);
    }
}
