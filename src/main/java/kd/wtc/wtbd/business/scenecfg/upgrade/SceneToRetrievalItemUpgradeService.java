/*
 * Migrates nine fixed feature scenes into retrieval groups, retrieval items and result-set rule
 * configurations. It then rewrites the condition JSON stored in dependent rule entities so their
 * parameters point at the new item paths. process calls upgradeSceneToRetrievalRule, which loads
 * the scenes and every stored item numberx, and builds per scene a map from input key to old and
 * new parameter path. It then handles one scene per transaction: buildRetrievalItem and
 * buildRetrieval create or update groups and items, buildSceneRule attaches them to the mapped
 * rule, upgradeConditionValue patches conditions, and insertLog writes before and after snapshots
 * to t_wtbd_sceneinputlog. A numberxMap shared by all scenes keeps the generated numberx values
 * apart.
 */
package kd.wtc.wtbd.business.scenecfg.upgrade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbd.business.retrieval.RetrievalUtil;
import kd.wtc.wtbd.common.constants.retrieval.PreDataRetrievalGroup;
import kd.wtc.wtbd.common.constants.retrieval.PreDataRetrievalRule;
import kd.wtc.wtbd.common.constants.retrieval.PreDataScene;
import kd.wtc.wtbs.common.enums.CtrlStrategyEnum;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCOrgUnitServiceHelper;
import kd.wtc.wtbs.common.util.WTCStringUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no run state beyond its helpers, lookup maps and random source. Each call to process
 * repeats the whole migration, and stored items are found again by uniquecode and parent group, so
 * a rerun updates them instead of creating duplicates.
 */
public class SceneToRetrievalItemUpgradeService {

    private static final Log LOG = LogFactory.getLog(SceneToRetrievalItemUpgradeService.class);

    // 检索项分组服务
    private final HRBaseServiceHelper retrievalGroupHelper = new HRBaseServiceHelper("wtbd_retrievalgroup");

    // 检索项服务
    private final HRBaseServiceHelper sceneBaseHelper = new HRBaseServiceHelper("wtbd_scenefieldcfg");

    // 结果集配置服务
    private final HRBaseServiceHelper sceneRuleHelper = new HRBaseServiceHelper("wtbd_scenerulecfg");

    // 特征场景服务
    private final HRBaseServiceHelper brmSceneHelper = new HRBaseServiceHelper("brm_scene");

    /**
     * Each log row holds a global id, a number, a row id, the before value, the after value, the
     * upgrade type tag and one shared timestamp; insertLog binds these seven parameters in that
     * order on the wtc route.
     */
    private static final String INSERT_SQL =
            "insert into t_wtbd_sceneinputlog(fid,fnumber,fentryid,folddynprop,fnewdynprop,ftype,fmodifytime) values(?,?,?,?,?,?,?);";

    // 规则场景id(固定值：1925628769997948928)
    private static final Long PRE_RULE_SCENE_CONDITION_ID = 1925628769997948928L;

    /**
     * Key of the field's property name in each map parsed from inputdynprop. It is looked up in
     * the entity metadata and becomes item number, orinumber, the last part of the uniquecode and
     * the suffix of the param key.
     */
    private static final String SCENE_NAME = "Name";

    /**
     * Key of the field caption, used as the item's name and oriname and as the last part of its
     * fullname.
     */
    private static final String SCENE_FNAME = "fName";

    /**
     * Key of the field display name, which getIdToParamInfoMap keeps as displayName and
     * buildSceneRule parses as a locale map or falls back to plain text.
     */
    private static final String SCENE_FDNAME = "fDName";

    // 特征场景id与结果集配置id的对应关系
    private final Map<Long, Long> sceneToRetrievalRuleIdMap = new HashMap<Long, Long>() {
        {
            // Every scene in the processed id list needs an entry here, because the per-scene
            // upgrade unboxes the looked-up rule id into a long.
            put(PreDataScene.SCENE_1010_S, PreDataRetrievalRule.PD_1090_S);
            put(PreDataScene.SCENE_1020_S, PreDataRetrievalRule.PD_1100_S);
            put(PreDataScene.SCENE_1030_S, PreDataRetrievalRule.PD_1110_S);
            put(PreDataScene.SCENE_1040_S, PreDataRetrievalRule.PD_1120_S);
            put(PreDataScene.SCENE_1050_S, PreDataRetrievalRule.PD_1130_S);
            put(PreDataScene.SCENE_1060_S, PreDataRetrievalRule.PD_1140_S);
            put(PreDataScene.SCENE_1070_S, PreDataRetrievalRule.PD_1150_S);
            put(PreDataScene.SCENE_1080_S, PreDataRetrievalRule.PD_1160_S);
            put(PreDataScene.SCENE_1090_S, PreDataRetrievalRule.PD_1170_S);
        }
    };

    // 特征场景id与基础属性分组的对应关系
    private final Map<Long, Long> sceneToBasePropertyGroupIdMap = new HashMap<Long, Long>() {
        {
            // Several scenes share a group; for example 1020, 1030 and 1040 all use CT_1302_S.
            // Their simple-typed items therefore land in one group and are told apart by the scene
            // prefix in their uniquecode.
            put(PreDataScene.SCENE_1010_S, PreDataRetrievalGroup.CT_1300_S);
            put(PreDataScene.SCENE_1020_S, PreDataRetrievalGroup.CT_1302_S);
            put(PreDataScene.SCENE_1030_S, PreDataRetrievalGroup.CT_1302_S);
            put(PreDataScene.SCENE_1040_S, PreDataRetrievalGroup.CT_1302_S);
            put(PreDataScene.SCENE_1050_S, PreDataRetrievalGroup.CT_1306_S);
            put(PreDataScene.SCENE_1060_S, PreDataRetrievalGroup.CT_1306_S);
            put(PreDataScene.SCENE_1070_S, PreDataRetrievalGroup.CT_1306_S);
            put(PreDataScene.SCENE_1080_S, PreDataRetrievalGroup.CT_1304_S);
            put(PreDataScene.SCENE_1090_S, PreDataRetrievalGroup.CT_1304_S);
        }
    };

    // 特征场景id与基础数据分组的对应关系
    private final Map<Long, Long> sceneToBaseDataGroupIdMap = new HashMap<Long, Long>() {
        {
            put(PreDataScene.SCENE_1010_S, PreDataRetrievalGroup.CT_1301_S);
            put(PreDataScene.SCENE_1020_S, PreDataRetrievalGroup.CT_1303_S);
            put(PreDataScene.SCENE_1030_S, PreDataRetrievalGroup.CT_1303_S);
            put(PreDataScene.SCENE_1040_S, PreDataRetrievalGroup.CT_1303_S);
            put(PreDataScene.SCENE_1050_S, PreDataRetrievalGroup.CT_1307_S);
            put(PreDataScene.SCENE_1060_S, PreDataRetrievalGroup.CT_1307_S);
            put(PreDataScene.SCENE_1070_S, PreDataRetrievalGroup.CT_1307_S);
            put(PreDataScene.SCENE_1080_S, PreDataRetrievalGroup.CT_1305_S);
            put(PreDataScene.SCENE_1090_S, PreDataRetrievalGroup.CT_1305_S);
        }
    };

    // 特征场景id与复用其入参配置的特征场景id的对应关系
    private final Map<Long, Long> conditionIdMap = new HashMap<Long, Long>() {
        {
            // Only scene 1070 reuses another scene's inputs. getIdToParamInfoMap builds 1070's
            // param map from 1040's inputs with 1070's groups and copies 1040's scene object under
            // 1070's id, so 1070's items are built from 1040's input params but placed in 1070's
            // groups and rule with 1070's prefix.
            put(PreDataScene.SCENE_1070_S, PreDataScene.SCENE_1040_S);
        }
    };

