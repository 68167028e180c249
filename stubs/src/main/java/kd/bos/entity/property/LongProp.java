/* Stand-in for the platform's LongProp: a long integer field. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class LongProp extends DynamicSimpleProperty {

    public LongProp(String name) {
        super(name, Long.class, null);
    }
}
