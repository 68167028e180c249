/*
 * Metadata helpers for retrieval configuration that resolve entity types by number or by dotted
 * field path and read a field's combo options into value-to-name maps. They also map condition
 * field types to item type names, check schedule state and build keys for function results.
 * getDataEntityType(fetchSource, fieldCode) is the central walk: the path-based methods call it to
 * find the entity that owns a path's last segment, then read that segment there. Missing metadata
 * looked up by number raises KDBizException with a localized message, while an unresolved path
 * gives null or an empty map.
 */
package kd.wtc.wtbd.business.retrieval;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.server.ScheduleService;
import kd.wtc.wtbd.common.constants.retrieval.WTCDataTypeEnum;
import kd.wtc.wtbd.common.enums.retrieval.ConditionFieldTypeEnum;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCSerializationUtils;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.ImmutableList;
import kd.wtc.wtbs.common.util.third.util.StringUtils;

public class RetrievalUtil {
    private static final Log LOG = LogFactory.getLog(RetrievalUtil.class);

    /**
     * A null result and any exception from the cache both end in the same KDBizException carrying
     * the number, so callers never receive null.
     */
    public static MainEntityType getDataEntityType(String number) {
        try {
            MainEntityType mainEntity = EntityMetadataCache.getDataEntityType(number);
            if (mainEntity == null)
                throw new KDBizException(MessageFormat.format(ResManager.loadKDString("元数据[{0}]不存在。", "RetrievalUtil_0", "wtc-wtbd-business", new Object[0]), new Object[]{number}));
            return mainEntity;
        } catch (Exception e) {
            throw new KDBizException(MessageFormat.format(ResManager.loadKDString("元数据[{0}]不存在。", "RetrievalUtil_0", "wtc-wtbd-business", new Object[0]), new Object[]{number}));
        }
    }