    /**
     * Per-scene prefix placed after CT$A$A$ in each item's uniquecode. setFiled and buildRetrieval
     * find an item from an earlier run by this code together with its parent group, so changing a
     * prefix makes later runs create new items instead of updating the old ones.
     */
    private final Map<Long, String> sceneToUnicodePrefixMap = new HashMap<Long, String>() {
        {
            put(PreDataScene.SCENE_1010_S, "QT$");
            put(PreDataScene.SCENE_1020_S, "TP1$");
            put(PreDataScene.SCENE_1030_S, "TP2$");
            put(PreDataScene.SCENE_1040_S, "TP3$");
            put(PreDataScene.SCENE_1050_S, "VA1$");
            put(PreDataScene.SCENE_1060_S, "VA2$");
            put(PreDataScene.SCENE_1070_S, "VA3$");
            put(PreDataScene.SCENE_1080_S, "EX1$");
            put(PreDataScene.SCENE_1090_S, "EX2$");
        }
    };

    /**
     * Matches a numberx that ends in an underscore and four digits, which is the shape
     * getUniqueNumberX produces. For example leave_4821 matches and leave does not; buildSceneRule
     * removes the last five characters of a match to recover the scene key.
     */
    private static final String REPEAT_NUMBERX_SUFFIX = ".*_\\d{4}$";

    /**
     * Source of the numberx suffixes; nextInt(9000) + 1000 always yields a value from 1000 to
     * 9999, so a suffix is always exactly four digits.
     */
    private final SecureRandom random = new SecureRandom();

    /**
     * Always returns true when it finishes; a failure surfaces as a KDBizException thrown from the
     * per-scene loop, never as false.
     */
    public boolean process() {
        LOG.info("SceneToRetrievalItemUpgradeService start process...");
        return upgradeSceneToRetrievalRule();
    }

    /**
     * @Description 逐个特征场景升级为检索规则，并升级相关规则的条件配置
     * @Return boolean
     */
    private boolean upgradeSceneToRetrievalRule() {
        // The nine ids fix both which scenes are loaded and the order in which they are processed
        // and claim numberx values.
        List<Long> ids = new ArrayList<>(16);
        ids.addAll(Lists.newArrayList(PreDataScene.SCENE_1010_S, PreDataScene.SCENE_1020_S,
            PreDataScene.SCENE_1030_S, PreDataScene.SCENE_1040_S, PreDataScene.SCENE_1050_S,
            PreDataScene.SCENE_1060_S, PreDataScene.SCENE_1070_S, PreDataScene.SCENE_1080_S,
            PreDataScene.SCENE_1090_S));
        QFilter[] qFilters = new QFilter[] {new QFilter("id", "in", ids)};
        DynamicObject[] baseDys = brmSceneHelper.loadDynamicObjectArray(qFilters);
        // With no result the run ends at once and reports success.
        if (baseDys == null) {
            return true;
        }
        // All stored items, read with no filter, seed numberxMap so that generated names avoid
        // values already in the database. Several items can share one numberx, which is why each
        // key maps to a list of ids.
        DynamicObject[] existItemDys = sceneBaseHelper.query("id,numberx", new QFilter[] {});
        final Map<String, List<Long>> numberxMap = new HashMap<>();
        Arrays.stream(existItemDys).forEach(itemDy -> {
            String numberx = itemDy.getString("numberx");
            if (!numberxMap.containsKey(numberx)) {
                numberxMap.put(numberx, new ArrayList<>(1));
            }
            numberxMap.get(numberx).add(itemDy.getLong("id"));
        });
        // Keyed by scene id. getIdToParamInfoMap later puts 1040's scene object under 1070's id,
        // and the loop below uses that substituted object.
        final Map<Long, DynamicObject> sceneDyMaps = new HashMap<>(16);
        Arrays.stream(baseDys).forEach(baseDy -> sceneDyMaps.put(baseDy.getLong("id"), baseDy));
        // 构建特征场景数据
        final Map<Long, Map<String, Map<String, String>>> idToParamInfoMap =
                getIdToParamInfoMap(ids, sceneDyMaps);
        // The guard keeps the serialization of the whole map from running unless debug logging is
        // on.
        if (LOG.isDebugEnabled()) {
            LOG.debug("idToParamInfoMap={}", SerializationUtils.toJsonString(idToParamInfoMap));
        }
        // Each scene gets its own transaction handle covering its items, groups, rule, patched
        // conditions and logs, while numberxMap and idToParamInfoMap carry over from one scene to
        // the next.
        for (long id : ids) {
            TXHandle txHandle = TX.required();
            try {
                // 升级场景数据
                upgradeSceneToRetrievalRule(sceneDyMaps.get(id), idToParamInfoMap, id, numberxMap);
                // 升级场景的条件配置
                upgradeConditionValue(id, idToParamInfoMap);
                // 记录原场景的日志数据
                DynamicObject sceneDy = sceneDyMaps.get(id);
                // The scene object's JSON is logged with an empty after value and the JSON as
                // before value, tagged scenejson_upgrade; for 1070 this is 1040's scene because of
                // the substitution.
                List<ChangeValueLogVo> changeValueLogVoList = new ArrayList<>(1);
                changeValueLogVoList.add(new ChangeValueLogVo(sceneDy.getString("number"),
                    sceneDy.getLong("id"), "", SerializationUtils.toJsonString(sceneDy)));
                insertLog(changeValueLogVoList, "scenejson_upgrade");
            } catch (Exception ex) {
                // Marks the handle for rollback and rethrows wrapped in KDBizException with the
                // original message, so one failing scene ends the whole run; the finally block
                // closes the handle on both paths.
                txHandle.markRollback();
                LOG.warn("SceneToRetrievalItemUpgradeService process  error ...", ex);
                throw new KDBizException(ex,
                    new ErrorCode("SceneToRetrievalItemUpgradeService.process", ex.getMessage()));
            } finally {
                txHandle.close();
            }
        }
        return true;
    }

    /**
     * @Description 更新条件值
     * @Param sourceSceneId
     * @Return void
     */
    private void upgradeConditionValue(long sourceSceneId,
        Map<Long, Map<String, Map<String, String>>> idToParamInfoMap) {
        // Chooses where conditions that reference this scene's parameters are stored. The
        // five-argument overload patches fields inside entryentity rows, the four-argument one
        // patches fields on the main row, and the three-argument one patches wtbd_daterange
        // records. Scene 1070 shares wtp_varule with 1050 and its param map holds 1040's inputs
        // in 1070's groups.
        if (sourceSceneId == PreDataScene.SCENE_1010_S) {
            // wtp_qtgenconfig->条件配置
            doUpgradeConditionValue(idToParamInfoMap, sourceSceneId, "wtp_qtgenconfig",
                "entryentity", new String[] {"conditionfilter"});
            return;
        }
        if (sourceSceneId == PreDataScene.SCENE_1030_S) {
            // wtp_travelmeter->日期条件
            doUpgradeConditionValue(idToParamInfoMap, sourceSceneId, "wtp_travelmeter",
                new String[] {"daterangecondition"});
            return;
        }
        if (sourceSceneId == PreDataScene.SCENE_1020_S
            || sourceSceneId == PreDataScene.SCENE_1040_S) {
            // wtp_tarvelrule->日期条件&限制范围
            doUpgradeConditionValue(idToParamInfoMap, sourceSceneId, "wtp_tarvelrule",
                "entryentity", new String[] {"daterangecondition", "limitscope"});
            return;
        }
        if (sourceSceneId == PreDataScene.SCENE_1060_S) {
            // wtp_vabaseset->日期条件
            doUpgradeConditionValue(idToParamInfoMap, sourceSceneId, "wtp_vabaseset",
                new String[] {"daterangecondition"});
            return;
        }
        if (sourceSceneId == PreDataScene.SCENE_1050_S
            || sourceSceneId == PreDataScene.SCENE_1070_S) {
            // wtp_varule->日期条件&限制范围
            doUpgradeConditionValue(idToParamInfoMap, sourceSceneId, "wtp_varule", "entryentity",
                new String[] {"daterangecondition", "limitscope"});
            return;
        }
        // For 1080 the conditions live in wtbd_daterange records whose metanumber is wtp_exconfig,
        // while 1090 patches the conditionfilter entries of wtp_exconfig itself.
        if (sourceSceneId == PreDataScene.SCENE_1080_S) {
            // wtp_exconfig 对应的日期范围条件
            doUpgradeConditionValue(idToParamInfoMap, sourceSceneId, "wtp_exconfig");
            return;
        }
        if (sourceSceneId == PreDataScene.SCENE_1090_S) {
            // wtp_exconfig->条件配置
            doUpgradeConditionValue(idToParamInfoMap, sourceSceneId, "wtp_exconfig", "entryentity",
                new String[] {"conditionfilter"});
        }
    }

