/* Stand-in for the platform's entity property metadata: a property's name. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
