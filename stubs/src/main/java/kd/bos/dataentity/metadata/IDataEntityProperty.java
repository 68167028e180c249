/* Stand-in for the platform's IDataEntityProperty: what every property of an entity type answers. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