    /**
     * @Description 升级条件值
     */
    private void doUpgradeConditionValue(Map<Long, Map<String, Map<String, String>>> idToParamInfoMap,
        long sourceSceneId, String entityNumber, String entryNumber, String[] entryFields) {
        // Loads every row of the entity with no filter and checks each entry field against the
        // scene's param map. Rows without entries are skipped, only rows with at least one changed
        // field are saved, and each changed field adds one log row holding the entity number and
        // the entry id.
        List<ChangeValueLogVo> changeValueLogVoList = new ArrayList<>(10);
        List<DynamicObject> upgradeDys = new ArrayList<>(10);
        HRBaseServiceHelper baseServiceHelper = HRBaseServiceHelper.create(entityNumber);
        DynamicObject[] ruleDys = baseServiceHelper.loadDynamicObjectArray(new QFilter[] {});
        for (DynamicObject dy : ruleDys) {
            boolean needUpgrade = false;
            DynamicObjectCollection entryEntity = dy.getDynamicObjectCollection(entryNumber);
            if (WTCCollections.isEmpty(entryEntity)) {
                continue;
            }
            for (DynamicObject entry : entryEntity) {
                for (String entryField : entryFields) {
                    Map<String, Object> result = getParamNeedUpgradeResult(idToParamInfoMap.get(sourceSceneId),
                        entry.getString(entryField));
                    // The rewritten JSON replaces the field only when a parameter matched.
                    // getParamNeedUpgradeResult also returns conditionValue for non-empty JSON
                    // that did not change, and that value is ignored here.
                    if ((boolean)result.get("needUpgrade")) {
                        changeValueLogVoList.add(
                            new ChangeValueLogVo(entityNumber, entry.getLong("id"), result.get("conditionValue").toString(), entry.getString(entryField)));
                        entry.set(entryField, result.get("conditionValue"));
                        needUpgrade = true;
                    }
                }
            }
            if (needUpgrade) {
                upgradeDys.add(dy);
            }

        }
        if (WTCCollections.isNotEmpty(upgradeDys)) {
            baseServiceHelper.save(upgradeDys.toArray(new DynamicObject[0]));
        }
        insertLog(changeValueLogVoList, "rulecondition_upgrade");
    }

    /**
     * Same pass as the entry overload but over condition fields on the main row, so the log holds
     * the row id instead of an entry id.
     */
    private void doUpgradeConditionValue(Map<Long, Map<String, Map<String, String>>> idToParamInfoMap,
        long sourceSceneId, String entityNumber, String[] fields) {
        List<ChangeValueLogVo> changeValueLogVoList = new ArrayList<>(10);
        List<DynamicObject> upgradeDys = new ArrayList<>(10);
        HRBaseServiceHelper baseServiceHelper = HRBaseServiceHelper.create(entityNumber);
        DynamicObject[] ruleDys = baseServiceHelper.loadDynamicObjectArray(new QFilter[] {});
        for (DynamicObject dy : ruleDys) {
            boolean needUpgrade = false;
            for (String field : fields) {
                Map<String, Object> result = getParamNeedUpgradeResult(idToParamInfoMap.get(sourceSceneId),
                    dy.getString(field));
                if ((boolean)result.get("needUpgrade")) {
                    changeValueLogVoList.add(new ChangeValueLogVo(entityNumber, dy.getLong("id"),
                        result.get("conditionValue").toString(), dy.getString(field)));
                    dy.set(field, result.get("conditionValue"));
                    needUpgrade = true;
                }
            }
            if (needUpgrade) {
                upgradeDys.add(dy);
            }
        }
        if (WTCCollections.isNotEmpty(upgradeDys)) {
            baseServiceHelper.save(upgradeDys.toArray(new DynamicObject[0]));
        }
        insertLog(changeValueLogVoList, "rulecondition_upgrade");
    }

    /**
     * Here entityNumber only filters wtbd_daterange by metanumber and serves as the log number;
     * the records loaded, patched and saved are the date-range records and their conditions field.
     */
    private void doUpgradeConditionValue(Map<Long, Map<String, Map<String, String>>> idToParamInfoMap,
        long sourceSceneId, String entityNumber) {
        List<ChangeValueLogVo> changeValueLogVoList = new ArrayList<>(10);
        List<DynamicObject> upgradeDys = new ArrayList<>(10);
        HRBaseServiceHelper baseServiceHelper = HRBaseServiceHelper.create("wtbd_daterange");
        DynamicObject[] ruleDys =
            baseServiceHelper.loadDynamicObjectArray(new QFilter[] {new QFilter("metanumber", "=", entityNumber)});
        for (DynamicObject dy : ruleDys) {
            boolean needUpgrade = false;
            Map<String, Object> result = getParamNeedUpgradeResult(idToParamInfoMap.get(sourceSceneId),
                dy.getString("conditions"));
            if ((boolean)result.get("needUpgrade")) {
                changeValueLogVoList.add(new ChangeValueLogVo(entityNumber, dy.getLong("id"),
                    result.get("conditionValue").toString(), dy.getString("conditions")));
                dy.set("conditions", result.get("conditionValue"));
                needUpgrade = true;
            }
            if (needUpgrade) {
                upgradeDys.add(dy);
            }

        }
        if (WTCCollections.isNotEmpty(upgradeDys)) {
            baseServiceHelper.save(upgradeDys.toArray(new DynamicObject[0]));
        }
        insertLog(changeValueLogVoList, "rulecondition_upgrade");
    }

    /**
     * Returns needUpgrade and, for any non-empty input, conditionValue holding the re-serialized
     * JSON. Each conditionList entry whose param equals some param1 of the scene gets the old
     * value copied into param1 and param replaced by the new path. Example: a string input otType
     * in a group with numberx G has param1 otType and param G.otType, so {param: otType} becomes
     * {param: G.otType, param1: otType}.
     */
    private Map<String, Object> getParamNeedUpgradeResult(Map<String, Map<String, String>> paramInfoMaps,
        String conditionStr) {
        Map<String, Object> result = new HashMap<>(16);
        result.put("needUpgrade", false);
        // Turns the scene's param infos into an old-path to new-path lookup; when two infos share
        // a param1, the one visited last in map iteration wins.
        Map<String, String> param1ToParamMap = new HashMap<>(16);
        paramInfoMaps.values()
            .forEach(paramInfoMap -> param1ToParamMap.put(paramInfoMap.get("param1"), paramInfoMap.get("param")));
        if (HRStringUtils.isNotEmpty(conditionStr)) {
            JSONObject jsObj = JSON.parseObject(conditionStr);
            // JSON without conditionList is returned re-serialized with needUpgrade false. For
            // fields of dynamicObject inputs param and param1 are equal, so a match only adds
            // param1 and still counts as an upgrade.
            if (jsObj.containsKey("conditionList")) {
                JSONArray conditionList = jsObj.getJSONArray("conditionList");
                for (int i = 0; i < conditionList.size(); i++) {
                    String conditionParam = conditionList.getJSONObject(i).getString("param");
                    if (HRStringUtils.isNotEmpty(conditionParam) && param1ToParamMap.containsKey(conditionParam)) {
                        result.put("needUpgrade", true);
                        conditionList.getJSONObject(i).put("param1", conditionParam);
                        conditionList.getJSONObject(i).put("param", param1ToParamMap.get(conditionParam));
                    }
                }
            }
            result.put("conditionValue", jsObj.toString());
        }
        return result;
    }

