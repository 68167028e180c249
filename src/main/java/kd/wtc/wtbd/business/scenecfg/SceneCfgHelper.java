/*
 * Static lookups over the scene field configuration, scene rule configuration and scene use
 * configuration entities. Each method builds its own QFilter and creates its own
 * HRBaseServiceHelper, runs a single query, and reshapes the rows into a map, a list or a single
 * object. The methods share no state, so they can be called in any order.
 */
package kd.wtc.wtbd.business.scenecfg;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.util.third.collect.Lists;

/**
 * 场景相关数据查询帮助类
 */
public class SceneCfgHelper {

    /**
     * The private constructor blocks instantiation, because every member is static.
     */
    private SceneCfgHelper(){}

    /**
     * 查询场景输入实体,排除已配置的实体
     */
    public static Map<String, String> queryInputEntityNumber(List<String> exNumberList) {
        HRBaseServiceHelper serviceHelper = HRBaseServiceHelper.create("wtbd_scenefieldcfg");
        QFilter qFilter = new QFilter("category", "=", "2");
        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray("id,number,name,belongobj", qFilter.toArray());
        // Rows whose belongobj appears in exNumberList are dropped, so exNumberList must not be
        // null. The result maps belongobj to name. When several rows share a belongobj, the merge
        // function keeps the first one met in array order.
        return Arrays.stream(dynamicObjects)
                .filter(item -> !exNumberList.contains(item.getString("belongobj")))
                .collect(Collectors.toMap(item -> item.getString("belongobj"), item -> item.getString("name"), (o1, o2) -> o1));
    }

    /**
     * 查询实体的字段
     */
    public static Map<String, String> queryCfgFieldByObj(String entityNumber) {
        HRBaseServiceHelper serviceHelper = HRBaseServiceHelper.create("wtbd_scenefieldcfg");
        QFilter qFilter = new QFilter("isleaf", "=", Boolean.TRUE);
        qFilter.and("category", "=", "1");
        qFilter.and("belongobj", "=", entityNumber);
        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray("id,number,belongobj,type", qFilter.toArray());
        // The result maps field number to field type. Collectors.toMap rejects null values, so
        // every matched row needs a type. When two rows share a number, the later row's type wins.
        return Arrays.stream(dynamicObjects).collect(Collectors.toMap(item -> item.getString("number"),
                item -> item.getString("type"), (o1, o2) -> o2));
    }

    /**
     * 查询实体的字段number
     */
    public static List<String> queryCfgFieldKeysByObj(String entityNumber) {
        HRBaseServiceHelper serviceHelper = HRBaseServiceHelper.create("wtbd_scenefieldcfg");
        QFilter qFilter = new QFilter("isleaf", "=", Boolean.TRUE);
        qFilter.and("belongobj", "=", entityNumber);
        // This query has no category filter, unlike queryCfgFieldByObj. It also sorts by index
        // ascending, so the returned numbers follow the configured field order.
        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray("id,number,belongobj,type", qFilter.toArray(),"index asc");
        return Arrays.stream(dynamicObjects).map(item -> item.getString("number")).collect(Collectors.toList());
    }

    /**
     * 根据父id查询子集或者该元素本身
     */
    public static List<DynamicObject> queryCfgFieldByParentId(long parentId){
        QFilter qFilter = new QFilter("parent", "=", parentId);
        qFilter.and("isleaf", "=", Boolean.TRUE);
        qFilter.and("category", "=", "1");
        // The trailing or on id lets the record with id parentId match as well. This is how the
        // parent itself can appear in the result alongside its leaf children.
        qFilter.or("id", "=", parentId);
        HRBaseServiceHelper serviceHelper = HRBaseServiceHelper.create("wtbd_scenefieldcfg");
        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray("id,number,name,belongobj,isleaf", qFilter.toArray());
        return Lists.newArrayList(dynamicObjects);
    }

    /**
     * 根据id查询场景数据
     */
    public static DynamicObject querySceneRuleCfgById(Long pkId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtbd_scenerulecfg");
        // Only id, name, number and issyspreset are loaded for the given primary key.
        return serviceHelper.queryOriginalOne("id,name,number,issyspreset", pkId);
    }

    /**
     * 根据id查询字段数据
     */
    public static DynamicObject queryFieldCfgById(long pkId){
        HRBaseServiceHelper serviceHelper = HRBaseServiceHelper.create("wtbd_scenefieldcfg");
        return serviceHelper.queryOriginalOne("id,name,number,belongobj,category,issyspreset", pkId);
    }

    /**
     * 根据id查询用途配置
     */
    public static DynamicObject querySceneUseCfgById(long pkId){
        HRBaseServiceHelper serviceHelper = HRBaseServiceHelper.create("wtbd_sceneusecfg");
        return serviceHelper.queryOriginalOne("id,name,number,issyspreset", pkId);
    }

    /**
     * 根据code查询取数项CFG模型数据
     */
    public static List<DynamicObject> queryRetrievalItemByCode(List<String> unicodes){
        // The in filter matches all the given unique codes in one query. Only id, way and
        // uniquecode are read.
        QFilter qFilter = new QFilter("uniquecode", "in", unicodes);
        HRBaseServiceHelper serviceHelper = HRBaseServiceHelper.create("wtbd_scenefieldcfg");
        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray("id,way,uniquecode", qFilter.toArray());
        // The array is wrapped into a new mutable list, so callers may add to it or remove from
        // it.
        return Lists.newArrayList(dynamicObjects);
    }
}