    /**
     * A missing key and any lookup exception both end in a KDBizException that names the entity's
     * display name and the key.
     */
    public static DynamicProperty getProperty(MainEntityType mainEntity, String key) {
        try {
            DynamicProperty property = mainEntity.getProperty(key);
            if (property == null) {
                throw new KDBizException(ResManager.loadKDString("元数据[{0}]字段[{1}]不存在。", "RetrievalUtil_1", "wtc-wtbd-business", new Object[]{mainEntity.getDisplayName(), key}));
            }
            return property;
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("元数据[{0}]字段[{1}]不存在。", "RetrievalUtil_1", "wtc-wtbd-business", new Object[]{mainEntity.getDisplayName(), key}));
        }
    }

    /**
     * Classifies the primary key of the entity reached by keyPath: Long or long gives NUM, any
     * other type gives TEXT, and an unresolved path also gives NUM. Example: 'org.number', where
     * org is a basedata field, resolves to org's base entity, and a Long key there yields NUM.
     */
    public static WTCDataTypeEnum getTypePropertyDataTypeByPath(String entityName, String keyPath) {
        MainEntityType entityType = getDataEntityType(entityName, keyPath);
        if (entityType == null) {
            return WTCDataTypeEnum.NUM;
        }
        String className = entityType.getPrimaryKey().getPropertyType().getName();

        if (StringUtils.equalsAny(className, Long.class.getName(), "long")) {
            return WTCDataTypeEnum.NUM;
        }
        return WTCDataTypeEnum.TEXT;
    }

    @Deprecated
    public static WTCDataTypeEnum getPkType(long itemId, DynamicObject config) {
        // Takes the field path of the first fetch entry whose item id equals itemId; with no match
        // the method returns null before reading any metadata.
        DynamicObjectCollection fetchfieldEntry = config.getDynamicObjectCollection("fetchfieldentry");
        String key = null;
        for (DynamicObject entry : fetchfieldEntry) {
            long id = entry.getLong("fetchitem.id");
            if (itemId == id) {
                key = entry.getString("field");
                break;
            }
        }
        if (key == null) {
            return null;
        }
        // The fetch source id serves as the entity number from which the field path is resolved.
        String sourceMetaname = config.getString("fetchsource.id");
        return getTypePropertyDataTypeByPath(sourceMetaname, key);
    }

    /**
     * Date, number, id and boolean codes each accept one item type name; any other code falls back
     * to both string and enum.
     */
    public static List<String> getItemTypeList(String fieldType) {
        List<String> typeList;
        if (WTCStringUtils.equals(fieldType, ConditionFieldTypeEnum.TYPE_DATE.getCode())) {
            typeList = ImmutableList.of("date");
        } else if (WTCStringUtils.equals(fieldType, ConditionFieldTypeEnum.TYPE_NUM.getCode())) {
            typeList = ImmutableList.of("number");
        } else if (WTCStringUtils.equals(fieldType, ConditionFieldTypeEnum.TYPE_ID.getCode())) {
            typeList = ImmutableList.of("dynamicObject");
        } else if (WTCStringUtils.equals(fieldType, ConditionFieldTypeEnum.TYPE_BOOLEAN.getCode())) {
            typeList = ImmutableList.of("boolean");
        } else {
            typeList = ImmutableList.of("string", "enum");
        }
        return typeList;
    }


    /**
     * Returns the entity that owns the last segment of a dotted path. With one segment the source
     * entity itself is returned, throwing if missing. Otherwise the first segment is dropped and
     * the rest is resolved from a basedata field's base entity, or from the same source when the
     * segment is an entry. Example: 'entry.dept.name' keeps the source for entry, switches to
     * dept's base entity, then returns it for 'name'. Any other first segment gives null.
     */
    public static MainEntityType getDataEntityType(String fetchSource, String fieldCode) {
        String[] split = fieldCode.split("\\.");
        // A path made only of dots, such as '..', splits into zero parts because trailing empty
        // strings are dropped.
        if (split.length == 0)
            return null;
        if (split.length == 1) {
            return getDataEntityType(fetchSource);
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(fetchSource);
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        fieldCode = fieldCode.substring(fieldCode.indexOf('.') + 1);

        DynamicProperty property = dataEntityType.getProperty(split[0]);
        if (property instanceof BasedataProp) {
            return getDataEntityType(((BasedataProp) property).getBaseEntityId(), fieldCode);
        } else if (property instanceof EntryProp) {
            return getDataEntityType(fetchSource, fieldCode);
        } else {
            // A second lookup through getAllFields gives one more chance to find a basedata field
            // under this name before returning null.
            IDataEntityProperty iDataEntityProperty = allFields.get(split[0]);
            if (iDataEntityProperty instanceof BasedataProp) {
                return getDataEntityType(((BasedataProp) iDataEntityProperty).getBaseEntityId(), fieldCode);
            } else {
                return null;
            }
        }
    }


    /**
     * Keeps each option's full LocaleString so every language stays available; an unresolved owner
     * entity, a field that is not a combo or an empty option list gives an empty map. The last
     * segment is taken after the final dot, and a path with no dot uses the whole code.
     */
    public static Map<String, LocaleString> getComboItemLocaleMap(String fetchSource, String fieldCode) {
        Map<String, LocaleString> comboItemMap = new HashMap<>(16);
        MainEntityType entityType = getDataEntityType(fetchSource, fieldCode);
        if (entityType == null) {
            return comboItemMap;
        }
        IDataEntityProperty property = entityType.getAllFields().get(fieldCode.substring(fieldCode.lastIndexOf('.') + 1));
        if (!(property instanceof ComboProp)) {
            return comboItemMap;
        }
        ComboProp fieldValueCombo = (ComboProp) property;
        List<ValueMapItem> comboItems = fieldValueCombo.getComboItems();
        if (WTCCollections.isEmpty(comboItems)) {
            return comboItemMap;
        }
        for (ValueMapItem item : comboItems) {
            String value = item.getValue();
            LocaleString name = item.getName();
            comboItemMap.put(value, name);
        }
        return comboItemMap;
    }

    /**
     * Follows the same walk as getComboItemLocaleMap but resolves each option name in langTag and
     * finds the field through getAllFields; a field that is not a combo yields an empty map rather
     * than an error.
     */
    public static Map<String, String> getComboItemMap(String fetchSource, String fieldCode, String langTag) {
        Map<String, String> comboItemMap = new HashMap<>(16);
        MainEntityType entityType = getDataEntityType(fetchSource, fieldCode);
        if (entityType == null) {
            return comboItemMap;
        }
        Map<String, IDataEntityProperty> propertyMap = entityType.getAllFields();
        if (WTCCollections.isEmpty(propertyMap)) {
            return comboItemMap;
        }
        //属性映射
        IDataEntityProperty iDataEntityProperty = propertyMap.get(fieldCode.substring(fieldCode.lastIndexOf('.') + 1));
        // 下拉映射
        if (!(iDataEntityProperty instanceof ComboProp)) {
            return comboItemMap;
        }
        ComboProp fieldValueCombo = (ComboProp) iDataEntityProperty;
        if (fieldValueCombo == null) {
            return comboItemMap;
        }
        List<ValueMapItem> comboItems = fieldValueCombo.getComboItems();
        if (WTCCollections.isEmpty(comboItems)) {
            return comboItemMap;
        }
        for (ValueMapItem item : comboItems) {
            String value = item.getValue();
            LocaleString name = item.getName();
            // Options sharing a value overwrite earlier ones, since the map is keyed by value.
            comboItemMap.put(value, name.get(langTag));
        }
        return comboItemMap;
    }

    /**
     * fieldCode is a direct field key of fetchSource with no path walk, and the raw cache is used
     * instead of the throwing wrapper, so a null entity or a field that is not a combo gives an
     * empty map.
     */
    public static Map<String, String> getComboItemMapByField(String fetchSource, String fieldCode, String langTag) {
        Map<String, String> comboItemMap = new HashMap<>(16);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(fetchSource);
        if (entityType == null) {
            return comboItemMap;
        }
        Map<String, IDataEntityProperty> propertyMap = entityType.getAllFields();
        if (WTCCollections.isEmpty(propertyMap)) {
            return comboItemMap;
        }
        IDataEntityProperty property = propertyMap.get(fieldCode);
        if (!(property instanceof ComboProp)) {
            return comboItemMap;
        }
        ComboProp fieldValueCombo = (ComboProp) property;
        List<ValueMapItem> comboItems = fieldValueCombo.getComboItems();
        if (WTCCollections.isEmpty(comboItems)) {
            return comboItemMap;
        }
        for (ValueMapItem item : comboItems) {
            String value = item.getValue();
            LocaleString name = item.getName();
            comboItemMap.put(value, name.get(langTag));
        }
        return comboItemMap;
    }

    /**
     * True only when the schedule plan no longer exists while the job record still does; every
     * other combination gives false.
     */
    public static boolean isUpgradeFinished(String scheduleId, String jobId) {
        boolean existSchedulePlan = ScheduleService.getInstance().getObjectFactory().getScheduleDao().existed(scheduleId);
        boolean existScheduleJob = ScheduleService.getInstance().getObjectFactory().getJobDao().isExist(jobId);
        return !existSchedulePlan && existScheduleJob;
    }

    /**
     * The key is functionId, an underscore, then the JSON form of oriValue, so id 12 with a value
     * whose JSON is [1,2] gives 12_[1,2]; a null functionId is appended as the text null.
     */
    public static String getFunctionResultKey(Long functionId, Object oriValue) {
        StringBuilder builder = new StringBuilder();
        builder.append(functionId);
        builder.append("_");
        builder.append(WTCSerializationUtils.toJsonString(oriValue));
        return builder.toString();
    }
}