    /**
     * @Description 升级特征场景为检索规则
     * @Param sceneDy
     * @Param idToParamInfoMap
     * @Param sourceSceneId
     * @Return boolean
     */
    private boolean upgradeSceneToRetrievalRule(final DynamicObject sceneDy,
        final Map<Long, Map<String, Map<String, String>>> idToParamInfoMap, final long sourceSceneId, Map<String,
            List<Long>> numberxMap) {
        // Builds the scene's items and groups before the rule is loaded. If the mapped rule is
        // missing the method returns true and saves none of them, although the build has already
        // registered their ids in numberxMap.
        List<DynamicObject> dyItemList = new ArrayList<>(16);
        List<DynamicObject> dyGroupList = new ArrayList<>(16);
        buildRetrievalItem(sceneDy, dyItemList, dyGroupList, sourceSceneId, numberxMap);
        long ruleId = sceneToRetrievalRuleIdMap.get(sourceSceneId);
        DynamicObject ruleDy =
            sceneRuleHelper.loadDynamicObject(new QFilter[] {new QFilter("id", "=", ruleId)});
        if (ruleDy == null) {
            LOG.warn("SceneToRetrievalItemUpgradeService sceneRule is empty");
            return true;
        }
        // The before-image is taken ahead of buildSceneRule, which changes ruleDy in place, so the
        // log can hold both versions of the rule.
        String beforeRuleData = SerializationUtils.toJsonString(ruleDy);
        // Items with empty numberx are dropped here, so neither buildSceneRule nor the save sees
        // them.
        dyItemList = dyItemList.stream().filter(dynamicObject -> {
            return StringUtils.isNotEmpty(dynamicObject.getString("numberx"));
        }).collect(Collectors.toList());
        buildSceneRule(dyItemList, dyGroupList, ruleDy, idToParamInfoMap, sourceSceneId);
        LOG.info("SceneToRetrievalItemUpgradeService start ...");
        // Groups are saved before items and items before the rule, following the references that
        // parent, inputobject and fieldid point along.
        retrievalGroupHelper.save(dyGroupList.toArray(new DynamicObject[0]));
        sceneBaseHelper.save(dyItemList.toArray(new DynamicObject[0]));
        sceneRuleHelper.saveOne(ruleDy);
        LOG.info("SceneToRetrievalItemUpgradeService end ...");
        List<ChangeValueLogVo> changeValueLogVoList = new ArrayList<>(10);
        // Each saved item and group is logged with its JSON as after value and an empty before
        // value; the rule is logged with both images, all under the tag rtvlrule_upgrade.
        dyItemList
            .forEach(dyItem -> changeValueLogVoList.add(new ChangeValueLogVo(dyItem.getString("number"),
                dyItem.getLong("id"), SerializationUtils.toJsonString(dyItem), "")));
        dyGroupList
            .forEach(dyGroup -> changeValueLogVoList.add(new ChangeValueLogVo(dyGroup.getString("number"),
                dyGroup.getLong("id"), SerializationUtils.toJsonString(dyGroup), "")));
        changeValueLogVoList.add(
            new ChangeValueLogVo(ruleDy.getString("number"), ruleDy.getLong("id"), SerializationUtils.toJsonString(ruleDy), beforeRuleData));
        insertLog(changeValueLogVoList, "rtvlrule_upgrade");
        return true;
    }

    /**
     * @Description 构建特征场景的数据
     */
    private Map<Long, Map<String, Map<String, String>>> getIdToParamInfoMap(
        final List<Long> sceneIds, Map<Long, DynamicObject> sceneDyMaps) {
        // Result maps scene id to key to an info map holding param (new path), param1 (old path),
        // displayName, sceneName and type. Keys are the input number for simple, basedata and
        // dynamicObject inputs, plus input number, a dot and field name for each field of a
        // dynamicObject input. Scenes that were not loaded get no entry, and preset inputs are
        // left out, matching buildRetrievalItem.
        final Map<Long, Map<String, Map<String, String>>> idToParamInfoMap = new HashMap<>(16);
        for (Long sceneId : sceneIds) {
            // A scene that reuses another scene's inputs reads them from that scene.
            Long inputSceneId = conditionIdMap.getOrDefault(sceneId, sceneId);
            if (!sceneDyMaps.containsKey(inputSceneId)) {
                continue;
            }
            // Both lookups are unboxed, so every loaded scene needs an entry in both group maps.
            long basePropertyGroup = sceneToBasePropertyGroupIdMap.get(sceneId);
            long baseDataGroup = sceneToBaseDataGroupIdMap.get(sceneId);
            Map<String, Map<String, String>> inputMap = new HashMap<>(16);
            DynamicObjectCollection sceneInputParams =
                sceneDyMaps.get(inputSceneId).getDynamicObjectCollection("sceneinputparams");
            for (DynamicObject sceneInputParam : sceneInputParams) {
                boolean isPreset = sceneInputParam.getBoolean("inputissyspreset");
                if (isPreset) {
                    continue;
                }
                String inputParamType = sceneInputParam.getString("inputparamstype");
                Map<String, String> paramInfo = new HashMap<>(5);
                switch (inputParamType) {
                    case "string":
                    case "number":
                    case "boolean":
                    case "date":
                    case "enum":
                        // Simple types point into the scene's base property group, which is
                        // reloaded for each such input. With group numberx G and input otType, the
                        // info has param G.otType, param1 otType and key otType.
                        DynamicObject basePropertyGroupDy = retrievalGroupHelper.loadSingle(basePropertyGroup);
                        paramInfo.put("param", basePropertyGroupDy.get("numberx") + "."
                            + sceneInputParam.getString("inputnumber"));
                        paramInfo.put("param1", sceneInputParam.getString("inputnumber"));
                        paramInfo.put("displayName", null);
                        paramInfo.put("sceneName", sceneInputParam.getString("inputname"));
                        paramInfo.put("type", inputParamType);
                        inputMap.put(sceneInputParam.getString("inputnumber"), paramInfo);
                        break;
                    case "basedata":
                        // Basedata inputs point into the base data group by the inputobject id
                        // string. With group numberx D, input emp and inputobject id bd, param is
                        // D.bd.id and param1 is emp.bd.id; the type is stored as dynamicObject,
                        // the same type setFiled gives the item.
                        DynamicObject baseDataGroupDy = retrievalGroupHelper.loadSingle(baseDataGroup);
                        String basedataNumber = sceneInputParam.getString("inputobject.id");
                        paramInfo.put("param", baseDataGroupDy.get("numberx") + "." + basedataNumber + '.' + "id");
                        paramInfo.put("param1", sceneInputParam.getString("inputnumber") + '.' + basedataNumber + '.'
                            + "id");
                        paramInfo.put("displayName", null);
                        paramInfo.put("sceneName", sceneInputParam.getString("inputname"));
                        paramInfo.put("type", "dynamicObject");
                        inputMap.put(sceneInputParam.getString("inputnumber"), paramInfo);
                        break;
                    case "dynamicObject":
                        String dyNumber = sceneInputParam.getString("inputobject.id");
                        String dynProp = sceneInputParam.getString("inputdynprop");
                        List<Map<String, String>> maps;
                        // Unparseable inputdynprop is logged and treated as having no fields, so
                        // only the entry for the whole input below is recorded.
                        try {
                            maps = SerializationUtils.fromJsonStringToList(dynProp, Map.class);
                        } catch (Exception ignore) {
                            LOG.warn("getIdToParamInfoMap no content: sceneId={}, dyNumber={}", sceneId, dyNumber);
                            maps = Collections.emptyList();
                        }
                        IDataEntityProperty property = null;
                        MainEntityType dataEntityType = getMainEntityType(dyNumber);
                        // Fields are skipped when the entity metadata could not be loaded or has
                        // no property of that name.
                        for (Map<String, String> map : maps) {
                            if (null != dataEntityType) {
                                DataEntityPropertyCollection properties = dataEntityType.getProperties();
                                property = properties.get(map.get(SCENE_NAME));
                            }
                            if (null == property) {
                                continue;
                            }
                            paramInfo = new HashMap<>(5);
                            String fieldType = getFieldTypeFormProperty(property);
                            // Basedata fields of the entity get a trailing .id. With input emp,
                            // inputobject id bd and field dept, the key is emp.dept and both param
                            // and param1 are emp.bd.dept.id; other field types omit .id.
                            if (HRStringUtils.equals("dynamicObject", fieldType)) {
                                paramInfo.put("param1", sceneInputParam.getString("inputnumber") + '.' + dyNumber
                                    + '.' + map.get(SCENE_NAME) + '.' + "id");
                                paramInfo.put("param", sceneInputParam.getString("inputnumber") + '.' + dyNumber + '.'
                                    + map.get(SCENE_NAME) + '.' + "id");
                            } else {
                                paramInfo.put("param1", sceneInputParam.getString("inputnumber") + '.' + dyNumber
                                    + '.' + map.get(SCENE_NAME));
                                paramInfo.put("param", sceneInputParam.getString("inputnumber") + '.' + dyNumber + '.'
                                    + map.get(SCENE_NAME));
                            }
                            paramInfo.put("displayName", map.get(SCENE_FDNAME));
                            paramInfo.put("sceneName", sceneInputParam.getString("inputname"));
                            paramInfo.put("type", fieldType);
                            inputMap.put(sceneInputParam.getString("inputnumber") + '.' + map.get(SCENE_NAME),
                                paramInfo);
                        }
                        // The dynamicObject input is also recorded under its bare input number
                        // with type null, so a condition on the whole input maps to itself.
                        paramInfo = new HashMap<>(5);
                        paramInfo.put("param", sceneInputParam.getString("inputnumber"));
                        paramInfo.put("param1", sceneInputParam.getString("inputnumber"));
                        paramInfo.put("displayName", null);
                        paramInfo.put("sceneName", sceneInputParam.getString("inputname"));
                        paramInfo.put("type", null);
                        inputMap.put(sceneInputParam.getString("inputnumber"), paramInfo);
                        break;
                    default:
                }
            }
            idToParamInfoMap.put(sceneId, inputMap);
        }
        // 复用对应特征场景的入参配置
        for (Long sceneId : sceneIds) {
            if (conditionIdMap.containsKey(sceneId)) {
                sceneDyMaps.put(sceneId, sceneDyMaps.get(conditionIdMap.get(sceneId)));
            }
        }
        return idToParamInfoMap;
    }

