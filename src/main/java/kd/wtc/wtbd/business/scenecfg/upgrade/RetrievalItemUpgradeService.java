/*
 * Migrates the retrieval items of scenes into retrieval items (wtbd_scenefieldcfg) and into the
 * group and item entries of scene rules (wtbd_scenerulecfg), and writes a change log row for each
 * saved object. process loads the scenes from getUpgradeDate and indexes the numberx values of all
 * existing items. It builds parameter info for each scene tag, then handles each tag in uniqueTags
 * in its own transaction: it creates or reuses items, merges them into the rule, saves, calls the
 * upgradeConditionValue hook, and logs. The constructor's maps are keyed by scene tag and shared
 * by every step, so each tag processed needs entries in them.
 */
package kd.wtc.wtbd.business.scenecfg.upgrade;

import com.google.common.collect.Lists;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbd.common.constants.retrieval.PreDataRetrievalGroup;
import kd.wtc.wtbs.common.enums.CtrlStrategyEnum;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCOrgUnitServiceHelper;
import kd.wtc.wtbs.common.util.WTCStringUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Description: 规则题升级次抽象类
 */
public abstract class RetrievalItemUpgradeService {

    private static final Log LOG = LogFactory.getLog(RetrievalItemUpgradeService.class);

    /**
     * Three helpers over the retrieval groups, the retrieval items (which carry numberx,
     * uniquecode and parent) and the scene rules, whose entryentity rows point to groups and whose
     * subentryentity rows point to items.
     */
    private final HRBaseServiceHelper retrievalGroupHelper =
        new HRBaseServiceHelper("wtbd_retrievalgroup");
    private final HRBaseServiceHelper sceneBaseHelper =
        new HRBaseServiceHelper("wtbd_scenefieldcfg");
    private final HRBaseServiceHelper sceneRuleHelper =
        new HRBaseServiceHelper("wtbd_scenerulecfg");

    /**
     * Seven placeholders, bound in insertLog in this order: generated id, number, entry id, old
     * value, new value, log type and modify time.
     */
    private static final String INSERT_SQL =
        "insert into t_wtbd_sceneinputlog(fid,fnumber,fentryid,folddynprop,fnewdynprop,ftype,fmodifytime) "
            + "values(?,?,?,?,?,?,?);";

    // 前置规则题分组的id
    private static final Long PRE_RULE_SCENE_CONDITION_ID = 1925628769997948928L;

    /**
     * Every non-preset item of a scene is put under this group, and its numberx prefixes the
     * "param" value in getIdToParamInfoMap.
     */
    private Map<String, Long> sceneToBasePropertyGroupIdMap = new HashMap<>();// 基础属性组id
    /**
     * Keyed by the tag of a condition scene; the value is the tag of the scene whose parameter
     * info and scene data that condition scene reuses.
     */
    private Map<String, String> conditionIdMap = new HashMap<>();// 条件单象id-场景投影的id
    /**
     * Inserted between "CT$A$A$" and the new parameter code to form an item's unique code in
     * setFiled.
     */
    private Map<String, String> sceneToUnicodePrefixMap = new HashMap<>();
    /**
     * Scene tag to the id of the rule to update. A tag missing here makes the unboxing to long
     * throw, which rolls back that tag.
     */
    private Map<String, Long> sceneToRetrievalRuleIdMap = new HashMap<>();
    /**
     * The second fixed group that buildSceneRule loads with the base property group, so its items
     * also get a rule entry.
     */
    private Map<String, Long> sceneToBaseDataGroupIdMap = new HashMap<>();
    // 待升级的场景标识
    private List<String> uniqueTags = new ArrayList<>();
    // 以 _ 加四位数字结尾的去重编码
    private static final String REPEAT_NUMBERX_SUFFIX = ".*_\\d{4}$";

    /**
     * Supplies the scenes to upgrade. When the list is empty, process returns true without
     * touching any data.
     */
    protected abstract List<RetrievaUpScene> getUpgradeDate();

    /**
     * 开始执行升级
     *
     * @return true或false(true表示成功,可继续执行, false表示失败,不可继续执行)
     */
    public boolean process() {
        LOG.info("SceneToRetrievalItemUpgradeService start process...");
        // The method only returns true or throws, so callers see a failure as a KDBizException and
        // not as false.
        return upgradeSceneToRetrievalRule();
    }

