/* Stand-in for the platform's DynamicObjectCollection: the rows of an entry, a plain list. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private transient DynamicObjectType dynamicObjectType;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType dynamicObjectType) {
        this.dynamicObjectType = dynamicObjectType;
    }

    /** Creates a row of the entry's type, appends it and returns it. */
    public DynamicObject addNew() {
        DynamicObjectType type = dynamicObjectType != null ? dynamicObjectType : new DynamicObjectType("entry");
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

}
