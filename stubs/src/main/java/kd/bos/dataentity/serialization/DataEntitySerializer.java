/* Stand-in for the platform's data-entity serializer: JSON of the object's bean properties. */
package kd.bos.dataentity.serialization;

public class DataEntitySerializer {

    public static String serializerToString(Object dataEntity, DataEntitySerializerOption option) {
        return SerializationUtils.toJsonString(dataEntity);
    }
}