    /**
     * 将规则题升级
     *
     * @return 是否成功
     */
    private boolean upgradeSceneToRetrievalRule() {

        List<RetrievaUpScene> retrievaUpScenes = getUpgradeDate();
        if (WTCCollections.isEmpty(retrievaUpScenes)) {
            return true;
        }
        // Loads every existing item with no filter. numberxMap maps each numberx to the ids that
        // use it, and getUniqueNumberX adds to it as codes are assigned, so later scenes in the
        // same run see codes given out earlier.
        DynamicObject[] existItemDys = sceneBaseHelper.query("id,numberx", new QFilter[] {});
        Map<String, List<Long>> numberxMap = new HashMap<>();
        Arrays.stream(existItemDys).forEach(itemDy -> {
            String numberx = itemDy.getString("numberx");
            if (!numberxMap.containsKey(numberx)) {
                numberxMap.put(numberx, new ArrayList<>(1));
            }
            numberxMap.get(numberx).add(itemDy.getLong("id"));
        });

        // Keyed by unique tag, so a repeated tag keeps the last scene. getIdToParamInfoMap later
        // adds entries for condition scenes to this same map.
        Map<String, RetrievaUpScene> sceneDyMaps = new HashMap<>(16);
        retrievaUpScenes.forEach(baseDy -> sceneDyMaps.put(baseDy.getUniqueTag(), baseDy));
        // 组装参数信息（场景id-参数编码-参数信息）
        Map<String, Map<String, Map<String, String>>> idToParamInfoMap =
            getIdToParamInfoMap(uniqueTags, sceneDyMaps);
        // The guard skips the JSON serialisation of the whole map when debug logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug("idToParamInfoMap={}", SerializationUtils.toJsonString(idToParamInfoMap));
        }

        // 循环处理规则题
        for (String uniqueTag : uniqueTags) {
            // Each tag gets its own TX.required scope. An exception marks it for rollback and is
            // rethrown as KDBizException, which ends the loop, so later tags are not attempted.
            TXHandle txHandle = TX.required();
            try {
                // 升级分组
                upgradeSceneToRetrievalRule(sceneDyMaps.get(uniqueTag), idToParamInfoMap, uniqueTag,
                    numberxMap);

                // 升级条件单象值
                upgradeConditionValue(uniqueTag, idToParamInfoMap);

                // 添加日志
                RetrievaUpScene retrievaUpScene = sceneDyMaps.get(uniqueTag);
                // The scene's own row records the full scene JSON with type scenejson_upgrade. It
                // is written last, inside the same transaction as the rule and items.
                List<ChangeValueLogVo> changeValueLogVoList = new ArrayList<>(1);
                changeValueLogVoList.add(new ChangeValueLogVo(retrievaUpScene.getNumber(),
                    retrievaUpScene.getId(), "", SerializationUtils.toJsonString(retrievaUpScene)));
                insertLog(changeValueLogVoList, "scenejson_upgrade");
            } catch (Exception ex) {
                // The rollback mark must come before the close in finally, so that closing undoes
                // the items, rule and log rows already written for this tag.
                txHandle.markRollback();
                LOG.warn("SceneToRetrievalItemUpgradeService process  error ...", ex);
                throw new KDBizException(ex,
                    new ErrorCode("SceneToRetrievalItemUpgradeService.process", ex.getMessage()));
            } finally {
                txHandle.close();
            }
        }