    /**
     * @Description 构建结果集配置中分组条目的检索项分录
     */
    private void buildSceneRule(List<DynamicObject> dyItemList, List<DynamicObject> dyGroupList,
        DynamicObject ruleDy, Map<Long, Map<String, Map<String, String>>> idToParamInfoMap, long sourceSceneId) {
        // 按分组把检索项进行分类
        Map<Long, List<DynamicObject>> map =
            dyItemList.stream().collect(Collectors.groupingBy(dy -> dy.getLong("parent")));
        // 特征场景项为空,直接返回
        if (WTCCollections.isEmpty(idToParamInfoMap.get(sourceSceneId))) {
            // Returning here leaves ruleDy unchanged, and the caller still saves the groups, the
            // items and the unchanged rule.
            return;
        }
        // 基础检索项分组id
        List<Long> fixedGroupIds = new ArrayList<>();
        // The scene's two fixed groups are loaded and merged with the groups built for
        // dynamicObject inputs, so preset and custom groups alike become entry rows of the rule.
        // Groups with no items in this batch are skipped.
        fixedGroupIds.add(sceneToBasePropertyGroupIdMap.get(sourceSceneId));
        fixedGroupIds.add(sceneToBaseDataGroupIdMap.get(sourceSceneId));
        DynamicObject[] fixedGroupDys = retrievalGroupHelper.loadDynamicObjectArray(new QFilter[] {
            new QFilter("id", "in", fixedGroupIds)});
        Set<DynamicObject> allDyGroupList = new HashSet<>(dyGroupList);
        allDyGroupList.addAll(Arrays.stream(fixedGroupDys).collect(Collectors.toSet()));
        // 填充规则配置中分组条目的检索项分录
        for (DynamicObject groupDy : allDyGroupList) {
            String inputNumber = groupDy.getString("numberx");
            long groupId = groupDy.getLong("id");
            List<DynamicObject> dynamicObjects = map.get(groupId);
            if (dynamicObjects == null) {
                continue;
            }
            // 找到对应的结果集分组的条目
            DynamicObjectCollection dynamicObjectCollection = ruleDy.getDynamicObjectCollection("entryentity");
            // An entry row is matched to a group by inputobject id, and the first match is used
            // when there are several.
            List<DynamicObject> existGroupDys = dynamicObjectCollection.stream()
                .filter(entry -> entry.getLong("inputobject.id") == groupId).collect(Collectors.toList());
            DynamicObject dynamicObject;
            if (WTCCollections.isEmpty(existGroupDys)) {
                // 空的结果集分组条目
                dynamicObject = dynamicObjectCollection.addNew();
                dynamicObject.set("inputnumber", inputNumber);
                dynamicObject.set("inputname", groupDy.getString("name"));
                dynamicObject.set("inputobject", groupDy);
                // New group rows mirror the group's numberx and name and are typed dynamicObject,
                // the same way groups for dynamicObject inputs are typed.
                dynamicObject.set("inputparamstype", "dynamicObject");
                dynamicObject.set("seq", dynamicObjectCollection.size());
            } else {
                dynamicObject = existGroupDys.get(0);
            }
            // 逐条填充结果集分组条目的检索项分录
            DynamicObjectCollection subEntryEntity = dynamicObject.getDynamicObjectCollection("subentryentity");
            for (DynamicObject item : dynamicObjects) {
                long itemId = item.getLong("id");
                // Items are matched to sub-entries by fieldid, so a rerun updates the existing row
                // and keeps its seq instead of appending another.
                List<DynamicObject> existItemDys = subEntryEntity.stream()
                    .filter(entry -> entry.getLong("fieldid.id") == itemId).collect(Collectors.toList());
                DynamicObject subDy =
                        WTCCollections.isNotEmpty(existItemDys) ? existItemDys.get(0) : subEntryEntity.addNew();
                int seq = WTCCollections.isNotEmpty(existItemDys) ? existItemDys.get(0).getInt("seq")
                    : subEntryEntity.size();
                subDy.set("fieldid", item);
                String key = item.getString("numberx");
                // Items under a custom group use the group numberx, a dot and the item number,
                // e.g. emp.dept for field dept under group emp, which matches the keys of
                // dynamicObject fields. Preset-group items use their numberx, and a suffixed value
                // such as otType_4821 that is not itself a key is cut back to otType.
                if (isCustomGroup(item)) {
                    key = inputNumber + '.' + item.getString("number");
                } else if (key.matches(REPEAT_NUMBERX_SUFFIX)) {
                    // 当前key不在map中并且后缀匹配,则删除后缀
                    if (!idToParamInfoMap.get(sourceSceneId).containsKey(key)) {
                        key = key.substring(0, key.length() - 5);
                    }
                }
                // Items whose key is not in the scene's param map get no param1, display name or
                // seq from this loop.
                if (!idToParamInfoMap.get(sourceSceneId).containsKey(key)) {
                    continue;
                }
                final Map<String, String> paramInfo = idToParamInfoMap.get(sourceSceneId).get(key);
                // A param built from the bare key names the item that holds that numberx, so a
                // suffixed item such as otType_4821 puts its own numberx in the param.
                if (HRStringUtils.equals(paramInfo.get("param"), inputNumber + '.' + key)) {
                    paramInfo.put("param", inputNumber + '.' + item.getString("numberx"));
                }
                // displayName is first read as a JSON map from locale to text. If that parse
                // fails, the raw string becomes a single-value LocaleString; an empty value clears
                // the display name.
                if (HRStringUtils.isNotEmpty(paramInfo.get("displayName"))) {
                    try {
                        Map<String, String> nameMap =
                            SerializationUtils.fromJsonString(paramInfo.get("displayName"), Map.class);
                        subDy.set("fielddisplayname", LocaleString.fromMap(nameMap));
                    } catch (Exception ignore) {
                        subDy.set("fielddisplayname", new LocaleString(paramInfo.get("displayName")));
                    }
                } else {
                    subDy.set("fielddisplayname", null);
                }
                // param1 on the sub-entry stores the old parameter path taken from the param info,
                // and fieldissyspreset is always set to false for these rows.
                subDy.set("param1", paramInfo.get("param1"));
                subDy.set("fieldissyspreset", false);
                subDy.set("seq", seq);
            }
        }
        // 按结果集配置中已有的分组条目再填充一次检索项分录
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
                // Here the custom-group prefix comes from the entry row's stored group numberx
                // instead of a group object from the merged set.
                String inputNumber = dynamicObject.getString("inputobject.numberx");
                long itemId = item.getLong("id");
                List<DynamicObject> existItemDys = subEntryEntity.stream()
                    .filter(entry -> entry.getLong("fieldid.id") == itemId).collect(Collectors.toList());
                DynamicObject subDy =
                        WTCCollections.isNotEmpty(existItemDys) ? existItemDys.get(0) : subEntryEntity.addNew();
                int seq = WTCCollections.isNotEmpty(existItemDys) ? existItemDys.get(0).getInt("seq")
                    : subEntryEntity.size();
                subDy.set("fieldid", item);
                String key = item.getString("numberx");
                if (isCustomGroup(item)) {
                    key = inputNumber + '.' + item.getString("number");
                } else if (key.matches(REPEAT_NUMBERX_SUFFIX)) {
                    // 当前key不在map中并且后缀匹配,则删除后缀
                    if (!idToParamInfoMap.get(sourceSceneId).containsKey(key)) {
                        key = key.substring(0, key.length() - 5);
                    }
                }
                if (!idToParamInfoMap.get(sourceSceneId).containsKey(key)) {
                    continue;
                }
                final Map<String, String> paramInfo = idToParamInfoMap.get(sourceSceneId).get(key);
                if (HRStringUtils.isNotEmpty(paramInfo.get("displayName"))) {
                    try {
                        Map<String, String> nameMap =
                            SerializationUtils.fromJsonString(paramInfo.get("displayName"), Map.class);
                        subDy.set("fielddisplayname", LocaleString.fromMap(nameMap));
                    } catch (Exception ignore) {
                        subDy.set("fielddisplayname", new LocaleString(paramInfo.get("displayName")));
                    }
                } else {
                    subDy.set("fielddisplayname", null);
                }
                subDy.set("param1", paramInfo.get("param1"));
                subDy.set("fieldissyspreset", false);
                subDy.set("seq", seq);
            }
        }
    }

    /**
     * True when the item's parent is none of the eight preset groups; items created under groups
     * built for dynamicObject inputs therefore count as custom.
     */
    private boolean isCustomGroup(DynamicObject itemDy) {
        long parentId = itemDy.getLong("parent");
        return Lists
            .newArrayList(PreDataRetrievalGroup.CT_1300_S, PreDataRetrievalGroup.CT_1301_S,
                PreDataRetrievalGroup.CT_1302_S, PreDataRetrievalGroup.CT_1303_S,
                PreDataRetrievalGroup.CT_1304_S, PreDataRetrievalGroup.CT_1305_S,
                PreDataRetrievalGroup.CT_1306_S, PreDataRetrievalGroup.CT_1307_S)
            .stream().noneMatch(id -> id == parentId);
    }

    /**
     * @Description 构造检索项数据
     * @Param sceneDy
     * @Param dyItemList
     * @Param sourceSceneId
     * @Return void
     */
    private void buildRetrievalItem(DynamicObject sceneDy, List<DynamicObject> dyItemList,
        List<DynamicObject> dyGroupList, long sourceSceneId, Map<String, List<Long>> numberxMap) {
        // Preset inputs are skipped, mirroring getIdToParamInfoMap. The root org is read once and
        // passed down to stamp every item and group built.
        DynamicObjectCollection dynamicObjects = sceneDy.getDynamicObjectCollection("sceneinputparams");
        long rootOrgId = WTCOrgUnitServiceHelper.getHRDefaultRootOrgId();
        for (DynamicObject dynamicObject : dynamicObjects) {
            boolean isPreset = dynamicObject.getBoolean("inputissyspreset");
            if (isPreset) {
                continue;
            }
            buildRetrieval(dynamicObject, dyItemList, dyGroupList, sourceSceneId, numberxMap, rootOrgId);
        }
    }

    /**
     * @Description 构造特征场景的检索项目字段数据
     */
    private void buildRetrieval(DynamicObject dynamicObject, List<DynamicObject> dyItemList,
        List<DynamicObject> dyGroupList, long sourceSceneId, Map<String, List<Long>> numberxMap,
        final long rootOrgId) {
        // 加载预置的检索项分组
        DynamicObject[] presetGroupDys = retrievalGroupHelper.loadDynamicObjectArray(new QFilter[] {
            new QFilter("id", "in",
                Lists.newArrayList(PreDataRetrievalGroup.CT_1300_S, PreDataRetrievalGroup.CT_1301_S,
                    PreDataRetrievalGroup.CT_1302_S, PreDataRetrievalGroup.CT_1303_S,
                    PreDataRetrievalGroup.CT_1304_S, PreDataRetrievalGroup.CT_1305_S,
                    PreDataRetrievalGroup.CT_1306_S, PreDataRetrievalGroup.CT_1307_S, PRE_RULE_SCENE_CONDITION_ID))});
        // Preset groups are reloaded for each input param and indexed by id, which gives
        // fillLevelAndCtrlFields the parent's level, longnumber and fullname.
        // PRE_RULE_SCENE_CONDITION_ID is included because it is the parent of groups built for
        // dynamicObject inputs.
        final Map<Long, DynamicObject> presetGroupDyMap = new HashMap<>(presetGroupDys.length);
        Arrays.stream(presetGroupDys).forEach(dy -> presetGroupDyMap.put(dy.getLong("id"), dy));

        String inputTyple = dynamicObject.getString("inputparamstype");
        // setFiled fills this empty item only when no stored item matches; otherwise it updates
        // the stored item and adds that one to dyItemList.
        DynamicObject dyItem = sceneBaseHelper.generateEmptyDynamicObject();
        switch (inputTyple) {
            case "string":
                // 字符型
                long groupId = sceneToBasePropertyGroupIdMap.get(sourceSceneId);
                setFiled(dyItem, dynamicObject, "string", groupId, dyItemList, sourceSceneId, numberxMap, rootOrgId,
                    presetGroupDyMap);
                break;
            case "number":
                // 数值型
                groupId = sceneToBasePropertyGroupIdMap.get(sourceSceneId);
                setFiled(dyItem, dynamicObject, "number", groupId, dyItemList, sourceSceneId, numberxMap, rootOrgId,
                    presetGroupDyMap);

                // Numeric inputs get scale 6 and tail processing 1; these extras, like the ones in
                // the date, enum and basedata branches, are written to dyItem after setFiled
                // returns.
                dyItem.set("scale", "6");
                dyItem.set("tailprocessing", "1");
                break;
            case "boolean":
                // 布尔型
                groupId = sceneToBasePropertyGroupIdMap.get(sourceSceneId);
                setFiled(dyItem, dynamicObject, "boolean", groupId, dyItemList, sourceSceneId, numberxMap, rootOrgId,
                    presetGroupDyMap);
                break;
            case "date":
                // 日期型
                groupId = sceneToBasePropertyGroupIdMap.get(sourceSceneId);
                setFiled(dyItem, dynamicObject, "date", groupId, dyItemList, sourceSceneId, numberxMap, rootOrgId,
                    presetGroupDyMap);

                dyItem.set("dateformat", dynamicObject.getString("inputdateformat"));
                break;
            case "enum":
                // 枚举
                groupId = sceneToBasePropertyGroupIdMap.get(sourceSceneId);
                setFiled(dyItem, dynamicObject, "enum", groupId, dyItemList, sourceSceneId, numberxMap, rootOrgId,
                    presetGroupDyMap);

                dyItem.set("combofield", dynamicObject.getString("inputcombo"));
                dyItem.set("multiple", dynamicObject.get("inputmultiple"));
                break;
            case "basedata":
                // 基础数据
                groupId = sceneToBaseDataGroupIdMap.get(sourceSceneId);
                // Basedata inputs go into the scene's base data group and reach setFiled as type
                // dynamicObject, so their item number is id rather than the numberx; belongobj
                // records the referenced entity.
                setFiled(dyItem, dynamicObject, "dynamicObject", groupId, dyItemList, sourceSceneId, numberxMap,
                    rootOrgId, presetGroupDyMap);

                dyItem.set("belongobj", dynamicObject.getDynamicObject("inputobject"));
                dyItem.set("multiple", dynamicObject.get("inputmultiple"));
                break;
            case "dynamicObject":
                // 动态单据
                DynamicObject retrievalGroup = retrievalGroupHelper.generateEmptyDynamicObject();
                // 检索项分组为空则新建一个，当前字段作为分组放入到规则场景这个分组中
                DynamicObject existGroupDy = retrievalGroupHelper.loadDynamicObject(
                    new QFilter[] {new QFilter("numberx", "=", dynamicObject.getString("inputnumber"))});
                // The group for a dynamicObject input is looked up across all groups by numberx
                // equal to the input number. A stored group is moved under
                // PRE_RULE_SCENE_CONDITION_ID, otherwise a new one with a generated id is built,
                // and either way it is added to dyGroupList for saving.
                if (existGroupDy == null) {
                    // The id is set before fillLevelAndCtrlFields runs, because that method copies
                    // it into masterid.
                    retrievalGroup.set("id", IDService.get().genLongId());
                    retrievalGroup.set("numberx", dynamicObject.getString("inputnumber"));
                    retrievalGroup.set("number", dynamicObject.getString("inputnumber"));
                    retrievalGroup.set("name", dynamicObject.getString("inputname"));
                    retrievalGroup.set("orinumber", dynamicObject.getString("inputnumber"));
                    retrievalGroup.set("oriname", dynamicObject.getLocaleString("inputname"));
                    retrievalGroup.set("enable", "1");
                    retrievalGroup.set("status", "C");
                    retrievalGroup.set("grouptype", "1");
                    retrievalGroup.set("category", "3");
                    retrievalGroup.set("creator", RequestContext.get().getCurrUserId());
                    retrievalGroup.set("type", "dynamicObject");
                    retrievalGroup.set("parent", PRE_RULE_SCENE_CONDITION_ID);
                    fillLevelAndCtrlFields(retrievalGroup, presetGroupDyMap.get(PRE_RULE_SCENE_CONDITION_ID),
                        dynamicObject.getString("inputnumber"), dynamicObject.getString("inputname"), rootOrgId);
                    dyGroupList.add(retrievalGroup);
                } else {
                    existGroupDy.set("parent", PRE_RULE_SCENE_CONDITION_ID);
                    retrievalGroup = existGroupDy;
                    fillLevelAndCtrlFields(retrievalGroup, presetGroupDyMap.get(PRE_RULE_SCENE_CONDITION_ID),
                        dynamicObject.getString("inputnumber"), dynamicObject.getString("inputname"), rootOrgId);
                    dyGroupList.add(retrievalGroup);
                }
                String dynProp = dynamicObject.getString("inputdynprop");
                List<Map<String, String>> maps;
                try {
                    maps = SerializationUtils.fromJsonStringToList(dynProp, Map.class);
                } catch (Exception ignore) {
                    LOG.warn("getIdToParamInfoMap no content: dyId={}, dyNumber={}", dynamicObject.getLong("id"),
                        dynamicObject.getString("inputnumber"));
                    maps = Collections.emptyList();
                }
                DynamicObject inputObject = dynamicObject.getDynamicObject("inputobject");
                String belongObjId = inputObject.getString("id");
                IDataEntityProperty property = null;
                // Metadata for the referenced entity is null when loading fails; then no new field
                // items are created, though stored items found by uniquecode are still updated.
                MainEntityType dataEntityType = getMainEntityType(belongObjId);
                // Each field's uniquecode joins CT$A$A$, the scene prefix, '$', the input number,
                // '$', the inputobject id, '$' and the field name; for prefix VA1$, input emp,
                // inputobject id bd and field dept this gives CT$A$A$VA1$$emp$bd$dept. The lookup
                // by this code and the group id finds the item from an earlier run.
                for (Map<String, String> map : maps) {
                    // 逐条构造检索项字段
                    String unicode = "CT$A$A$" + sceneToUnicodePrefixMap.get(sourceSceneId) + '$' + dynamicObject
                        .getString("inputnumber") + '$' + dynamicObject.getString("inputobject.id") + '$' + map.get(
                        SCENE_NAME);
                    String numberx = map.get(SCENE_NAME);
                    // 优先加载之前是否有此字段，为了更新该字段而已
                    DynamicObject dynamicObjectItem = sceneBaseHelper.loadDynamicObject(
                        new QFilter[] {new QFilter("uniquecode", "=", unicode),
                            new QFilter("parent", "=", retrievalGroup.getLong("id"))});
                    // A stored item keeps its id and gets its numberx from getUniqueNumberX:
                    // either its existing suffixed name or one derived from the field name. Its
                    // level, longnumber and fullname are kept when already set.
                    if (dynamicObjectItem != null) {
                        numberx = getUniqueNumberX(numberxMap, numberx, dynamicObjectItem.getLong("id"),
                            dynamicObjectItem.getString("numberx"));
                        dynamicObjectItem.set("numberx", numberx);
                        dynamicObjectItem.set("parent", retrievalGroup.getLong("id"));
                        dynamicObjectItem.set("uniquecode", unicode);
                        if (HRStringUtils.isEmpty(dynamicObjectItem.getString("assigntype"))) {
                            dynamicObjectItem.set("assigntype", "1");
                        }
                        dynamicObjectItem.set("sourcetag", "2");
                        fillLevelAndCtrlFields(dynamicObjectItem, retrievalGroup, numberx, map.get(SCENE_FNAME),
                            rootOrgId);
                        dyItemList.add(dynamicObjectItem);
                    } else {
                        DynamicObject dyRItem = sceneBaseHelper.generateEmptyDynamicObject();
                        dyRItem.set("id", IDService.get().genLongId());
                        // The id is generated first so getUniqueNumberX can register it. Passing
                        // null as the old numberx forces a suffix whenever the field name is
                        // already taken, e.g. dept becomes dept_4821.
                        numberx = getUniqueNumberX(numberxMap, numberx, dyRItem.getLong("id"), null);
                        dyRItem.set("belongobj", dynamicObject.getDynamicObject("inputobject"));
                        dyRItem.set("numberx", numberx);
                        dyRItem.set("name", map.get(SCENE_FNAME));
                        dyRItem.set("number", map.get(SCENE_NAME));
                        dyRItem.set("parent", retrievalGroup.getLong("id"));
                        dyRItem.set("way", "2");
                        dyRItem.set("enable", "1");
                        dyRItem.set("status", "C");
                        dyRItem.set("uniquecode", unicode);
                        dyRItem.set("orinumber", map.get(SCENE_NAME));
                        dyRItem.set("oriname", map.get(SCENE_FNAME));
                        if (null != dataEntityType) {
                            DataEntityPropertyCollection properties = dataEntityType.getProperties();
                            property = properties.get(map.get(SCENE_NAME));
                        }
                        // New items are only created for fields found among the entity's
                        // properties; their type then comes from getFieldTypeFormProperty, and
                        // numeric fields get scale 6 and tail processing 1.
                        if (null == property) {
                            continue;
                        }
                        String fieldType = getFieldTypeFormProperty(property);
                        if ("number".equals(fieldType)) {
                            dyRItem.set("scale", "6");
                            dyRItem.set("tailprocessing", "1");
                        }
                        dyRItem.set("type", fieldType);
                        dyRItem.set("category", "1");
                        dyRItem.set("creator", RequestContext.get().getCurrUserId());
                        dyRItem.set("assigntype", "1");
                        dyRItem.set("sourcetag", "2");
                        fillLevelAndCtrlFields(dyRItem, retrievalGroup, numberx, map.get(SCENE_FNAME), rootOrgId);
                        dyItemList.add(dyRItem);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Wraps RetrievalUtil.getDataEntityType and turns any exception into null, so callers treat an
     * unknown entity as having no fields.
     */
    private MainEntityType getMainEntityType(String belongObjId) {
        MainEntityType dataEntityType = null;
        try {
            dataEntityType = RetrievalUtil.getDataEntityType(belongObjId);
        } catch (Exception ignore) {
        }
        return dataEntityType;
    }

    private void setFiled(DynamicObject dyItem, DynamicObject dynamicObject, String typle, Long groupId,
        List<DynamicObject> dyItemList, long sourceSceneId, Map<String, List<Long>> numberxMap, final long rootOrgId,
        Map<Long, DynamicObject> presetGroupDyMap) {
        // The uniquecode joins CT$A$A$, the scene prefix and the input number with no separator;
        // input otType in scene 1020 gives CT$A$A$TP1$otType. An item is looked up by that code
        // under the target group.
        String unicode = "CT$A$A$" + sceneToUnicodePrefixMap.get(sourceSceneId) + dynamicObject.getString("inputnumber");
        String numberx = dynamicObject.getString("inputnumber");
        DynamicObject[] sameCodeDys = sceneBaseHelper.loadDynamicObjectArray(
            new QFilter[] {new QFilter("uniquecode", "=", unicode), new QFilter("parent", "=", groupId)});
        // A stored match is updated in place and added to dyItemList while dyItem is left
        // untouched. Its assigntype is only defaulted to 1 when empty, so a value set earlier
        // survives.
        if (sameCodeDys != null && sameCodeDys.length > 0) {
            numberx = getUniqueNumberX(numberxMap, numberx, sameCodeDys[0].getLong("id"),
                sameCodeDys[0].getString("numberx"));
            sameCodeDys[0].set("numberx", numberx);
            sameCodeDys[0].set("parent", groupId);
            sameCodeDys[0].set("uniquecode", unicode);
            if (HRStringUtils.isEmpty(sameCodeDys[0].getString("assigntype"))) {
                sameCodeDys[0].set("assigntype", "1");
            }
            sameCodeDys[0].set("sourcetag", "2");
            fillLevelAndCtrlFields(sameCodeDys[0], presetGroupDyMap.get(groupId), numberx,
                dynamicObject.getString("inputname"), rootOrgId);
            dyItemList.add(sameCodeDys[0]);
            return;
        }
        dyItem.set("id", IDService.get().genLongId());
        numberx = getUniqueNumberX(numberxMap, numberx, dyItem.getLong("id"), null);
        dyItem.set("numberx", numberx);
        // Items typed dynamicObject, which come from basedata inputs, use id as number and
        // orinumber; other types reuse numberx, including any random suffix.
        String number = "dynamicObject".equals(typle) ? "id" : numberx;
        dyItem.set("number", number);
        dyItem.set("orinumber", number);
        dyItem.set("oriname", dynamicObject.getString("inputname"));
        dyItem.set("enable", "1");
        dyItem.set("status", "C");
        dyItem.set("name", dynamicObject.getString("inputname"));
        dyItem.set("uniquecode", unicode);
        dyItem.set("way", "2");
        dyItem.set("type", typle);
        dyItem.set("parent", groupId);
        dyItem.set("creator", RequestContext.get().getCurrUserId());
        dyItem.set("category", "1");
        dyItem.set("assigntype", "1");
        dyItem.set("sourcetag", "2");
        fillLevelAndCtrlFields(dyItem, presetGroupDyMap.get(groupId), numberx, dynamicObject.getString("inputname"),
            rootOrgId);
        dyItemList.add(dyItem);
    }

    /**
     * Stamps the create, use and owning org with the root org and a fixed control strategy, and
     * copies the object's id into masterid, so the id must be set first. level, longnumber and
     * fullname are filled only when unset: with a parent at level 2 with longnumber P and fullname
     * Q, item otType named Overtime gets level 3, P.otType and Q.Overtime. A null parent gives
     * level 1 and the bare number and name.
     */
    private void fillLevelAndCtrlFields(DynamicObject itemOrGroupDy, DynamicObject parentDy, String numberx,
        String name, final long rootOrgId) {
        itemOrGroupDy.set("createorg", rootOrgId);
        itemOrGroupDy.set("useorg", rootOrgId);
        itemOrGroupDy.set("org", rootOrgId);
        itemOrGroupDy.set("ctrlstrategy", CtrlStrategyEnum.STRATEGY_FIVE.getCode());
        itemOrGroupDy.set("masterid", itemOrGroupDy.getLong("id"));
        // 未设置层级时按父级计算
        if (itemOrGroupDy.getInt("level") == 0) {
            itemOrGroupDy.set("level", parentDy == null ? 1L : parentDy.getLong("level") + 1);
        }
        if (WTCStringUtils.isEmpty(itemOrGroupDy.getString("longnumber"))) {
            itemOrGroupDy.set("longnumber",
                parentDy == null ? numberx : parentDy.getString("longnumber") + '.' + numberx);
        }
        if (WTCStringUtils.isEmpty(itemOrGroupDy.getString("fullname"))) {
            itemOrGroupDy.set("fullname",
                parentDy == null ? name : (parentDy.getString("fullname") + '.' + name));
        }
    }

    /**
     * @Description 生成唯一的numberx，并将当前id登记到numberxMap中
     * @Param numberxMap numberx与使用该numberx的检索项id列表的对应关系
     * @Param numberx
     * @Param id
     * @Return java.lang.String
     */
    private String getUniqueNumberX(Map<String, List<Long>> numberxMap, String numberx, long id, String oldNumberx) {
        // 老数据已带数字后缀时直接沿用
        if (null != oldNumberx && oldNumberx.matches(REPEAT_NUMBERX_SUFFIX)) {
            // An old numberx that already ends in an underscore and four digits is returned
            // unchanged and is not added to numberxMap.
            return oldNumberx;
        }
        // numberx已被多个检索项使用且包含当前id，或新建检索项的numberx已被占用
        if (numberxMap.containsKey(numberx)
            && ((numberxMap.get(numberx).size() > 1 && numberxMap.get(numberx).contains(id)) || null == oldNumberx)) {
            // A suffix is added when the name is already registered and either this is a new item
            // (oldNumberx null) or the name is shared by several ids including this one; a stored
            // item that is the sole holder keeps its name. Cutting to 45 characters keeps the
            // result at most 50 long, e.g. leave held by another item becomes leave_4821 for a new
            // one.
            numberx = numberx.length() > 45 ? numberx.substring(0, 45) : numberx;
            numberx = numberx + '_' + (random.nextInt(9000) + 1000);
        }
        // Every name returned past the early return is registered with this id, so later calls in
        // this run, in any scene, see it as taken.
        if (!numberxMap.containsKey(numberx)) {
            numberxMap.put(numberx, new ArrayList<>(1));
        }
        numberxMap.get(numberx).add(id);
        return numberx;
    }

    /**
     * Checks run in the order shown and the first match wins. Time fields map to number,
     * admin-division fields to string and basedata fields to dynamicObject, and any other property
     * type falls back to string.
     */
    private String getFieldTypeFormProperty(IDataEntityProperty property) {
        String fieldType;
        if (property instanceof TimeProp) {
            fieldType = "number";
        } else if (property instanceof BooleanProp) {
            fieldType = "boolean";
        } else if (property instanceof TextProp) {
            fieldType = "string";
        } else if (property instanceof AdminDivisionProp) {
            fieldType = "string";
        } else if (property instanceof ComboProp) {
            fieldType = "enum";
        } else if (property instanceof DateTimeProp) {
            fieldType = "date";
        } else if (property instanceof DecimalProp) {
            fieldType = "number";
        } else if (property instanceof BasedataProp) {
            fieldType = "dynamicObject";
        } else {
            fieldType = "string";
        }
        return fieldType;
    }

    /**
     * Does nothing for an empty list. Otherwise it reserves one global id per row, stamps all rows
     * with one timestamp and executes them as one batch on the wtc route, then logs the batch size
     * and the ids.
     */
    private void insertLog(List<ChangeValueLogVo> changeValueLogVoList, String type) {
        if (WTCCollections.isEmpty(changeValueLogVoList)) {
            return;
        }
        long[] ids = DB.genGlobalLongIds(changeValueLogVoList.size());
        List<Object[]> logParamList = new ArrayList<>(changeValueLogVoList.size());
        Date modifyTime = new Date();
        for (int i = 0; i < changeValueLogVoList.size(); i++) {
            ChangeValueLogVo value = changeValueLogVoList.get(i);
            logParamList.add(new Object[] {ids[i], value.getNumber(), value.getEntryId(), value.getOldValue(),
                value.getNewValue(), type, modifyTime});
        }
        DBRoute wtcDbRoute = new DBRoute("wtc");
        int[] batch = HRDBUtil.executeBatch(wtcDbRoute, INSERT_SQL, logParamList);
        LOG.info("SceneToRetrievalItemUpgradeService.upgrade t_wtbd_sceneinputlog is success size:{}", batch.length);
        LOG.info("SceneToRetrievalItemUpgradeService.upgrade t_wtbd_sceneinputlog is :{}", ids);
    }

}
