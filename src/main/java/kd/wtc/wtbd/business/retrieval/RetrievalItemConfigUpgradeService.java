/*
 * Rewrites stored retrieval conditions so that any condition parameter tied to one of a fixed set
 * of field ids switches its retrieval way to the CONFIG type and carries that field's unique code.
 * upgrade loads every scene retrieval configuration (wtbd_scenerulecfg) that references one of
 * those ids and builds a map from parameter key to unique code with getParamKeyMap. It then picks
 * the business entity that matches the configuration's predefined rule id and passes that entity's
 * JSON condition fields through setUpdateCollection. Only records whose JSON actually changed are
 * collected, and they are saved through the same helper that loaded them.
 */
package kd.wtc.wtbd.business.retrieval;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbd.common.constants.retrieval.PreDataRetrievalRule;
import kd.wtc.wtbs.common.retrieval.RetrievalTypeEnum;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;

public class RetrievalItemConfigUpgradeService {

    private static final Log LOG = LogFactory.getLog(RetrievalItemConfigUpgradeService.class);

    /**
     * Each scene configuration gets a fresh updateCollection, and every branch saves only when
     * that collection is non-empty. A condition already set to CONFIG is left alone, so a second
     * run finds nothing to change for it.
     */
    public void upgrade() {
        LOG.info("升级retrievalWay，uniqueCode-针对标准取数，需要做到通用化处理开始。");
        //登记字段
        ImmutableSet set = ImmutableSet.of(1807888947171322880L, 1800051594683764736L,1807891020407400448L,1800058978193921024L,1800058909449278464L,1800049773844124672L,
                1800069503699144704L,1800069282843873280L,1800068793762861056L,1800068269944623104L,1800068166949294080L,1800068071713427456L,1827472773874839552L,
                1797196983593637888L, 1792788237807379456L);
        // A configuration matches when at least one of its sub-entry field ids is in the set. The
        // same set goes to getParamKeyMap, so only those fields produce parameter keys.
        QFilter qFilter = new QFilter("entryentity.subentryentity.fieldid", "in", set);
        //获取所有配置过登记字段的场景取数配置
        HRBaseServiceHelper ruleHelper = HRBaseServiceHelper.create("wtbd_scenerulecfg");
        DynamicObject[] allRules = ruleHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
        for (DynamicObject rule : allRules) {
            //获取本场景取数配置下所有要处理的字段解析后的参数key，用于当select parsekey in 条件中配置的值，需要进行穿透解析后再进行匹配处理
            Map<String, String> paramKeyMap = getParamKeyMap(rule, set);
            // An empty map means this configuration has nothing to rewrite, so no target entity is
            // loaded for it.
            if (paramKeyMap.isEmpty()) {
                continue;
            }
            DynamicObjectCollection updateCollection = new DynamicObjectCollection();
            // The id decides which branches below run. An id equal to none of the
            // PreDataRetrievalRule constants checked here leaves updateCollection empty, and
            // nothing is saved.
            long ruleId = rule.getLong("id");
            if (ruleId == PreDataRetrievalRule.PD_1010_S.longValue()) {
                //原数据填充配置
                HRBaseServiceHelper otBaseSetServiceHelper = HRBaseServiceHelper.create("wtp_otbaseset");
                // All records are loaded with an empty filter. The condition sits on the header,
                // so the records go straight to setUpdateCollection.
                DynamicObject[] otBaseSetDys = otBaseSetServiceHelper.loadDynamicObjectArray(new QFilter[0]);
                setUpdateCollection(updateCollection, otBaseSetDys, paramKeyMap, "daterangecondition");
                if (WTCCollections.isNotEmpty(updateCollection)){
                    otBaseSetServiceHelper.save(updateCollection);
                }
            }

            if (ruleId == PreDataRetrievalRule.PD_1020_S.longValue() || ruleId == PreDataRetrievalRule.PD_1030_S.longValue()) {
                //超时计薪规则 OVERWORKCALENTRY   DATERANGECONDITION
                //超时计薪规则  OVERWORKCALENTRY   LIMITSCOPE
                HRBaseServiceHelper overWorkRuleServiceHelper = HRBaseServiceHelper.create("wtp_overworkrule");
                DynamicObject[] overWorkRuleDys = overWorkRuleServiceHelper.loadDynamicObjectArray(new QFilter[0]);
                for (DynamicObject dy : overWorkRuleDys) {
                    // The conditions here sit on entry rows. Records with no rows are skipped
                    // because nothing in them can change.
                    DynamicObjectCollection entryEntity = dy.getDynamicObjectCollection("overworkcalentry");
                    if (WTCCollections.isEmpty(entryEntity)) {
                        continue;
                    }
                    DynamicObjectCollection entryCollection = new DynamicObjectCollection();
                    // The rows are copied into an array only to fit the method signature. The
                    // ArrayList copy is shallow, so setting a condition on a row changes the row
                    // held by dy. entryCollection only signals that something in this record
                    // changed.
                    setUpdateCollection(entryCollection, new ArrayList<DynamicObject>(entryEntity).toArray(new DynamicObject[0]), paramKeyMap, "daterangecondition");
                    // Both condition fields feed the same entryCollection. The contains check in
                    // setUpdateCollection keeps a row changed in both fields from being listed
                    // twice.
                    setUpdateCollection(entryCollection, new ArrayList<DynamicObject>(entryEntity).toArray(new DynamicObject[0]), paramKeyMap, "limitscope");
                    if (WTCCollections.isNotEmpty(entryCollection)){
                        // The header record is saved, not the rows, and its modified entry rows
                        // are persisted with it.
                        updateCollection.add(dy);
                    }
                }
                if (WTCCollections.isNotEmpty(updateCollection)){
                    overWorkRuleServiceHelper.save(updateCollection);
                }
            }

            if (ruleId == PreDataRetrievalRule.PD_1050_S.longValue()) {
                //排班规则明细 ENTRYENTITY   LIMITSCOPE
                HRBaseServiceHelper swShiftRuleServiceHelper = HRBaseServiceHelper.create("wtp_swshiftrule");
                DynamicObject[] swShiftRuleDys = swShiftRuleServiceHelper.loadDynamicObjectArray(new QFilter[0]);
                for (DynamicObject dy : swShiftRuleDys) {
                    // The same row-level pattern applies here, with a single condition field,
                    // limitscope, on each entry row.
                    DynamicObjectCollection entryEntity = dy.getDynamicObjectCollection("entryentity");
                    if (WTCCollections.isEmpty(entryEntity)) {
                        continue;
                    }
                    DynamicObjectCollection entryCollection = new DynamicObjectCollection();
                    // Only limitscope is checked on shift rule rows. A changed row marks its
                    // parent record for saving.
                    setUpdateCollection(entryCollection, new ArrayList<DynamicObject>(entryEntity).toArray(new DynamicObject[0]), paramKeyMap, "limitscope");
                    if (WTCCollections.isNotEmpty(entryCollection)){
                        updateCollection.add(dy);
                    }
                }
                if (WTCCollections.isNotEmpty(updateCollection)){
                    swShiftRuleServiceHelper.save(updateCollection);
                }
            }
            if (ruleId == PreDataRetrievalRule.PD_1060_S.longValue()) {
                //切分配置 TIMECUTENTRY   BEFOREDAYCOND
                //切分配置 TIMECUTENTRY   DAYCOND
                //切分配置 TIMECUTENTRY   AFTERDAYCOND
                HRBaseServiceHelper timeCutConfigServiceHelper = HRBaseServiceHelper.create("wtp_timecut");
                DynamicObject[] timeCutConfigDys = timeCutConfigServiceHelper.loadDynamicObjectArray(new QFilter[0]);
                for (DynamicObject dy : timeCutConfigDys) {
                    DynamicObjectCollection entryEntity = dy.getDynamicObjectCollection("timecutentry");
                    if (WTCCollections.isEmpty(entryEntity)) {
                        continue;
                    }
                    DynamicObjectCollection entryCollection = new DynamicObjectCollection();
                    setUpdateCollection(entryCollection, new ArrayList<DynamicObject>(entryEntity).toArray(new DynamicObject[0]), paramKeyMap, "beforedaycond");
                    setUpdateCollection(entryCollection, new ArrayList<DynamicObject>(entryEntity).toArray(new DynamicObject[0]), paramKeyMap, "daycond");
                    // afterdaycond is processed on the same rows after beforedaycond and daycond. A
                    // row that changes in any of them ends up in entryCollection once.
                    setUpdateCollection(entryCollection, new ArrayList<DynamicObject>(entryEntity).toArray(new DynamicObject[0]), paramKeyMap, "afterdaycond");
                    if (WTCCollections.isNotEmpty(entryCollection)){
                        updateCollection.add(dy);
                    }
                }
                if (WTCCollections.isNotEmpty(updateCollection)){
                    timeCutConfigServiceHelper.save(updateCollection);
                }
            }
            if (ruleId == PreDataRetrievalRule.PD_1110_S.longValue()) {
                //出差计量配置 TRAVELMETER   DATERANGECONDITION
                HRBaseServiceHelper travelMeterServiceHelper = HRBaseServiceHelper.create("wtp_travelmeter");
                DynamicObject[] travelMeterDys = travelMeterServiceHelper.loadDynamicObjectArray(new QFilter[0]);
                // Travel meter conditions are on the header, so the loaded records themselves are
                // the ones collected and saved.
                setUpdateCollection(updateCollection, travelMeterDys, paramKeyMap, "daterangecondition");
                if (WTCCollections.isNotEmpty(updateCollection)){
                    travelMeterServiceHelper.save(updateCollection);
                }
            }

            if (ruleId == PreDataRetrievalRule.PD_1100_S.longValue() || ruleId == PreDataRetrievalRule.PD_1120_S.longValue()) {
                //出差规则 ENTRYENTITY   DATERANGECONDITION
                //出差规则  ENTRYENTITY   LIMITSCOPE
                HRBaseServiceHelper travelRuleServiceHelper = HRBaseServiceHelper.create("wtp_tarvelrule");
                DynamicObject[] travelRuleDys = travelRuleServiceHelper.loadDynamicObjectArray(new QFilter[0]);
                for (DynamicObject dy : travelRuleDys) {
                    // The travel rule entity keeps both condition fields on its entryentity rows,
                    // the same layout as the overtime rule branch above.
                    DynamicObjectCollection entryEntity = dy.getDynamicObjectCollection("entryentity");
                    if (WTCCollections.isEmpty(entryEntity)) {
                        continue;
                    }
                    DynamicObjectCollection entryCollection = new DynamicObjectCollection();
                    setUpdateCollection(entryCollection, new ArrayList<DynamicObject>(entryEntity).toArray(new DynamicObject[0]), paramKeyMap, "daterangecondition");
                    setUpdateCollection(entryCollection, new ArrayList<DynamicObject>(entryEntity).toArray(new DynamicObject[0]), paramKeyMap, "limitscope");
                    if (WTCCollections.isNotEmpty(entryCollection)){
                        updateCollection.add(dy);
                    }
                }
                if (WTCCollections.isNotEmpty(updateCollection)){
                    travelRuleServiceHelper.save(updateCollection);
                }
            }

            if (ruleId == PreDataRetrievalRule.PD_1140_S.longValue()) {
                //原数据填充配置 VABASESET   DATERANGECONDITION
                HRBaseServiceHelper vaBaseSetServiceHelper = HRBaseServiceHelper.create("wtp_vabaseset");
                DynamicObject[] vaBaseSetDys = vaBaseSetServiceHelper.loadDynamicObjectArray(new QFilter[0]);
                // The same header-level handling is used as for wtp_otbaseset, here on
                // wtp_vabaseset records.
                setUpdateCollection(updateCollection, vaBaseSetDys, paramKeyMap, "daterangecondition");
                if (WTCCollections.isNotEmpty(updateCollection)){
                    vaBaseSetServiceHelper.save(updateCollection);
                }
            }

            if (ruleId == PreDataRetrievalRule.PD_1130_S.longValue() || ruleId == PreDataRetrievalRule.PD_1150_S.longValue()) {
                //请假规则 ENTRYENTITY   DATERANGECONDITION
                //请假规则 ENTRYENTITY   LIMITSCOPE
                HRBaseServiceHelper vaRuleServiceHelper = HRBaseServiceHelper.create("wtp_varule");
                DynamicObject[] vaRuleDys = vaRuleServiceHelper.loadDynamicObjectArray(new QFilter[0]);
                for (DynamicObject dy : vaRuleDys) {
                    DynamicObjectCollection entryEntity = dy.getDynamicObjectCollection("entryentity");
                    if (WTCCollections.isEmpty(entryEntity)) {
                        continue;
                    }
                    DynamicObjectCollection entryCollection = new DynamicObjectCollection();
                    // Leave rule rows are checked for both fields. A changed row marks its parent
                    // record for saving, as in the other entry-based branches.
                    setUpdateCollection(entryCollection, new ArrayList<DynamicObject>(entryEntity).toArray(new DynamicObject[0]), paramKeyMap, "daterangecondition");
                    setUpdateCollection(entryCollection, new ArrayList<DynamicObject>(entryEntity).toArray(new DynamicObject[0]), paramKeyMap, "limitscope");
                    if (WTCCollections.isNotEmpty(entryCollection)){
                        updateCollection.add(dy);
                    }
                }
                if (WTCCollections.isNotEmpty(updateCollection)){
                    vaRuleServiceHelper.save(updateCollection);
                }
            }

            if (ruleId == PreDataRetrievalRule.PD_1160_S.longValue()) {
                //数据范围 wtbd_daterange
                HRBaseServiceHelper baseServiceHelper = HRBaseServiceHelper.create("wtbd_daterange");
                // Only date range records whose metanumber is wtp_exconfig are loaded, and their
                // condition text is held in the conditions field.
                DynamicObject[] dateRangeDys = baseServiceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("metanumber", "=", "wtp_exconfig")});
                setUpdateCollection(updateCollection, dateRangeDys, paramKeyMap, "conditions");
                if (WTCCollections.isNotEmpty(updateCollection)){
                    baseServiceHelper.save(updateCollection);
                }
            }

