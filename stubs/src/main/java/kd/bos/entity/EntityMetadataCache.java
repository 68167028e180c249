/*
 * Stand-in for the platform's EntityMetadataCache: entity types read from classpath files
 * metadata/<number>.json, e.g.
 *   {"name": "wtp_attendperson", "displayName": "考勤人员", "fields": [
 *      {"name": "name", "type": "text"}, {"name": "dept", "type": "basedata", "baseEntity": "haos_adminorghr"},
 *      {"name": "status", "type": "combo", "items": [{"value": "A", "name": "Active"}]},
 *      {"name": "entryentity", "type": "entry", "fields": [{"name": "qty", "type": "decimal"}]}]}
 * Types: text, muliLangText, long, integer, decimal, boolean, date, datetime, time, admindivision,
 * combo, basedata, entry. A display or option name is a text or a map by language. The key "id" is
 * implicit and Long; an "id" field sets its type instead, e.g. {"name": "id", "type": "text"} for a String key.
 * "entityName" makes a query entity over that entity. An unknown number gives null.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;

public class EntityMetadataCache {

    private static final Map<String, Optional<MainEntityType>> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String number) {
        if (number == null) {
            return null;
        }
        return CACHE.computeIfAbsent(number, EntityMetadataCache::load).orElse(null);
    }

    private static Optional<MainEntityType> load(String number) {
        try (InputStream in = Thread.currentThread().getContextClassLoader()
                .getResourceAsStream("metadata/" + number + ".json")) {
            if (in == null) {
                return Optional.empty();
            }
            JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            String entityName = json.getString("entityName");
            MainEntityType type = entityName == null ? new MainEntityType(number) : new QueryEntityType(number, entityName);
            type.setDisplayName(toLocaleString(json.get("displayName")));
            addFields(type, json.getJSONArray("fields"));
            return Optional.of(type);
        } catch (IOException e) {
            throw new IllegalStateException("metadata/" + number + ".json", e);
        }
    }

    private static void addFields(EntityType type, JSONArray fields) {
        if (fields == null) {
            return;
        }
        for (int i = 0; i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            if ("id".equals(field.getString("name"))) {
                type.setPrimaryKey(createProperty(field));
            } else {
                type.registerProperty(createProperty(field));
            }
        }
    }

    private static DynamicProperty createProperty(JSONObject field) {
        String name = field.getString("name");
        String kind = field.getString("type");
        switch (kind) {
            case "text":
            case "muliLangText":
                return new TextProp(name);
            case "long":
                return new LongProp(name);
            case "integer":
                return new IntegerProp(name);
            case "decimal":
                return new DecimalProp(name);
            case "boolean":
                return new BooleanProp(name);
            case "date":
                return new DateProp(name);
            case "datetime":
                return new DateTimeProp(name);
            case "time":
                return new TimeProp(name);
            case "admindivision":
                return new AdminDivisionProp(name);
            case "combo":
                ComboProp combo = new ComboProp(name);
                JSONArray items = field.getJSONArray("items");
                for (int i = 0; items != null && i < items.size(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    combo.getComboItems().add(new ValueMapItem(item.getString("value"), toLocaleString(item.get("name"))));
                }
                return combo;
            case "basedata":
                return new BasedataProp(name, field.getString("baseEntity"));
            case "entry":
                EntityType itemType = new EntityType(name);
                addFields(itemType, field.getJSONArray("fields"));
                return new EntryProp(name, itemType);
            default:
                throw new IllegalArgumentException("unknown field type " + kind + " of " + name);
        }
    }

    private static LocaleString toLocaleString(Object value) {
        if (value instanceof Map) {
            LocaleString ls = new LocaleString();
            ((Map<?, ?>) value).forEach((k, v) -> ls.put(String.valueOf(k), v == null ? null : v.toString()));
            return ls;
        }
        if (value == null) {
            return null;
        }
        LocaleString ls = new LocaleString();
        ls.put(LocaleString.DEFAULT_LANG, value.toString());
        return ls;
    }
}
