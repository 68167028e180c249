/* Stand-in for the platform's IDataEntityProperty: what every property of an entity type answers. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty {

    String getName();

    LocaleString getDisplayName();

    DynamicObjectType getParent();

    Class<?> getPropertyType();
}
