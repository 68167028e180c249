/* Stand-in for the platform's TimeProp: a time-of-day field (seconds of the day). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class TimeProp extends DynamicSimpleProperty {

    public TimeProp(String name) {
        super(name, Integer.class, null);
    }
}
