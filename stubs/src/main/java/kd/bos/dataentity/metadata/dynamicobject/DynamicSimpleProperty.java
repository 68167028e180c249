/* Stand-in for the platform's DynamicSimpleProperty: a property holding a plain value. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicSimpleProperty extends DynamicProperty {

    private final Object defaultValue;

    private boolean enableNull = true;

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType);
        this.defaultValue = defaultValue;
    }

    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }

    public void setValueFast(DynamicObject obj, Object value) {
        obj.getDataStorage().put(getName(), value == null && !enableNull ? defaultValue : value);
    }
}