        // Reached only when every tag finished without an exception.
        return true;
    }

    /**
     * The maps and list are kept as given, not copied, and getIdToParamInfoMap reads them without
     * changing them.
     */
    RetrievalItemUpgradeService(Map<String, Long> sceneToBasePropertyGroupIdMap,
        Map<String, String> conditionIdMap, Map<String, String> sceneToUnicodePrefixMap,
        Map<String, Long> sceneToRetrievalRuleIdMap, Map<String, Long> sceneToBaseDataGroupIdMap,
        List<String> uniqueTags) {
        this.sceneToBasePropertyGroupIdMap = sceneToBasePropertyGroupIdMap;
        this.conditionIdMap = conditionIdMap;
        this.sceneToUnicodePrefixMap = sceneToUnicodePrefixMap;
        this.sceneToRetrievalRuleIdMap = sceneToRetrievalRuleIdMap;
        this.sceneToBaseDataGroupIdMap = sceneToBaseDataGroupIdMap;
        this.uniqueTags = uniqueTags;
    }

    /**
     * Used only to draw the four-digit suffix in getUniqueNumberX.
     */
    private final SecureRandom random = new SecureRandom();

    /**
     * 场景参数处理规则题分组信息
     *
     * @param sceneTags [sceneTag] 场景Id集合
     * @return 此场景对应的[参数]分组信息 key为场景id
     */
    protected Map<String, Map<String, Map<String, String>>> getIdToParamInfoMap(List<String> sceneTags,
        Map<String, RetrievaUpScene> sceneDyMaps) {
        // The result is scene tag, then new parameter code, then an info map with the keys param,
        // param1, displayName, sceneName and type.
        Map<String, Map<String, Map<String, String>>> idToParamInfoMap = new HashMap<>(16);
        // 构建参数信息（场景id-参数编码-参数信息）
        for (String sceneId : sceneTags) {
            // A tag with no scene data gets no entry here; it can still receive one in the
            // condition-scene pass below.
            if (!sceneDyMaps.containsKey(sceneId)) {
                continue;
            }
            // 基础数据属性组Id
            long basePropertyGroup = sceneToBasePropertyGroupIdMap.get(sceneId);
            Map<String, Map<String, String>> inputMap = new HashMap<>(16);

            List<RetrivalItemVo> sceneInputParams = sceneDyMaps.get(sceneId).getRetrivalItemVoList();
            for (RetrivalItemVo retrivalItemVo : sceneInputParams) {
                boolean isPreset = retrivalItemVo.isPreset();
                // Preset items are skipped here and in buildRetrievalItem alike, so the keys built
                // here line up with the items that are created.
                if (isPreset) {
                    continue;
                }
                String inputParamType = retrivalItemVo.getInputParamType();
                // param: 组编码.新参数编码 param1: 旧参数编码 displayName/sceneName: 项目名称
                // type:项目类型
                Map<String, String> paramInfo = new HashMap<>(5);
                // Only the five simple types produce info; any other type is left out, as in the
                // switch in buildRetrieval.
                switch (inputParamType) {
                    case "string":
                    case "number":
                    case "boolean":
                    case "date":
                    case "enum":
                        // 组编码
                        DynamicObject basePropertyGroupDy =
                            retrievalGroupHelper.loadSingle(basePropertyGroup);

                        // The group is reloaded for every item. For example, group numberx "g1"
                        // and new parameter "age" give param "g1.age", while the map key stays
                        // "age".
                        paramInfo.put("param", basePropertyGroupDy.get("numberx") + "."
                            + retrivalItemVo.getNewParam());

                        paramInfo.put("param1", retrivalItemVo.getOldParam());
                        paramInfo.put("displayName", retrivalItemVo.getName());
                        paramInfo.put("sceneName", retrivalItemVo.getName());
                        paramInfo.put("type", inputParamType);
                        // If two items in one scene share a new parameter code, the later one
                        // overwrites the earlier.
                        inputMap.put(retrivalItemVo.getNewParam(), paramInfo);
                        break;
                    default:
                        break;
                }
            }
            idToParamInfoMap.put(sceneId, inputMap);
        }
        // 这里是当前处理场景Id的问题,存在条件单象场景(自定义的规则条件配置)
        // <条件单象id-场景投影的id>
        for (String sceneId : sceneTags) {
            // This runs as a second pass, so every projected scene's info already exists no matter
            // where it sits in sceneTags. The projected tag must have been built in the first
            // pass, because its value is read straight from idToParamInfoMap.
            if (conditionIdMap.containsKey(sceneId)) {
                // 复用映射场景的参数信息及场景数据
                idToParamInfoMap.put(sceneId, idToParamInfoMap.get(conditionIdMap.get(sceneId)));
                // This also replaces the caller's scene data, so the main loop's
                // sceneDyMaps.get(tag) returns the projected scene for a condition tag.
                sceneDyMaps.put(sceneId, sceneDyMaps.get(conditionIdMap.get(sceneId)));
            }
        }
        return idToParamInfoMap;
    }

    /**
     * 补偿场景，将规则项及规则分组存入单据
     * @param sceneDy 场景
     * @param idToParamInfoMap 场景id-参数编码-参数信息
     */
    protected boolean upgradeSceneToRetrievalRule(RetrievaUpScene sceneDy,
        Map<String, Map<String, Map<String, String>>> idToParamInfoMap, String sourceSceneId,Map<String, List<Long>> numberxMap) {
        // Filled by buildRetrievalItem, then filtered, merged into the rule, saved and logged.
        List<DynamicObject> dyItemList = new ArrayList<>(16);
        List<DynamicObject> dyGroupList = new ArrayList<>(16);

        // 构建检索项
        buildRetrievalItem(sceneDy, dyItemList, dyGroupList, sourceSceneId, numberxMap);
        // 规则项
        long ruleId = sceneToRetrievalRuleIdMap.get(sourceSceneId);
        // 首先查询出规则
        DynamicObject ruleDy = sceneRuleHelper.loadDynamicObject(new QFilter[] {
            new QFilter("id", "=", ruleId)});
        // With no rule, the method returns before any save, so the items built above are dropped
        // and no rtvlrule_upgrade rows are written; the caller still writes the scene log row.
        if (ruleDy == null) {
            LOG.warn("SceneToRetrievalItemUpgradeService sceneRule is empty");
            return true;
        }
        // Snapshot taken before buildSceneRule changes ruleDy; it becomes the old value of the
        // rule's log row.
        String beforeRuleData = SerializationUtils.toJsonString(ruleDy);

        // Items with an empty numberx are neither attached to the rule, nor saved, nor logged.
        dyItemList = dyItemList.stream()
            .filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("numberx"))).collect(Collectors.toList());
        buildSceneRule(dyItemList, dyGroupList, ruleDy, idToParamInfoMap, sourceSceneId);

        LOG.info("SceneToRetrievalItemUpgradeService start ...");
        // Groups, items and rule are all saved inside the caller's transaction, so a failure in
        // any save or in the later log insert undoes all three.
        retrievalGroupHelper.save(dyGroupList.toArray(new DynamicObject[] {}));
        sceneBaseHelper.save(dyItemList.toArray(new DynamicObject[] {}));
        sceneRuleHelper.saveOne(ruleDy);
        LOG.info("SceneToRetrievalItemUpgradeService end ...");

        // One rtvlrule_upgrade row for each saved item and group, plus one for the rule that
        // carries its before and after JSON.
        List<ChangeValueLogVo> changeValueLogVoList = new ArrayList<>(10);
        dyItemList.forEach(dyItem -> changeValueLogVoList.add(new ChangeValueLogVo(
            dyItem.getString("number"), dyItem.getLong("id"),
            SerializationUtils.toJsonString(dyItem), StringUtils.EMPTY)));
        dyGroupList.forEach(dyGroup -> changeValueLogVoList.add(new ChangeValueLogVo(
            dyGroup.getString("number"), dyGroup.getLong("id"),
            SerializationUtils.toJsonString(dyGroup), StringUtils.EMPTY)));
        changeValueLogVoList.add(new ChangeValueLogVo(ruleDy.getString("number"),
            ruleDy.getLong("id"), SerializationUtils.toJsonString(ruleDy), beforeRuleData));
        insertLog(changeValueLogVoList, "rtvlrule_upgrade");
        return true;
    }

    /**
     * Writes one row per entry in a single batch; an empty list writes nothing and does not touch
     * the database.
     */
    protected void insertLog(List<ChangeValueLogVo> changeValueLogVoList, String type) {
        // 数据日志落库
        if (WTCCollections.isEmpty(changeValueLogVoList)) {
            return;
        }
        // Ids are made in one call and matched to entries by index, so ids[i] belongs to the i-th
        // entry.
        long[] ids = DB.genGlobalLongIds(changeValueLogVoList.size());
        List<Object[]> logParamList = new ArrayList<>(changeValueLogVoList.size());
        // Taken once, so every row in the batch shares the same modify time.
        Date modifyTime = new Date();
        for (int i = 0; i < changeValueLogVoList.size(); i++) {
            ChangeValueLogVo value = changeValueLogVoList.get(i);
            Object[] param = new Object[] {ids[i], value.getNumber(), value.getEntryId(),
                value.getOldValue(), value.getNewValue(), type, modifyTime};
            logParamList.add(param);
        }

        // The log table is written through the "wtc" route, which is separate from the helpers
        // used for the saves.
        DBRoute wtcDbRoute = new DBRoute("wtc");
        int[] batch = HRDBUtil.executeBatch(wtcDbRoute, INSERT_SQL, logParamList);
        LOG.info("SceneToRetrievalItemUpgradeService.upgrade t_wtbd_sceneinputlog is success size:{}",
            batch.length);
        LOG.info("SceneToRetrievalItemUpgradeService.upgrade t_wtbd_sceneinputlog is :{}", ids);
    }

    /**
     * 构建场景规则
     *
     * @param dyItemList 检索项DynamicObject
     * @param dyGroupList 检索项分组DynamicObject
     * @param ruleDy 规则项DynamicObject
     * @param idToParamInfoMap 场景id-参数编码-参数信息
     */
    private void buildSceneRule(List<DynamicObject> dyItemList, List<DynamicObject> dyGroupList,
        DynamicObject ruleDy, Map<String, Map<String, Map<String, String>>> idToParamInfoMap,
        String sourceSceneId) {
        // 按分组id对检索项分组
        Map<Long, List<DynamicObject>> map = dyItemList.stream()
            .collect(Collectors.groupingBy(dy -> dy.getLong("parent")));
        // If the scene has no parameter info, no entries are merged and the caller saves the rule
        // unchanged.
        if (WTCCollections.isEmpty(idToParamInfoMap.get(sourceSceneId))) {
            return;
        }
        // 加入场景的基础属性组和基础数据组
        List<Long> fixedGroupIds = new ArrayList<>();
        // The scene's fixed groups are added so that items placed under them get entries, even
        // though they were not built into dyGroupList.
        fixedGroupIds.add(sceneToBasePropertyGroupIdMap.get(sourceSceneId));
        fixedGroupIds.add(sceneToBaseDataGroupIdMap.get(sourceSceneId));
        DynamicObject[] fixedGroupDys = retrievalGroupHelper.loadDynamicObjectArray(new QFilter[] {
            new QFilter("id", "in", fixedGroupIds)});

        // Because this is a HashSet, new group entries are appended in the set's iteration order,
        // not in the order of the list.
        Set<DynamicObject> allDyGroupList = new HashSet<>(dyGroupList);
        allDyGroupList.addAll(Arrays.stream(fixedGroupDys).collect(Collectors.toSet()));
        for (DynamicObject groupDy : allDyGroupList) {

            String inputNumber = groupDy.getString("numberx");
            long groupId = groupDy.getLong("id");
            // Groups with no item in this batch are skipped, so no empty group entry is added.
            List<DynamicObject> dynamicObjects = map.get(groupId);
            if (dynamicObjects == null) {
                continue;
            }

            DynamicObjectCollection dynamicObjectCollection = ruleDy.getDynamicObjectCollection("entryentity");

            // An entry already pointing at this group through inputobject.id is reused; otherwise
            // a new entry of type dynamicObject is appended.
            List<DynamicObject> existGroupDys = dynamicObjectCollection.stream().filter(entry -> entry.getLong("inputobject.id") == groupId).collect(Collectors.toList());
            DynamicObject dynamicObject;
            if(WTCCollections.isEmpty(existGroupDys)) {
                dynamicObject = dynamicObjectCollection.addNew();
                dynamicObject.set("inputnumber", inputNumber);
                dynamicObject.set("inputname", groupDy.getString("name"));
                dynamicObject.set("inputobject", groupDy);
                dynamicObject.set("inputparamstype", "dynamicObject");
                dynamicObject.set("seq", dynamicObjectCollection.size());
            }else{
                dynamicObject = existGroupDys.get(0);
            }
            DynamicObjectCollection subEntryEntity = dynamicObject.getDynamicObjectCollection("subentryentity");
            for (DynamicObject item : dynamicObjects) {
                long itemId = item.getLong("id");
                // Sub-entries are matched by fieldid.id. A match is updated in place and keeps its
                // seq; otherwise a new sub-entry is appended.
                List<DynamicObject> existItemDys = subEntryEntity.stream().filter(entry -> entry.getLong("fieldid.id") == itemId).collect(Collectors.toList());
                DynamicObject subDy = WTCCollections.isNotEmpty(existItemDys)?existItemDys.get(0):subEntryEntity.addNew();
                int seq = WTCCollections.isNotEmpty(existItemDys)?existItemDys.get(0).getInt("seq"):subEntryEntity.size();
                subDy.set("fieldid", item);
                // 默认将旧的参数固化,即默认param1
                // param: 组编码.新参数编码 param1: 旧参数编码 displayName/sceneName: 项目名称 type:项目类型
                String key = item.getString("numberx");
                // For an item in a custom group the key is group numberx plus "." plus the item's
                // number. For other items the key is numberx; if it ends in "_dddd" and is not
                // itself a key, the suffix is cut off, so "age_4821" becomes "age".
                if (isCustomGroup(item)) {
                    key = inputNumber + '.' + item.getString("number");
                }else if(key.matches(REPEAT_NUMBERX_SUFFIX) && !idToParamInfoMap.get(sourceSceneId).containsKey(key)) {
                    key = key.substring(0, key.length()-5);
                }
                // Without matching info the sub-entry keeps only the fieldid set just above.
                if (!idToParamInfoMap.get(sourceSceneId).containsKey(key)) {
                    continue;
                }
                Map<String, String> paramInfo = idToParamInfoMap.get(sourceSceneId).get(key);
                // A param built from the bare key names the item that holds that numberx, so a
                // suffixed item such as age_4821 puts its own numberx in the param.
                if (HRStringUtils.equals(paramInfo.get("param"), inputNumber + '.' + key)) {
                    paramInfo.put("param", inputNumber + '.' + item.getString("numberx"));
                }
                // displayName is first read as a JSON map of locale to text. If that parse throws,
                // the raw string becomes a single LocaleString; an empty name clears the field.
                if (HRStringUtils.isNotEmpty(paramInfo.get("displayName"))) {
                    try {
                        Map<String, String> nameMap =
                            SerializationUtils.fromJsonString(paramInfo.get("displayName"), Map.class);
                        subDy.set("fielddisplayname", LocaleString.fromMap(nameMap));
                    } catch (Exception ignore) {
                        subDy.set("fielddisplayname",
                            new LocaleString(paramInfo.get("displayName")));
                    }
                } else {
                    subDy.set("fielddisplayname", null);
                }
                // param1 holds the old parameter code, so the rule goes on resolving the old
                // parameter by default.
                subDy.set("param1", paramInfo.get("param1"));
                subDy.set("fieldissyspreset", false);
                subDy.set("seq", seq);
            }
        }
        // 处理规则中已有的分组分录
        DynamicObjectCollection dynamicObjectCollection = ruleDy.getDynamicObjectCollection("entryentity");
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            if (dynamicObject == null) {
                continue;
            }
            Long id = dynamicObject.getLong("inputobject.id");
            List<DynamicObject> dynamicObjects = map.get(id);
            if (dynamicObjects == null) {
                continue;
            }
            DynamicObjectCollection subEntryEntity = dynamicObject.getDynamicObjectCollection("subentryentity");
            for (DynamicObject item : dynamicObjects) {
                // Here the group code comes from the entry's referenced inputobject rather than
                // from a loaded group object.
                String inputNumber = dynamicObject.getString("inputobject.numberx");
                long itemId = item.getLong("id");
                List<DynamicObject> existItemDys = subEntryEntity.stream().filter(entry -> entry.getLong("fieldid.id") == itemId).collect(Collectors.toList());
                DynamicObject subDy = WTCCollections.isNotEmpty(existItemDys)?existItemDys.get(0):subEntryEntity.addNew();
                int seq = WTCCollections.isNotEmpty(existItemDys)?existItemDys.get(0).getInt("seq"):subEntryEntity.size();
                // 默认将旧的参数固化,即默认param1
                subDy.set("fieldid", item);
                String key = item.getString("numberx");
                if (isCustomGroup(item)) {
                    key = inputNumber + '.' + item.getString("number");
                }else if(key.matches(REPEAT_NUMBERX_SUFFIX) && !idToParamInfoMap.get(sourceSceneId).containsKey(key)) {
                    key = key.substring(0, key.length()-5);
                }
                if (!idToParamInfoMap.get(sourceSceneId).containsKey(key)) {
                    continue;
                }

                Map<String, String> paramInfo = idToParamInfoMap.get(sourceSceneId).get(key);
                if (HRStringUtils.isNotEmpty(paramInfo.get("displayName"))) {
                    try {
                        Map<String, String> nameMap =
                            SerializationUtils.fromJsonString(paramInfo.get("displayName"), Map.class);
                        subDy.set("fielddisplayname", LocaleString.fromMap(nameMap));
                    } catch (Exception ignore) {
                        subDy.set("fielddisplayname",
                            new LocaleString(paramInfo.get("displayName")));
                    }
                } else {
                    subDy.set("fielddisplayname", null);
                }
                subDy.set("param1", paramInfo.get("param1"));
                subDy.set("fieldissyspreset", false);
                subDy.set("seq",  seq);
            }
        }
    }

    // 上级不属于预置分组时视为自定义分组
    private boolean isCustomGroup(DynamicObject itemDy) {
        // Returns true when the parent id equals none of the nine ids CT_1300_S through CT_1308_S.
        long parentId = itemDy.getLong("parent");
        return Lists.newArrayList(PreDataRetrievalGroup.CT_1300_S,
            PreDataRetrievalGroup.CT_1301_S,
            PreDataRetrievalGroup.CT_1302_S,
            PreDataRetrievalGroup.CT_1303_S, 
            PreDataRetrievalGroup.CT_1304_S,
            PreDataRetrievalGroup.CT_1305_S,
            PreDataRetrievalGroup.CT_1306_S,
            PreDataRetrievalGroup.CT_1307_S, 
            PreDataRetrievalGroup.CT_1308_S)
            .stream().noneMatch(id -> id == parentId);
    }

    /**
     * 构建检索项
     *
     * @param sceneDy 场景
     * @param dyItemList 检索项DynamicObject
     * @param dyGroupList 分组DynamicObject
     *
     */
    private void buildRetrievalItem(RetrievaUpScene sceneDy, List<DynamicObject> dyItemList,
        List<DynamicObject> dyGroupList, String sourceSceneId, Map<String, List<Long>> numberxMap) {
        List<RetrivalItemVo> itemVos = sceneDy.getRetrivalItemVoList();
        // 默认组织
        long rootOrgId = WTCOrgUnitServiceHelper.getHRDefaultRootOrgId();
        // The root org is looked up once per scene and passed down to every item.
        for (RetrivalItemVo itemVo : itemVos) {
            boolean isPreset = itemVo.isPreset();
            if (isPreset) {
                continue;
            }
            // Only non-preset items reach buildRetrieval, each one appending at most one item to
            // dyItemList.
            buildRetrieval(itemVo, dyItemList, dyGroupList, sourceSceneId, numberxMap, rootOrgId);
        }
    }

    /**
     * 构建检索项
     *
     * @param dyItemList DynamicObject
     * @param itemVo 检索项参数
     * @param rootOrgId 默认组织
     */
    private void buildRetrieval(RetrivalItemVo itemVo, List<DynamicObject> dyItemList,
        List<DynamicObject> dyGroupList, String sourceSceneId, Map<String, List<Long>> numberxMap, long rootOrgId) {

        // 加载预置分组
        DynamicObject[] presetGroupDys = retrievalGroupHelper.loadDynamicObjectArray(new QFilter[] {
            new QFilter("id", "in",
                Lists.newArrayList(PreDataRetrievalGroup.CT_1300_S,
                    PreDataRetrievalGroup.CT_1301_S,
                    PreDataRetrievalGroup.CT_1302_S,
                    PreDataRetrievalGroup.CT_1303_S,
                    PreDataRetrievalGroup.CT_1304_S,
                    PreDataRetrievalGroup.CT_1305_S,
                    PreDataRetrievalGroup.CT_1306_S,
                    PreDataRetrievalGroup.CT_1307_S,
                    PRE_RULE_SCENE_CONDITION_ID))});
        // Indexed by id so setFiled can find the item's parent group. If the group is not among
        // those loaded, the lookup gives null and the item gets level 1 with longnumber equal to
        // its numberx.
        Map<Long, DynamicObject> presetGroupDyMap = new HashMap<>(presetGroupDys.length);
        Arrays.stream(presetGroupDys).forEach(dy -> presetGroupDyMap.put(dy.getLong("id"), dy));

        String inputTyple = itemVo.getInputParamType();

        // A fresh object is made for each item but is used only when setFiled finds no existing
        // item with the same unique code.
        DynamicObject dyItem = sceneBaseHelper.generateEmptyDynamicObject();
        // All five types go to the scene's base property group; any other type adds nothing to
        // dyItemList.
        switch (inputTyple) {
            case "string":
                // 字符串
                long groupId = sceneToBasePropertyGroupIdMap.get(sourceSceneId);
                setFiled(dyItem, itemVo, "string", groupId, dyItemList, sourceSceneId, numberxMap, rootOrgId, presetGroupDyMap);
                break;
            case "number":
                long groupId1 = sceneToBasePropertyGroupIdMap.get(sourceSceneId);
                setFiled(dyItem, itemVo, "number", groupId1, dyItemList, sourceSceneId, numberxMap, rootOrgId, presetGroupDyMap);
                // Scale "6" and tailprocessing "1" are set on dyItem after setFiled has filled the
                // common fields.
                dyItem.set("scale", "6");
                dyItem.set("tailprocessing", "1");
                break;
            case "boolean":
                long groupId2 = sceneToBasePropertyGroupIdMap.get(sourceSceneId);
                setFiled(dyItem, itemVo, "boolean", groupId2, dyItemList, sourceSceneId, numberxMap, rootOrgId, presetGroupDyMap);
                break;
            case "date":
                long groupId3 = sceneToBasePropertyGroupIdMap.get(sourceSceneId);
                setFiled(dyItem, itemVo, "date", groupId3, dyItemList, sourceSceneId, numberxMap, rootOrgId, presetGroupDyMap);
                // Date items copy the scene item's date format.
                dyItem.set("dateformat", itemVo.getDateformat());
                break;
            case "enum":
                long groupId4 = sceneToBasePropertyGroupIdMap.get(sourceSceneId);
                setFiled(dyItem, itemVo, "enum", groupId4, dyItemList, sourceSceneId, numberxMap, rootOrgId, presetGroupDyMap);
                // Enum items carry their combo values and the multiple-choice flag.
                dyItem.set("combofield", itemVo.getInputcombo());
                dyItem.set("multiple", itemVo.isMultiple());
                break;

        }
    }

    private void setFiled(DynamicObject dyItem, RetrivalItemVo itemVo, String typle, Long groupId,
        List<DynamicObject> dyItemList, String sourceSceneId, Map<String, List<Long>> numberxMap, long rootOrgId, Map<Long, DynamicObject> presetGroupDyMap) {
        // For example, prefix "P_" and new parameter "age" give the unique code "CT$A$A$P_age".
        String unicode =
            "CT$A$A$" + sceneToUnicodePrefixMap.get(sourceSceneId) + itemVo.getNewParam();
        String numberx = itemVo.getNewParam();

        // 唯一编码去重,存在则修改
        DynamicObject[] sameCodeDys = sceneBaseHelper.loadDynamicObjectArray(new QFilter[] {
            new QFilter("uniquecode", "=", unicode), new QFilter("parent", "=", groupId)});
        // An existing item with the same unique code in the same group is updated and kept under
        // its own id, and no new item is made. assigntype is filled only when it is empty.
        if (sameCodeDys != null && sameCodeDys.length > 0) {
            numberx = getUniqueNumberX(numberxMap, numberx, sameCodeDys[0].getLong("id"), sameCodeDys[0].getString("numberx"));
            sameCodeDys[0].set("numberx", numberx);
            sameCodeDys[0].set("parent", groupId);
            sameCodeDys[0].set("uniquecode", unicode);
            if(HRStringUtils.isEmpty(sameCodeDys[0].getString("assigntype"))){
                sameCodeDys[0].set("assigntype", "1");
            }
            sameCodeDys[0].set("sourcetag", "2");
            fillLevelAndCtrlFields(sameCodeDys[0], presetGroupDyMap.get(groupId), numberx, itemVo.getName(), rootOrgId);
            dyItemList.add(sameCodeDys[0]);
            return;
        }

        // The id is assigned before getUniqueNumberX so that the new id can be recorded in
        // numberxMap under its code.
        dyItem.set("id", IDService.get().genLongId());
        // 检索项
        numberx = getUniqueNumberX(numberxMap, numberx, dyItem.getLong("id"), null);
        dyItem.set("numberx", numberx);
        // number is "id" only for the dynamicObject type; the five types passed in by
        // buildRetrieval all use numberx.
        String number = "dynamicObject".equals(typle) ? "id" : numberx;
        dyItem.set("number", number);
        dyItem.set("orinumber", number);
        dyItem.set("oriname", itemVo.getName());
        dyItem.set("enable", "1");
        dyItem.set("status", "C");
        // 名称
        dyItem.set("name", itemVo.getName());
        // 唯一编码
        dyItem.set("uniquecode", unicode);
        // 计算方式
        dyItem.set("way", itemVo.getItemWay());
        // 对象类型
        dyItem.set("type", typle);
        dyItem.set("parent", groupId);
        // The creator is the current request user, read from RequestContext.
        dyItem.set("creator", RequestContext.get().getCurrUserId());
        dyItem.set("category", "1");
        dyItem.set("assigntype", "1");
        dyItem.set("sourcetag", "2");
        fillLevelAndCtrlFields(dyItem, presetGroupDyMap.get(groupId), numberx, itemVo.getName(), rootOrgId);

        dyItemList.add(dyItem);
    }

    /**
     * Since && binds tighter than ||, a suffix is added when numberx is already known and either
     * oldNumberx is null (a new item) or more than one id shares numberx and this id is among
     * them. The result is always recorded with this id.
     */
    private String getUniqueNumberX(Map<String, List<Long>> numberxMap,
        String numberx, long id, String oldNumberx) {
        // A code that already has a "_dddd" suffix is returned unchanged and is not added to
        // numberxMap.
        if(null != oldNumberx && oldNumberx.matches(REPEAT_NUMBERX_SUFFIX)) {
            return oldNumberx;
        }
        if(numberxMap.containsKey(numberx) && (numberxMap.get(numberx).size() > 1 && numberxMap.get(numberx).contains(id) || null == oldNumberx)) {
            // The code is cut to 45 characters, so with "_" and four digits (1000 to 9999) it
            // stays within 50; for example "age" becomes something like "age_3175".
            numberx = numberx.length()>45?numberx.substring(0,45):numberx;
            numberx = numberx + '_' + (random.nextInt(9000) + 1000);
        }
        if (!numberxMap.containsKey(numberx)) {
            numberxMap.put(numberx, new ArrayList<>(1));
        }
        numberxMap.get(numberx).add(id);
        return numberx;
    }

    /**
     * Sets all three org fields to the root org and uses control strategy STRATEGY_FIVE. masterid
     * copies the item's own id, so the id must already be set, which setFiled does first.
     */
    private void fillLevelAndCtrlFields(DynamicObject itemOrGroupDy,DynamicObject parentDy, String numberx, String name, long rootOrgId) {
        itemOrGroupDy.set("createorg", rootOrgId);
        itemOrGroupDy.set("useorg", rootOrgId);
        itemOrGroupDy.set("org", rootOrgId);
        itemOrGroupDy.set("ctrlstrategy", CtrlStrategyEnum.STRATEGY_FIVE.getCode());
        itemOrGroupDy.set("masterid", itemOrGroupDy.getLong("id"));
        // Level, longnumber and fullname are filled only when empty, so reused items keep theirs.
        // For example, a parent with level 2 and longnumber "G.sub" gives level 3 and "G.sub.age".
        if(itemOrGroupDy.getInt("level") == 0) {
            itemOrGroupDy.set("level",  parentDy == null ? 1 : (parentDy.getLong("level")+1));
        }
        if(WTCStringUtils.isEmpty(itemOrGroupDy.getString("longnumber"))) {
            itemOrGroupDy.set("longnumber", parentDy == null ? numberx : (parentDy.getString("longnumber") + '.' + numberx));
        }
        if(WTCStringUtils.isEmpty(itemOrGroupDy.getString("fullname"))) {
            itemOrGroupDy.set("fullname", parentDy == null ? name : (parentDy.getString("fullname") + '.' + name));
        }
    }

    /**
     * 升级条件单象值
     *
     * @param sourceSceneId 场景标识
     * @param idToParamInfoMap 场景id-参数编码-参数信息
     */
    protected void upgradeConditionValue(String sourceSceneId,Map<String, Map<String, Map<String, String>>> idToParamInfoMap) {

    }
}