            if (ruleId == PreDataRetrievalRule.PD_1170_S.longValue()) {
                //豁免配置 wtp_exconfig   LIMITFILTER
                HRBaseServiceHelper baseServiceHelper = HRBaseServiceHelper.create("wtp_exconfig");
                DynamicObject[] exConfigDys = baseServiceHelper.loadDynamicObjectArray(new QFilter[0]);
                // The exemption configuration keeps its condition JSON in limitfilter on the
                // header record.
                setUpdateCollection(updateCollection, exConfigDys, paramKeyMap, "limitfilter");
                if (WTCCollections.isNotEmpty(updateCollection)){
                    baseServiceHelper.save(updateCollection);
                }
            }

        }

        LOG.info("升级retrievalWay，uniqueCode-针对标准取数，需要做到通用化处理结束。");

    }

    /**
     * 设置更新后集合，将需要修改的但未到更新集合中的几何进行添加
     * @param updateCollection 更新集合
     * @param dynamicObjects 需要修改的数寻
     * @param paramKeyMap 数寻中指定条件中出现的需要修改的参数key
     * @param conditionTag 指定哪个字段上的条件
     */
    private void setUpdateCollection(DynamicObjectCollection updateCollection, DynamicObject[] dynamicObjects, Map<String, String> paramKeyMap, String conditionTag) {
        // Every record is examined independently. A record joins updateCollection only if at least
        // one of its conditions was rewritten.
        for (DynamicObject dynamicObject : dynamicObjects) {
            String conditionStr = dynamicObject.getString(conditionTag);
            // Records with no condition text in this field have nothing to rewrite.
            if (HRStringUtils.isEmpty(conditionStr)) {
                continue;
            }
            JSONObject jsObj = null;
            try {
                // Text that does not parse as JSON is skipped rather than stopping the whole
                // upgrade.
                jsObj = JSON.parseObject(conditionStr);
            } catch (Exception e) {
                continue;
            }
            boolean flag = false;
            // Only the top-level conditionList array is inspected. Other keys of the JSON object
            // are carried through unchanged.
            if (jsObj.containsKey("conditionList")) {
                JSONArray conditionList = jsObj.getJSONArray("conditionList");
                for (int i = 0; i < conditionList.size(); i++) {
                    JSONObject jsonObject = conditionList.getJSONObject(i);
                    String conditionParam = jsonObject.getString("param");
                    String retrievalWay = jsonObject.getString("retrievalWay");
                    // Matching is an exact string comparison against the map keys. For example,
                    // with param inp.obj.amt.id present in the map and a retrievalWay other than
                    // CONFIG, the condition gets the CONFIG value plus the mapped uniqueCode. Any
                    // other param is untouched.
                    if (HRStringUtils.isNotEmpty(conditionParam) && paramKeyMap.containsKey(conditionParam) && !WTCStringUtils.equals(retrievalWay, RetrievalTypeEnum.CONFIG.getValue())) {
                        //说明需要修改
                        flag = true;
                        jsonObject.put("retrievalWay", RetrievalTypeEnum.CONFIG.getValue());
                        jsonObject.put("uniqueCode", paramKeyMap.get(conditionParam));
                    }
                }
            }
            if (flag) {
                // The edited JSON is written back only when something changed, so unchanged
                // records keep their original text and are never collected.
                dynamicObject.set(conditionTag, jsObj.toJSONString());
                // The same record can pass through this method for several condition fields. The
                // check keeps it in the collection once.
                if (!updateCollection.contains(dynamicObject)) {
                    updateCollection.add(dynamicObject);
                }
            }
        }
    }

    /**
     * 获取场景配置中登记字段的参数key（输入编码.所属对象.字段编码）与uniqueCode的映射
     * @param rule 场景取数配置
     * @param itemIds 要处理的字段id
     * @return 参数key到uniqueCode的映射
     */
    private Map<String, String> getParamKeyMap(DynamicObject rule, Set<Long> itemIds) {
        // The expected size is only a sizing hint. The map grows past 16 entries if needed.
        Map<String, String> paramKeyMap = Maps.newHashMapWithExpectedSize(16);
        DynamicObjectCollection entryEntity = rule.getDynamicObjectCollection("entryentity");
        if (WTCCollections.isEmpty(entryEntity)) {
            // A configuration without entries yields an empty map, which makes upgrade skip it.
            return paramKeyMap;
        }
        for (DynamicObject entryDynamicObject : entryEntity) {
            DynamicObjectCollection subEntryEntity = entryDynamicObject.getDynamicObjectCollection("subentryentity");
            if (WTCCollections.isEmpty(subEntryEntity)) {
                continue;
            }
            // The entry's input number is the first segment of the key for every sub-entry beneath
            // it.
            String inputNumber = entryDynamicObject.getString("inputnumber");
            for (DynamicObject subDynamicObject : subEntryEntity) {
                // The id is read through the fieldid reference. Only fields whose id is in itemIds
                // produce a key.
                long fieldId = subDynamicObject.getLong("fieldid.id");
                if (itemIds.contains(fieldId)) {
                    String belongObjNumber = subDynamicObject.getString("fieldid.belongobj.number");
                    String fieldNumber = subDynamicObject.getString("fieldid.number");
                    String fieldType = subDynamicObject.getString("fieldid.type");
                    String uniqueCode = subDynamicObject.getString("fieldid.uniquecode");
                    StringBuilder paramKeyBuffer = new StringBuilder();
                    // Key format is inputNumber.belongObjNumber.fieldNumber. For example, input
                    // number inp, owning object obj and field amt give inp.obj.amt.
                    paramKeyBuffer.append(inputNumber).append(".").append(belongObjNumber).append(".").append(fieldNumber);
                    // Reference-type fields get .id appended, so the same example with type
                    // dynamicObject gives inp.obj.amt.id. setUpdateCollection matches params
                    // against these keys exactly, so the suffix must agree with the param text.
                    if (HRStringUtils.equals("dynamicObject", fieldType)){
                        paramKeyBuffer.append(".id");
                    }
                    // If two sub-entries build the same key, the uniqueCode of the later one
                    // replaces the earlier.
                    paramKeyMap.put(paramKeyBuffer.toString(), uniqueCode);
                }
            }
        }
        return paramKeyMap;
    }
}
