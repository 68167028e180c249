/* Stand-in for the platform's EntryProp: an entry (rows of its own type) of an entity. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;

public class EntryProp extends DynamicProperty {

    private final EntityType itemType;

    public EntryProp(String name, EntityType itemType) {
        super(name, DynamicObjectCollection.class);
        this.itemType = itemType;
    }

    public EntityType getItemType() {
        return itemType;
    }
}
