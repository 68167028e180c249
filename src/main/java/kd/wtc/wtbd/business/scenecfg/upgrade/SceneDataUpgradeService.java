/*
 * Copies field display names from HR scenes (brm_scene) into the dynprop JSON of retrieval scene
 * rule configurations (wtbd_scenerulecfg). updateSceneData loads both sides by id and pairs each
 * rule configuration with its HR scene through sceneIdMap. For each pair it builds a
 * field-name-to-display-name map from the HR input parameters, renaming fields through
 * diffMatchMap, and patches the dynprop of each rule entry. All loaded rule configurations are
 * then written back in a single update.
 */
package kd.wtc.wtbd.business.scenecfg.upgrade;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;

/**
 * 更新取数规则配置数据
 */
public class SceneDataUpgradeService {

    private static final Log LOG = LogFactory.getLog(SceneDataUpgradeService.class);

    /**
     * These are the JSON keys inside the dynprop lists. Both the HR side and the rule side use the
     * same "Name" and "fDName" keys.
     */
    private static final String FIELDNUMBER = "Name";
    private static final String FIELDDISNAME = "fDName";

    private static final String FIELDPROP = "dynprop";


    /**
     * 更新取数规则配置数据
     */
    public static void updateSceneData(Map<Long, Long> sceneIdMap,Map<Long, Map<String, String>> diffMatchMap){
        LOG.info("SceneDataUpgradeService updateSceneData start");
        if(sceneIdMap == null || sceneIdMap.size() == 0){
            LOG.info("SceneDataUpgradeService updateSceneData sceneIdMap no data");
            return;
        }
        DynamicObject[] wtcSceneInfos = getWTCSceneInfo(Lists.newArrayList(sceneIdMap.keySet()));
        DynamicObject[] hrSceneInfos = getHRSceneInfo(Lists.newArrayList(sceneIdMap.values()));
        // If either query returns nothing, no configuration is touched.
        if(wtcSceneInfos.length == 0 || hrSceneInfos.length == 0){
            LOG.info("SceneDataUpgradeService updateSceneData query no scene data,wtcSceneInfos.size:{},hrSceneInfos.size:{}",wtcSceneInfos.length,hrSceneInfos.length);
            return;
        }
        Map<Long, DynamicObject> wtcSceneMap = Arrays.stream(wtcSceneInfos)
                .collect(Collectors.toMap(item -> item.getLong("id"), Function.identity()));
        Map<Long, DynamicObjectCollection> hrSceneEntryMap = Arrays.stream(hrSceneInfos)
                .collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getDynamicObjectCollection("sceneinputparams")));
        for(Map.Entry<Long, DynamicObject> wtcSceneEntry : wtcSceneMap.entrySet()){
            Long wtcSceneId = wtcSceneEntry.getKey();
            // The rule ids come from the keys of sceneIdMap, so a null here means that key maps to
            // a null HR id.
            Long hrSceneId  = sceneIdMap.get(wtcSceneId);
            if(hrSceneId == null){
                if (LOG.isDebugEnabled()) {
                    LOG.debug("SceneDataUpgradeService no hr scene data, wtcSceneId:{},hrSceneId:{}", wtcSceneId, hrSceneId);
                }
                continue;
            }
            // An HR scene that was not loaded yields null here. It is then skipped together with
            // HR scenes that have no input parameters.
            DynamicObjectCollection hrSceneEntry = hrSceneEntryMap.get(hrSceneId);
            if(CollectionUtils.isEmpty(hrSceneEntry)){
                if (LOG.isDebugEnabled()) {
                    LOG.debug("SceneDataUpgradeService no hr scene entry data, wtcSceneId:{},hrSceneId:{}", wtcSceneId, hrSceneId);
                }
                continue;
            }
            //组装场景对应关系
            Map<String, String> sceneDiffMatchMap = diffMatchMap.get(hrSceneId);
            //转换字段名称map
            Map<String, String> fieldDisplayNameMap = convertDisplayNameMap(hrSceneEntry,sceneDiffMatchMap);
            //需要改变的字段对象
           updateWTCFieldDisplayName(wtcSceneEntry.getValue(),fieldDisplayNameMap);
        }
        // Every loaded rule configuration is updated, including ones that were skipped or left
        // unchanged.
        HRBaseServiceHelper.create("wtbd_scenerulecfg").update(wtcSceneInfos);
        LOG.info("SceneDataUpgradeService updateSceneData end");
    }


    /**
     * 更新取数规则配置
     */
    private static void updateWTCFieldDisplayName(DynamicObject wtcScene, Map<String,String> fieldDisplayNameMap){
        // Each entry's dynprop list is parsed, and fDName is overwritten only where the map holds
        // a non-empty display name. The list is reserialized even if no item changed.
        DynamicObjectCollection wtcSceneEntry = wtcScene.getDynamicObjectCollection("entryentity");
        wtcSceneEntry.forEach(entry ->{
            String dynProp = entry.getString(FIELDPROP);
            if(HRStringUtils.isNotEmpty(dynProp)){
                List<Map<String,String>> dynPropList = SerializationUtils.fromJsonStringToList(dynProp,Map.class);
                dynPropList.forEach(item -> {
                    String fieldName = item.get(FIELDNUMBER);
                    // A null or empty map leaves every item's display name as it was.
                    if(fieldDisplayNameMap != null && fieldDisplayNameMap.size() > 0){
                        String displayName = fieldDisplayNameMap.get(fieldName);
                        if (HRStringUtils.isNotEmpty(displayName)) {
                            item.put(FIELDDISNAME,displayName);
                        }
                    }
                });
                entry.set(FIELDPROP,SerializationUtils.toJsonString(dynPropList));
            }
        });
    }


    /**
     * 转换场景对应的员工信息实体对应的字段和名称map
     */
    private static Map<String,String> convertDisplayNameMap(DynamicObjectCollection hrSceneEntry, Map<String, String> sceneDiffMatchMap){
        // The display name comes from fDName and falls back to fName when fDName is empty. The
        // field name is replaced when sceneDiffMatchMap maps it to a non-empty name. Example:
        // {"Name":"empno","fName":"Emp No"} with the mapping empno to number yields number to "Emp
        // No". A later item with the same name overwrites an earlier one.
        Map<String,String> fieldDisplayNameMap = Maps.newHashMapWithExpectedSize(16);
        hrSceneEntry.forEach(entry ->{
            String inputDynProp = entry.getString("inputdynprop");
            if(HRStringUtils.isNotEmpty(inputDynProp)){
                List<Map<String,String>> dynPropList = SerializationUtils.fromJsonStringToList(inputDynProp,Map.class);
                dynPropList.forEach(item -> {
                    String fieldName = item.get(FIELDNUMBER);
                    String displayName = item.get(FIELDDISNAME);
                    if (HRStringUtils.isEmpty(displayName)) {
                        displayName = item.get("fName");
                    }
                    //表明为旧字段需要进行对应
                    if(sceneDiffMatchMap != null && sceneDiffMatchMap.size() > 0){
                        String wtcFieldName = sceneDiffMatchMap.get(fieldName);
                        if(HRStringUtils.isNotEmpty(wtcFieldName)){
                            fieldName = wtcFieldName;
                        }
                    }
                    fieldDisplayNameMap.put(fieldName,displayName);
                });
            }
        });
        return fieldDisplayNameMap;
    }


    /**
     * 获取取数场景的数据
     */
    private static DynamicObject[] getWTCSceneInfo(List<Long> wtcSceneIds){
        HRBaseServiceHelper serviceHelper = HRBaseServiceHelper.create("wtbd_scenerulecfg");
        QFilter qFilter = new QFilter("id", "in", wtcSceneIds);
        // Full objects are loaded, not just selected fields, so the entryentity collection can be
        // edited and saved back.
        return serviceHelper.loadDynamicObjectArray(qFilter.toArray());
    }

    /**
     * 根据取数规则场景id获取员工信息实体
     */
    private static DynamicObject[] getHRSceneInfo(List<Long> hrSceneIds) {
        HRBaseServiceHelper serviceHelper = HRBaseServiceHelper.create("brm_scene");
        QFilter qFilter = new QFilter("id", "in", hrSceneIds);
        // The sceneinputparams entries are loaded with each HR scene, so the caller can read
        // inputdynprop.
        return serviceHelper.loadDynamicObjectArray(qFilter.toArray());
    }

}
