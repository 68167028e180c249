/*
 * Reads the fields a retrieval configuration may use from an entity's metadata. Every field of
 * the entity and of its entries gets a ConditionFieldTypeEnum code by its property class; entry
 * fields are keyed "<entry>.<field>", header fields by their name. A base data field is listed as
 * itself and as "<field>.id", both of type id, and its base entity is recorded as its source.
 */
package kd.wtc.wtbd.business.retrieval;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.wtc.wtbd.common.enums.retrieval.ConditionFieldTypeEnum;

public class DataReaderHelper {

    private DataReaderHelper() {
    }

    /**
     * 获取实体字段类型。
     * "codeMap": field path → ConditionFieldTypeEnum code (the primary key "id" of the entity and
     * of each entry is of type id); "sourceMap": base data field path → its base entity. Fields of
     * other property classes (entries themselves among them) are left out.
     *
     * @param entities the entity and its entries by name, as MainEntityType.getAllEntities gives
     */
    public static Map<String, Map<String, String>> getPropertyClassMap(Map<String, EntityType> entities) {
        Map<String, String> codeMap = new HashMap<>(16);
        Map<String, String> sourceMap = new HashMap<>(16);
        for (Map.Entry<String, EntityType> entity : entities.entrySet()) {
            EntityType entityType = entity.getValue();
            String prefix = entityType instanceof MainEntityType ? "" : entity.getKey() + ".";
            for (IDataEntityProperty property : entityType.getProperties()) {
                String path = prefix + property.getName();
                if (property == entityType.getPrimaryKey()) {
                    codeMap.put(path, ConditionFieldTypeEnum.TYPE_ID.getCode());
                } else if (property instanceof BasedataProp) {
                    codeMap.put(path, ConditionFieldTypeEnum.TYPE_ID.getCode());
                    codeMap.put(path + ".id", ConditionFieldTypeEnum.TYPE_ID.getCode());
                    sourceMap.put(path, ((BasedataProp) property).getBaseEntityId());
                } else {
                    ConditionFieldTypeEnum type = getFieldType(property);
                    if (type != null) {
                        codeMap.put(path, type.getCode());
                    }
                }
            }
        }
        Map<String, Map<String, String>> result = new HashMap<>(2);
        result.put("codeMap", codeMap);
        result.put("sourceMap", sourceMap);
        return result;
    }

    /**
     * Combo → enum, boolean → boolean, date and date-time → date, decimal, integer, long and
     * time (seconds of the day) → number, text (multi-language too) and administrative division →
     * text; any other class → null.
     */
    private static ConditionFieldTypeEnum getFieldType(IDataEntityProperty property) {
        if (property instanceof ComboProp) {
            return ConditionFieldTypeEnum.TYPE_ENUM;
        } else if (property instanceof BooleanProp) {
            return ConditionFieldTypeEnum.TYPE_BOOLEAN;
        } else if (property instanceof DateTimeProp) {
            return ConditionFieldTypeEnum.TYPE_DATE;
        } else if (property instanceof DecimalProp || property instanceof IntegerProp
                || property instanceof LongProp || property instanceof TimeProp) {
            return ConditionFieldTypeEnum.TYPE_NUM;
        } else if (property instanceof TextProp || property instanceof AdminDivisionProp) {
            return ConditionFieldTypeEnum.TYPE_TEXT;
        }
        return null;
    }
}
