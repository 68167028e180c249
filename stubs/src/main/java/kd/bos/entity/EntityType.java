/* Stand-in for the platform's EntityType: a declared entity or entry type with its primary key "id" (Long unless declared). */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.LongProp;

public class EntityType extends DynamicObjectType {

    private DynamicProperty primaryKey = new LongProp("id");

    public EntityType(String name) {
        super(name);
        registerProperty(primaryKey);
    }

    public DynamicProperty getPrimaryKey() {
        return primaryKey;
    }

    void setPrimaryKey(DynamicProperty primaryKey) {
        getProperties().set(getProperties().indexOf(this.primaryKey), primaryKey);
        this.primaryKey = primaryKey;
    }
}
