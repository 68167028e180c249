/*
 * Builds preview trees for data retrieval rules, and checks whether retrieval items or extended
 * retrieval rules are still referenced by attendance configuration records. Preview trees come
 * from one of two builders, chosen by rule id: a multi-level tree assembled from the scene field
 * table, or a flat tree made straight from the rule's entries. Reference checks first resolve a
 * rule's use configs to apply entity keys with getControlInfoListMapByRule.
 * checkRetrievalRefUsedCore then scans the configuration entities for those keys, passing each
 * condition JSON to a caller-supplied function: funcOfCheckRetrievalItemRef for items,
 * funcOfRetrievalRuleRef for whole rules. checkRetrievalRuleUsedBySameOrg separately finds
 * extended rules that share both a use config and an apply org with a rule being saved.
 */
package kd.wtc.wtbd.business.retrieval;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbd.common.constants.retrieval.PreDataRetrievalRule;
import kd.wtc.wtbd.common.vo.retrieval.RetrievalRefCheckInfo;
import kd.wtc.wtbd.common.vo.retrieval.RetrievalRefCheckRes;
import kd.wtc.wtbd.common.vo.retrieval.RetrievalRuleApplyScopeInfo;
import kd.wtc.wtbd.common.vo.retrieval.RetrievalRuleControlInfo;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;

/**
 * retrieval rule helper
 */
public class RetrievalRuleHelper {
    /**
     * Private constructor: the class only exposes static methods and is never instantiated.
     */
    private RetrievalRuleHelper() {
    }

    /**
     * Shared query helpers over the scene field table (categories and field items in one id
     * space), the use config entity and the scene rule entity; every method here reads through
     * them, and none of the shown code writes through them.
     */
    private static final HRBaseServiceHelper itemHelper = new HRBaseServiceHelper("wtbd_scenefieldcfg");
    private static final HRBaseServiceHelper useCfgHelper = new HRBaseServiceHelper("wtbd_sceneusecfg");
    private static final HRBaseServiceHelper ruleHelper = new HRBaseServiceHelper("wtbd_scenerulecfg");
    private static final Log LOG = LogFactory.getLog(RetrievalRuleHelper.class);

    /**
     * Translates certain personinfo entries of wtp_vabaseset to retrieval item ids for the
     * PD_1040_S check. An entry absent from this map is compared as written, so it only matches if
     * it already is an item id. The map is filled once through an anonymous HashMap subclass
     * initializer and is only read afterwards.
     */
    private static final Map<String, String> vaRetrievalIdMap = new HashMap<String, String>() {{
       put("hrpi_pernontspro.marriageregistdate", "1800047119101350912");
       put("hrpi_pernontspro.beginservicedate", "1827472773874839552");
       put("hrpi_fertilityinfo.procreatmode", "1800059372273946624");
       put("hrpi_fertilityinfo.childrennumber", "1800059470915589120");
       put("hrpi_fertilityinfo.birthday", "1800059615736517632");
    }};

    /**
     * Preset retrieval rules. A rule id in this list is treated as non-extended (isExtend false)
     * in both reference checks; any other id counts as extended, which changes how a condition's
     * conditionRuleId is matched in the check functions.
     */
    private static final List<Long> preDataRetrievalRules = Lists.newArrayList(
            PreDataRetrievalRule.PD_1010_S,
            PreDataRetrievalRule.PD_1020_S,
            PreDataRetrievalRule.PD_1030_S,
            PreDataRetrievalRule.PD_1040_S,
            PreDataRetrievalRule.PD_1050_S,
            PreDataRetrievalRule.PD_1060_S,
            PreDataRetrievalRule.PD_1070_S,
            PreDataRetrievalRule.PD_1080_S,
            PreDataRetrievalRule.PD_1090_S,
            PreDataRetrievalRule.PD_1100_S,
            PreDataRetrievalRule.PD_1110_S,
            PreDataRetrievalRule.PD_1120_S,
            PreDataRetrievalRule.PD_1130_S,
            PreDataRetrievalRule.PD_1140_S,
            PreDataRetrievalRule.PD_1150_S,
            PreDataRetrievalRule.PD_1160_S,
            PreDataRetrievalRule.PD_1170_S
    );

    /**
     * Description 获取最新的指标树结构
     *
     * @param rule 取数规则单据对象
     * @return List 节点集合
     **/
    public static List<TreeNode> getRetrievalRulePreviewTreeNodes(DynamicObject rule) {
        // A null rule yields an empty immutable list instead of failing.
        if (null == rule) {
            return Collections.emptyList();
        }
        long id = rule.getLong("id");
        // PD_1070_S and PD_1080_S use the formula builder, which assembles a multi-level category
        // tree from the scene field table; every other rule gets the flat two-level tree built
        // straight from its entries.
        if (id == PreDataRetrievalRule.PD_1070_S || id == PreDataRetrievalRule.PD_1080_S) {
            return getRetrievalRulePreviewTreeNodes4Formula(rule);
        }
        return getRetrievalRulePreviewTreeNodes4Ct(rule);
    }

    /**
     * Description 计算规则类型
     *
     * @param rule 取数规则单据对象
     * @return List 节点集合
     **/
    private static List<TreeNode> getRetrievalRulePreviewTreeNodes4Formula(DynamicObject rule) {
        // Loads every scene field row with no filter, so category parents can be looked up in
        // memory during the upward walk; the cost grows with the whole table, not with the size of
        // the rule.
        DynamicObject[] allItems = itemHelper.loadDynamicObjectArray(new QFilter[0]);

        Map<String, DynamicObject> idToDyMap = new HashMap<>();
        // Keys are ids as strings because entry values such as inputobject.id and tree node ids
        // are strings.
        Arrays.stream(allItems).forEach(item -> idToDyMap.put(String.valueOf(item.getLong("id")), item));

        // Each entry's input object id is treated as a category id in the scene field table; its
        // sub-entries name the field items that sit under that category.
        DynamicObjectCollection entries = rule.getDynamicObjectCollection("entryentity");
        // 提取出所有分类节点
        Set<String> categoryIds = entries.stream()
                .map(entry -> entry.getString("inputobject.id"))
                .collect(Collectors.toSet());


        // itemIds removes duplicates, sortedItemIds keeps entry order including duplicates for the
        // sort step, and idToDisplayNameMap overrides the configured name when a sub-entry sets
        // its own display name; with duplicates the last non-empty display name wins.
        Set<Long> itemIds = new HashSet<>(16);
        List<String> sortedItemIds = new ArrayList<>(16);
        Map<Long, String> idToDisplayNameMap = new HashMap<>(16);

        for (DynamicObject entry : entries) {
            DynamicObjectCollection subEntries = entry.getDynamicObjectCollection("subentryentity");
            subEntries.forEach(subEntry -> {
                long fieldId = subEntry.getLong("fieldid.id");
                // A zero field id marks a sub-entry with no field chosen; it is skipped, so no
                // node, position or display name is made for it.
                if (fieldId != 0) {
                    // 基础项目ID
                    itemIds.add(fieldId);
                    // 基础项目id顺序
                    sortedItemIds.add(String.valueOf(fieldId));
                    // 取数展示名字段fielddisplayname
                    if (HRStringUtils.isNotEmpty(subEntry.getString("fielddisplayname"))) {
                        idToDisplayNameMap.put(fieldId, subEntry.getString("fielddisplayname"));
                    }
                }
            });
        }

        // 查询分类的父分类迭代到最顶层，然后将它们加入到分类节点集合中
        LinkedList<String> categoryIdQueue = new LinkedList<>();
        // The LinkedList serves as a stack through push and pop; visiting order does not matter
        // because each id is walked up to its top. Example: category 30 with parent 20, whose
        // parent is 10 with parent 0, adds 20 and then 10, and the walk stops at 10.
        categoryIds.forEach(categoryIdQueue::push);
        // This list starts with the original categories and may hold the same parent many times
        // when categories share ancestors; the addAll into the set below removes those duplicates.
        List<String> parentCategoryIds = new ArrayList<>(categoryIds);
        while (!categoryIdQueue.isEmpty()) {
            String categoryId = categoryIdQueue.pop();
            // An id missing from the loaded table ends its branch of the walk without adding
            // anything.
            if (!idToDyMap.containsKey(categoryId)) {
                continue;
            }
            long parentId = idToDyMap.get(categoryId).getLong("parent.id");
            // A parent.id of 0 marks a top-level category, so its branch stops there.
            if (parentId == 0L) {
                continue;
            }
            parentCategoryIds.add(String.valueOf(parentId));
            categoryIdQueue.push(String.valueOf(parentId));
        }
        // The set now holds every category from the entries up to the top; it also feeds the
        // category ordering in the sort step.
        categoryIds.addAll(parentCategoryIds);


        // Categories and fields share one id space, so one set holds both and each id becomes
        // exactly one node; a node is labelled with the sub-entry display name when one was given,
        // else the row's name. Ids missing from the table get no node.
        Set<String> allIds = new HashSet<>(categoryIds);
        allIds.addAll(itemIds.stream().map(String::valueOf).collect(Collectors.toList()));
        allIds.retainAll(idToDyMap.keySet());

        // 每一个分类都是一个节点
        Map<String, TreeNode> nodeMap = allIds.stream()
                .map(idToDyMap::get)
                .collect(Collectors.toMap(
                        dy -> String.valueOf(dy.getLong("id")),
                        dy -> new TreeNode(
                                "",
                                String.valueOf(dy.getLong("id")),
                                idToDisplayNameMap.containsKey(dy.getLong("id"))
                                        ? idToDisplayNameMap.get(dy.getLong("id"))
                                        : dy.getString("name")),
                        (oldValue, newValue) -> oldValue));
        // 设置parentId属性
        for (String allId : allIds) {
            // Second pass links the nodes: a node with parent.id 0 or a parent without a node
            // stays a root, any other is given its parent id and attached under the parent's node
            // in nodeMap.
            DynamicObject dy = idToDyMap.get(allId);
            long parentId = dy.getLong("parent.id");
            TreeNode treeNodeItem = nodeMap.get(allId);
            String parentIdStr = String.valueOf(parentId);
            if (parentId != 0L && nodeMap.containsKey(parentIdStr)) {
                treeNodeItem.setParentid(parentIdStr);
                // If the parent already has children the node is appended to that list directly;
                // otherwise it goes through addChild.
                List<TreeNode> childrenNodes = nodeMap.get(parentIdStr).getChildren();
                if (WTCCollections.isNotEmpty(childrenNodes)) {
                    childrenNodes.add(treeNodeItem);
                    continue;
                }
                nodeMap.get(parentIdStr).addChild(treeNodeItem);
            }
        }
        // Roots are the nodes whose parent id was never set.
        List<TreeNode> rootNodes =  nodeMap.values()
                .stream()
                .filter(item -> HRStringUtils.isEmpty(item.getParentid()))
                .collect(Collectors.toList());
        // 排序
        sortRetrievalRulePreviewTreeNodes4Formula(idToDyMap, categoryIds, sortedItemIds, rootNodes);
        return rootNodes;
    }

    /**
     * Orders children at every category level and then the roots, in place. Positions come from
     * one list: categories sorted by their index field, followed by field ids in entry order.
     * Example: categories A with index 2 and B with index 1, fields 10 then 11, give B=0, A=1,
     * 10=2, 11=3, so under any parent the categories come before the fields.
     */
    private static void sortRetrievalRulePreviewTreeNodes4Formula(Map<String, DynamicObject> idToDyMap, Set<String> categoryIds, List<String> sortedItemIds, List<TreeNode> rootNodes) {
        // 对所有的子节点进行排序
        List<String> allSortIds = new ArrayList<>(10);
        // Ids missing from the table sort with index 0; ties fall in whatever order the HashSet
        // yields.
        List<String> sortedCategoryIds = categoryIds.stream()
                .sorted(Comparator.comparingInt(categoryId -> idToDyMap.containsKey(categoryId) ? idToDyMap.get(categoryId).getInt("index") : 0))
                .collect(Collectors.toList());
        allSortIds.addAll(sortedCategoryIds);
        allSortIds.addAll(sortedItemIds);

        Map<String, Integer> idToIndexMap = new HashMap<>(16);
        // A field id listed twice keeps its later position, since put overwrites the earlier one.
        for (int i = 0; i < allSortIds.size(); i++) {
            idToIndexMap.put(String.valueOf(allSortIds.get(i)), i);
        }
        // 按照顺序设置子节点
        LinkedList<TreeNode> sortQueue = new LinkedList<>();
        // Depth-first walk with an explicit stack, starting from every root.
        rootNodes.forEach(sortQueue::push);
        while (!sortQueue.isEmpty()) {
            TreeNode node = sortQueue.pop();
            List<TreeNode> childrenNodes = node.getChildren();
            if (WTCCollections.isEmpty(childrenNodes)) {
                continue;
            }
            // Ids with no position get 0 and so sort among the first entries.
            childrenNodes.sort(Comparator.comparingInt(childrenNode -> idToIndexMap.getOrDefault(childrenNode.getId(), 0)));
            node.setChildren(childrenNodes);

            // Only children whose config category is "2" or "3" are pushed to have their own
            // children sorted; any other child keeps its children in the order they were attached.
            childrenNodes.forEach(childrenNode -> {
                if (idToDyMap.containsKey(childrenNode.getId())) {
                    String category = idToDyMap.get(childrenNode.getId()).getString("category");
                    if (HRStringUtils.equals("2", category) || HRStringUtils.equals("3", category)) {
                        sortQueue.push(childrenNode);
                    }
                }
            });
        }
        // Roots are sorted last, with the same positions as every other level.
        rootNodes.sort(Comparator.comparingInt(childrenNode -> idToIndexMap.getOrDefault(childrenNode.getId(), 0)));
    }

    /**
     * Description 考勤规则
     *
     * @param rule 取数规则单据对象
     * @return List 节点集合
     **/
    private static List<TreeNode> getRetrievalRulePreviewTreeNodes4Ct(DynamicObject rule) {
        // Flat builder: one node per entry, using its input object id and input name, with one
        // child per sub-entry whose label prefers the display name over the field name. Entries
        // and sub-entries keep their stored order and no sort is applied; an empty entry
        // collection gives an empty list.
        List<TreeNode> nodes = new ArrayList<>(16);
        DynamicObjectCollection entryEntity = rule.getDynamicObjectCollection("entryentity");
        if (WTCCollections.isNotEmpty(entryEntity)) {
            for (DynamicObject entry : entryEntity) {
                TreeNode node = new TreeNode("", entry.getString("inputobject.id"), entry.getString("inputname"));
                DynamicObjectCollection subEntries = entry.getDynamicObjectCollection("subentryentity");
                if (WTCCollections.isNotEmpty(subEntries)) {
                    subEntries.forEach(subEntry -> node.addChild(new TreeNode(
                            "",
                            subEntry.getString("fieldid.id"),
                            HRStringUtils.isNotEmpty(subEntry.getString("fielddisplayname"))
                                    ? subEntry.getString("fielddisplayname")
                                    : subEntry.getString("fieldid.name"))));
                }
                nodes.add(node);
            }
        }
        return nodes;
    }

    /**
     * Description 检查指标是否被考勤应用规则引用
     *
     * @param paramKeyMap 取数项map
     * @param ruleId      取数规则ID
     * @return RetrievalRefCheckRes 是否被引用
     **/
    public static RetrievalRefCheckRes checkRetrievalItemUsedByCt(Map<String, String> paramKeyMap, long ruleId) {
        // Rule id 0 and the two formula rules are never reported as referencing, so no
        // configuration is scanned for them.
        if (ruleId == 0 || ruleId == PreDataRetrievalRule.PD_1070_S || ruleId == PreDataRetrievalRule.PD_1080_S) {
            return new RetrievalRefCheckRes(false);
        }
        // 该规则单独检查休假基础设置中的人员信息
        if (ruleId == PreDataRetrievalRule.PD_1040_S) {
            // paramKeyMap values are item ids as strings, as built in getDeletedParamKeyMap, and
            // those are what the personinfo entries are compared with.
            Collection<String> retrievalItemIds = paramKeyMap.values();
            HRBaseServiceHelper serviceHelper = HRBaseServiceHelper.create("wtp_vabaseset");
            // Every wtp_vabaseset row is read without the datastatus filter used by the scans in
            // checkRetrievalRefUsedCore.
            DynamicObject[] dys = serviceHelper.queryOriginalArray("id,personinfo", new QFilter[0]);
            for (DynamicObject dy : dys) {
                if (!WTCStringUtils.isEmpty(dy.getString("personinfo"))) {
                    // personinfo is a comma-separated list. Each entry is trimmed, translated
                    // through vaRetrievalIdMap when listed, and the first entry whose id is among
                    // the item ids ends the scan, reporting that id parsed as a long; if no row
                    // matches, the result is not referenced.
                    String[] personInfos = dy.getString("personinfo").split(",");
                    if (personInfos.length != 0) {
                        for (String personInfo : personInfos) {
                            personInfo = personInfo.trim();
                            String retrievalItemId = vaRetrievalIdMap.getOrDefault(personInfo, personInfo);
                            if (retrievalItemIds.contains(retrievalItemId)) {
                                return new RetrievalRefCheckRes(true, Long.parseLong(retrievalItemId), paramKeyMap);
                            }
                        }
                    }
                }
            }
            return new RetrievalRefCheckRes(false);
        }
        // 根据应用规则找到ruleId对应的考勤对象，存入map
        DynamicObject[] ruleDyArr = ruleHelper.loadDynamicObjectArray(new QFilter[]{
                new QFilter("id", "in", Lists.newArrayList(ruleId))
        });
        // Resolves the rule's use configs to apply entities; a rule with no use config, or whose
        // configs were all missing, ends with not referenced.
        Map<Long, List<RetrievalRuleControlInfo>> ruleIdToCtInfoMap = getControlInfoListMapByRule(ruleDyArr);

        if (!ruleIdToCtInfoMap.containsKey(ruleId) || WTCCollections.isEmpty(ruleIdToCtInfoMap.get(ruleId))) {
            return new RetrievalRefCheckRes(false);
        }

        List<RetrievalRuleControlInfo> ctInfos = ruleIdToCtInfoMap.get(ruleId);
        Map<String, RetrievalRuleControlInfo> entityToCtInfoMap = new HashMap<>(16);
        // Keyed by apply entity, so two use configs pointing at the same entity collapse into one;
        // checkRetrievalRefUsedCore only tests which keys are present.
        ctInfos.forEach(ctInfo -> entityToCtInfoMap.put(ctInfo.getApplyEntity(), ctInfo));
        // The item check reads the param key map, the current condition text, the rule id and the
        // extend flag back out of the check info each time it is applied.
        Function<RetrievalRefCheckInfo, RetrievalRefCheckRes> itemCheckFunc = checkInfo -> funcOfCheckRetrievalItemRef(
                checkInfo.getParamKeyMap(), checkInfo.getConditionStr(), checkInfo.getRuleId(), checkInfo.isExtend());
        // isExtend is true for any rule outside the preset list.
        RetrievalRefCheckInfo checkInfo = new RetrievalRefCheckInfo(ruleId, !preDataRetrievalRules.contains(ruleId), paramKeyMap);
        return checkRetrievalRefUsedCore(checkInfo, entityToCtInfoMap, itemCheckFunc);
    }

    /**
     * Scans configuration entities by the apply entity keys present. Each block runs when its key
     * is present and falls through to the next when nothing matches. The first condition string
     * that checkFunc reports as referenced is logged, tagged with the record's number and creating
     * org name, and returned.
     */
    private static RetrievalRefCheckRes checkRetrievalRefUsedCore(RetrievalRefCheckInfo checkInfo, Map<String, RetrievalRuleControlInfo> entityToCtInfoMap, Function<RetrievalRefCheckInfo, RetrievalRefCheckRes> checkFunc) {
        RetrievalRefCheckRes checkRes = null;
        // Only records with one of these datastatus values are scanned; wtp_timecut below is
        // loaded without this filter.
        QFilter dataStatusQFilter = new QFilter("datastatus", "in", Lists.newArrayList("1", "2", "0", "-3"));
        if (entityToCtInfoMap.containsKey("wtp_otbaseset")) {
            HRBaseServiceHelper otbasesetServiceHelper = HRBaseServiceHelper.create("wtp_otbaseset");
            // query fetches only the listed fields, which is all the check and the returned tags
            // need.
            DynamicObject[] otbasesetDys = otbasesetServiceHelper.query("id,daterangecondition,createorg.id,createorg.name,number", new QFilter[]{dataStatusQFilter});
            for (DynamicObject dy : otbasesetDys) {
                // replaceConditionStrThenGet feeds in this record's condition text and creating
                // org; the check function then reads them through getConditionStr and
                // getConditionOrgId.
                if ((checkRes = doCheckRetrievalRef(
                        checkInfo.replaceConditionStrThenGet(
                                dy.getString("daterangecondition"),
                                dy.getLong("createorg.id")), checkFunc)).isRef()) {
                    LOG.info("retrievalItem used by: id={}, entryId={}, table={}, field={}", dy.getLong("id"), 0, "wtp_otbaseset", "daterangecondition");
                    checkRes.setRefNumber(dy.getString("number"));
                    checkRes.setRefOrgName(dy.getString("createorg.name"));
                    return checkRes;
                }
            }
        }
        if (entityToCtInfoMap.containsKey("wtp_otcalculrule")) {
            // The apply entity key wtp_otcalculrule is served by the wtp_overworkrule entity; for
            // each overworkcalentry row, daterangecondition is checked before limitscope.
            HRBaseServiceHelper overworkruleServiceHelper = HRBaseServiceHelper.create("wtp_overworkrule");
            DynamicObject[] overworkruleDys = overworkruleServiceHelper.loadDynamicObjectArray(new QFilter[]{dataStatusQFilter});
            for (DynamicObject dy : overworkruleDys) {
                DynamicObjectCollection entryEntity = dy.getDynamicObjectCollection("overworkcalentry");
                if (!WTCCollections.isEmpty(entryEntity)) {
                    for (DynamicObject entry : entryEntity) {
                        if ((checkRes = doCheckRetrievalRef(
                                checkInfo.replaceConditionStrThenGet(
                                        entry.getString("daterangecondition"),
                                        dy.getLong("createorg.id")), checkFunc)).isRef()) {
                            // entry.get("id") puts the entry row id in the log, while the number
                            // and org name come from the header record.
                            LOG.info("retrievalItem used by: id={}, entryId={}, table={}, field={}", dy.getLong("id"), entry.get("id"), "wtp_overworkrule", "daterangecondition");
                            checkRes.setRefNumber(dy.getString("number"));
                            checkRes.setRefOrgName(dy.getString("createorg.name"));
                            return checkRes;
                        }
                        if ((checkRes = doCheckRetrievalRef(
                                checkInfo.replaceConditionStrThenGet(
                                        entry.getString("limitscope"),
                                        dy.getLong("createorg.id")), checkFunc)).isRef()) {
                            LOG.info("retrievalItem used by: id={}, entryId={}, table={}, field={}", dy.getLong("id"), entry.get("id"), "wtp_overworkrule", "limitscope");
                            checkRes.setRefNumber(dy.getString("number"));
                            checkRes.setRefOrgName(dy.getString("createorg.name"));
                            return checkRes;
                        }
                    }

                }
            }
        }
        // Every key present is checked in this order, so a rule used by several entities is
        // scanned in each of them.
        if (entityToCtInfoMap.containsKey("wtp_swshiftruledialog")) {
            HRBaseServiceHelper swshiftruleServiceHelper = HRBaseServiceHelper.create("wtp_swshiftrule");
            DynamicObject[] swshiftruleDys = swshiftruleServiceHelper.loadDynamicObjectArray(new QFilter[]{dataStatusQFilter});
            for (DynamicObject dy : swshiftruleDys) {
                DynamicObjectCollection entryEntity = dy.getDynamicObjectCollection("entryentity");
                if (!WTCCollections.isEmpty(entryEntity)) {
                    for (DynamicObject entry : entryEntity) {
                        if ((checkRes = doCheckRetrievalRef(
                                checkInfo.replaceConditionStrThenGet(
                                        entry.getString("limitscope"),
                                        dy.getLong("createorg.id")), checkFunc)).isRef()) {
                            LOG.info("retrievalItem used by: id={}, entryId={}, table={}, field={}", dy.getLong("id"), entry.get("id"), "wtp_swshiftrule", "limitscope");
                            checkRes.setRefNumber(dy.getString("number"));
                            checkRes.setRefOrgName(dy.getString("createorg.name"));
                            return checkRes;
                        }
                    }

                }
            }
        }
        if (entityToCtInfoMap.containsKey("wtp_timecutconfig")) {
            HRBaseServiceHelper timecutconfigServiceHelper = HRBaseServiceHelper.create("wtp_timecut");
            // All wtp_timecut records are loaded whatever their datastatus; each timecutentry row
            // has three conditions checked in order: beforedaycond, daycond, afterdaycond.
            DynamicObject[] timecutconfigDys = timecutconfigServiceHelper.loadDynamicObjectArray(new QFilter[0]);
            for (DynamicObject dy : timecutconfigDys) {
                DynamicObjectCollection entryEntity = dy.getDynamicObjectCollection("timecutentry");
                if (!WTCCollections.isEmpty(entryEntity)) {
                    for (DynamicObject entry : entryEntity) {
                        if ((checkRes = doCheckRetrievalRef(
                                checkInfo.replaceConditionStrThenGet(
                                        entry.getString("beforedaycond"),
                                        dy.getLong("createorg.id")), checkFunc)).isRef()) {
                            LOG.info("retrievalItem used by: id={}, entryId={}, table={}, field={}", dy.getLong("id"), entry.get("id"), "wtp_timecut", "beforedaycond");
                            checkRes.setRefNumber(dy.getString("number"));
                            checkRes.setRefOrgName(dy.getString("createorg.name"));
                            return checkRes;
                        }
                        if ((checkRes = doCheckRetrievalRef(
                                checkInfo.replaceConditionStrThenGet(
                                        entry.getString("daycond"),
                                        dy.getLong("createorg.id")), checkFunc)).isRef()) {
                            LOG.info("retrievalItem used by: id={}, entryId={}, table={}, field={}", dy.getLong("id"), entry.get("id"), "wtp_timecut", "daycond");
                            checkRes.setRefNumber(dy.getString("number"));
                            checkRes.setRefOrgName(dy.getString("createorg.name"));
                            return checkRes;
                        }
                        if ((checkRes = doCheckRetrievalRef(
                                checkInfo.replaceConditionStrThenGet(
                                        entry.getString("afterdaycond"),
                                        dy.getLong("createorg.id")), checkFunc)).isRef()) {
                            LOG.info("retrievalItem used by: id={}, entryId={}, table={}, field={}", dy.getLong("id"), entry.get("id"), "wtp_timecut", "afterdaycond");
                            checkRes.setRefNumber(dy.getString("number"));
                            checkRes.setRefOrgName(dy.getString("createorg.name"));
                            return checkRes;
                        }
                    }

                }
            }
        }
        if (entityToCtInfoMap.containsKey("wtp_qtdygenconfigdetail") || entityToCtInfoMap.containsKey("wtp_qtgenconfigdetail")) {
            HRBaseServiceHelper hrBaseServiceHelper = HRBaseServiceHelper.create("wtp_qtgenconfig");
            DynamicObject[] configDys = hrBaseServiceHelper.loadDynamicObjectArray(new QFilter[]{dataStatusQFilter});
            for (DynamicObject dy : configDys) {
                DynamicObjectCollection entryEntity = dy.getDynamicObjectCollection("entryentity");
                if (!WTCCollections.isEmpty(entryEntity)) {
                    for (DynamicObject entry : entryEntity) {
                        if ((checkRes = doCheckRetrievalRef(
                                checkInfo.replaceConditionStrThenGet(
                                        entry.getString("conditionfilter"),
                                        dy.getLong("createorg.id")), checkFunc)).isRef()) {
                            LOG.info("retrievalItem used by: id={}, entryId={}, table={}, field={}", dy.getLong("id"), entry.get("id"), "wtp_qtgenconfig", "conditionfilter");
                            checkRes.setRefNumber(dy.getString("number"));
                            checkRes.setRefOrgName(dy.getString("createorg.name"));
                            return checkRes;
                        }
                    }
                }
            }
        }
        if (entityToCtInfoMap.containsKey("wtp_travelmeter")) {
            // Same single header-field scan as for wtp_otbaseset, over wtp_travelmeter.
            HRBaseServiceHelper travelmeterServiceHelper = HRBaseServiceHelper.create("wtp_travelmeter");
            DynamicObject[] travelmeterDys = travelmeterServiceHelper.query("id,daterangecondition,createorg.id,createorg.name,number", new QFilter[]{dataStatusQFilter});
            for (DynamicObject dy : travelmeterDys) {
                if ((checkRes = doCheckRetrievalRef(
                        checkInfo.replaceConditionStrThenGet(
                                dy.getString("daterangecondition"),
                                dy.getLong("createorg.id")), checkFunc)).isRef()) {
                    LOG.info("retrievalItem used by: id={}, entryId={}, table={}, field={}", dy.getLong("id"), 0, "wtp_travelmeter", "daterangecondition");
                    checkRes.setRefNumber(dy.getString("number"));
                    checkRes.setRefOrgName(dy.getString("createorg.name"));
                    return checkRes;
                }
            }
        }
        if (entityToCtInfoMap.containsKey("wtp_tripcalculrule")) {
            // wtp_tripcalculrule is served by the wtp_tarvelrule entity, checked on
            // daterangecondition and then limitscope for each entry row.
            HRBaseServiceHelper travelruleServiceHelper = HRBaseServiceHelper.create("wtp_tarvelrule");
            DynamicObject[] travelruleDys = travelruleServiceHelper.loadDynamicObjectArray(new QFilter[]{dataStatusQFilter});
            for (DynamicObject dy : travelruleDys) {
                DynamicObjectCollection entryEntity = dy.getDynamicObjectCollection("entryentity");
                if (!WTCCollections.isEmpty(entryEntity)) {
                    for (DynamicObject entry : entryEntity) {
                        if ((checkRes = doCheckRetrievalRef(
                                checkInfo.replaceConditionStrThenGet(
                                        entry.getString("daterangecondition"),
                                        dy.getLong("createorg.id")), checkFunc)).isRef()) {
                            LOG.info("retrievalItem used by: id={}, entryId={}, table={}, field={}", dy.getLong("id"), entry.get("id"), "wtp_tarvelrule", "daterangecondition");
                            checkRes.setRefNumber(dy.getString("number"));
                            checkRes.setRefOrgName(dy.getString("createorg.name"));
                            return checkRes;
                        }
                        if ((checkRes = doCheckRetrievalRef(
                                checkInfo.replaceConditionStrThenGet(
                                        entry.getString("limitscope"),
                                        dy.getLong("createorg.id")), checkFunc)).isRef()) {
                            LOG.info("retrievalItem used by: id={}, entryId={}, table={}, field={}", dy.getLong("id"), entry.get("id"), "wtp_tarvelrule", "limitscope");
                            checkRes.setRefNumber(dy.getString("number"));
                            checkRes.setRefOrgName(dy.getString("createorg.name"));
                            return checkRes;
                        }
                    }

                }
            }
        }
        if (entityToCtInfoMap.containsKey("wtp_vabaseset")) {
            // Only the header daterangecondition of wtp_vabaseset is checked here; its personinfo
            // field is covered by the PD_1040_S path in checkRetrievalItemUsedByCt.
            HRBaseServiceHelper vabasesetServiceHelper = HRBaseServiceHelper.create("wtp_vabaseset");
            DynamicObject[] vabasesetDys = vabasesetServiceHelper.query("id,daterangecondition,createorg.id,createorg.name,number", new QFilter[]{dataStatusQFilter});
            for (DynamicObject dy : vabasesetDys) {
                if ((checkRes = doCheckRetrievalRef(
                        checkInfo.replaceConditionStrThenGet(
                                dy.getString("daterangecondition"),
                                dy.getLong("createorg.id")), checkFunc)).isRef()) {
                    LOG.info("retrievalItem used by: id={}, entryId={}, table={}, field={}", dy.getLong("id"), 0, "wtp_vabaseset", "daterangecondition");
                    checkRes.setRefNumber(dy.getString("number"));
                    checkRes.setRefOrgName(dy.getString("createorg.name"));
                    return checkRes;
                }
            }
        }
        if (entityToCtInfoMap.containsKey("wtp_vacalculrule")) {
            // wtp_vacalculrule is served by the wtp_varule entity, checked on daterangecondition
            // and then limitscope for each entry row.
            HRBaseServiceHelper varuleServiceHelper = HRBaseServiceHelper.create("wtp_varule");
            DynamicObject[] varuleDys = varuleServiceHelper.loadDynamicObjectArray(new QFilter[]{dataStatusQFilter});
            for (DynamicObject dy : varuleDys) {
                DynamicObjectCollection entryEntity = dy.getDynamicObjectCollection("entryentity");
                if (!WTCCollections.isEmpty(entryEntity)) {
                    for (DynamicObject entry : entryEntity) {
                        if ((checkRes = doCheckRetrievalRef(
                                checkInfo.replaceConditionStrThenGet(
                                        entry.getString("daterangecondition"),
                                        dy.getLong("createorg.id")), checkFunc)).isRef()) {
                            LOG.info("retrievalItem used by: id={}, entryId={}, table={}, field={}", dy.getLong("id"), entry.get("id"), "wtp_varule", "daterangecondition");
                            checkRes.setRefNumber(dy.getString("number"));
                            checkRes.setRefOrgName(dy.getString("createorg.name"));
                            return checkRes;
                        }
                        if ((checkRes = doCheckRetrievalRef(
                                checkInfo.replaceConditionStrThenGet(
                                        entry.getString("limitscope"),
                                        dy.getLong("createorg.id")), checkFunc)).isRef()) {
                            LOG.info("retrievalItem used by: id={}, entryId={}, table={}, field={}", dy.getLong("id"), entry.get("id"), "wtp_varule", "limitscope");
                            checkRes.setRefNumber(dy.getString("number"));
                            checkRes.setRefOrgName(dy.getString("createorg.name"));
                            return checkRes;
                        }
                    }

                }
            }
        }
        if (entityToCtInfoMap.containsKey("wtbd_daterangeform")) {
            // Date range rows whose metanumber is wtp_exconfig hold the conditions; their
            // basedataid points at the owning wtp_exconfig record, which supplies the org, the
            // number and the datastatus filter.
            HRBaseServiceHelper baseServiceHelper = HRBaseServiceHelper.create("wtbd_daterange");
            DynamicObject[] daterangeDys = baseServiceHelper.loadDynamicObjectArray(new QFilter[]{
                    new QFilter("metanumber", "=", "wtp_exconfig")});
            // Stays empty when no date range rows exist, which also skips the second query.
            Map<Long, DynamicObject> exRuleDyMap = new HashMap<>(daterangeDys.length);
            if (daterangeDys.length > 0) {
                HRBaseServiceHelper exBaseServiceHelper = HRBaseServiceHelper.create("wtp_exconfig");
                DynamicObject[] exRuleDys = exBaseServiceHelper.query("id,createorg.id,createorg.name,number",
                        new QFilter[]{new QFilter("id", "in",
                                Arrays.stream(daterangeDys)
                                        .map(dy -> dy.getLong("basedataid"))
                                        .collect(Collectors.toList())),
                                dataStatusQFilter});

                // Duplicate ids keep the first record; configs excluded by the datastatus filter
                // are absent, so their date range rows are skipped in the loop below.
                exRuleDyMap = Arrays.stream(exRuleDys)
                        .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (v1, v2) -> v1));
            }

            for (DynamicObject dy : daterangeDys) {
                long exConfigId = dy.getLong("basedataid");
                // The containsKey test runs first, so the check function is only applied to rows
                // whose owning config passed the filter.
                if (exRuleDyMap.containsKey(exConfigId) &&
                        (checkRes = doCheckRetrievalRef(
                                checkInfo.replaceConditionStrThenGet(
                                        dy.getString("conditions"),
                                        exRuleDyMap.get(exConfigId).getLong("createorg.id")), checkFunc)).isRef()) {
                    LOG.info("retrievalItem used by: id={}, entryId={}, table={}, field={}", dy.getLong("id"), 0, "wtbd_daterange", "conditions");
                    checkRes.setRefNumber(exRuleDyMap.get(exConfigId).getString("number"));
                    checkRes.setRefOrgName(exRuleDyMap.get(exConfigId).getString("createorg.name"));
                    return checkRes;
                }
            }
        }
        if (entityToCtInfoMap.containsKey("wtp_exconfig")) {
            // Checks the header limitfilter of every wtp_exconfig record that passes the
            // datastatus filter.
            HRBaseServiceHelper baseServiceHelper = HRBaseServiceHelper.create("wtp_exconfig");
            DynamicObject[] ruleDys = baseServiceHelper.query("id,limitfilter,createorg.id,createorg.name,number", new QFilter[]{dataStatusQFilter});
            for (DynamicObject dy : ruleDys) {
                if ((checkRes = doCheckRetrievalRef(
                        checkInfo.replaceConditionStrThenGet(
                                dy.getString("limitfilter"),
                                dy.getLong("createorg.id")), checkFunc)).isRef()) {
                    LOG.info("retrievalItem used by: id={}, entryId={}, table={}, field={}", dy.getLong("id"), 0, "wtp_exconfig", "limitfilter");
                    checkRes.setRefNumber(dy.getString("number"));
                    checkRes.setRefOrgName(dy.getString("createorg.name"));
                    return checkRes;
                }
            }
        }
        // No scanned entity holds a reference: not referenced.
        return new RetrievalRefCheckRes(false);
    }

    /**
     * Single indirection so every branch applies the same check function; the item check and the
     * rule check plug in here.
     */
    private static RetrievalRefCheckRes doCheckRetrievalRef(RetrievalRefCheckInfo checkInfo, Function<RetrievalRefCheckInfo, RetrievalRefCheckRes> checkFunc) {
        return checkFunc.apply(checkInfo);
    }

    /**
     * Condition text is JSON with an optional conditionRuleId and a conditionList of objects
     * carrying a param key; the first param found as a key of paramKeyMap is reported. Extended
     * rules match only when conditionRuleId equals the rule id; preset rules also match when
     * conditionRuleId is absent. Example: rule 5, paramKeyMap holding a.b, list with param a.b and
     * no conditionRuleId gives a hit for a preset rule and a miss for an extended one.
     */
    private static RetrievalRefCheckRes funcOfCheckRetrievalItemRef(Map<String, String> paramKeyMap, String conditionStr, long ruleId, boolean isExtend) {
        if (WTCStringUtils.isEmpty(conditionStr)) {
            return new RetrievalRefCheckRes(false);
        }
        // Non-empty text that is not a JSON object makes fastjson throw, and the exception reaches
        // the caller.
        JSONObject jsObj = JSON.parseObject(conditionStr);
        String conditionRuleId = jsObj.getString("conditionRuleId");
        if (jsObj.containsKey("conditionList")) {
            JSONArray conditionList = jsObj.getJSONArray("conditionList");
            for (int i = 0; i < conditionList.size(); i++) {
                // A list element without param yields null and is passed over by the isNotEmpty
                // test.
                String conditionParam = conditionList.getJSONObject(i).getString("param");
                if (isExtend && WTCStringUtils.equals(String.valueOf(ruleId), conditionRuleId)
                        && WTCStringUtils.isNotEmpty(conditionParam) && paramKeyMap.containsKey(conditionParam)) {
                    return new RetrievalRefCheckRes(true, conditionParam, paramKeyMap);
                }
                else if (!isExtend && (WTCStringUtils.isEmpty(conditionRuleId) || WTCStringUtils.equals(String.valueOf(ruleId), conditionRuleId))
                        && WTCStringUtils.isNotEmpty(conditionParam) && paramKeyMap.containsKey(conditionParam)) {
                    return new RetrievalRefCheckRes(true, conditionParam, paramKeyMap);
                }
            }
        }
        return new RetrievalRefCheckRes(false);
    }

    /**
     * Rule-level check that ignores params: a condition references the rule only when the rule is
     * extended, conditionRuleId equals its id and conditionList is non-empty, so preset rules are
     * never reported. The org then passes when no apply orgs were given, the condition's org is 0,
     * or it is among the apply orgs. Example: apply orgs 100 and 200 with condition org 300 is not
     * referenced; condition org 0 is.
     */
    private static RetrievalRefCheckRes funcOfRetrievalRuleRef(String conditionStr, long ruleId, boolean isExtend, List<Long> applyOrgIds, long conditionOrgId) {
        if (WTCStringUtils.isEmpty(conditionStr)) {
            return new RetrievalRefCheckRes(false);
        }
        JSONObject jsObj = JSON.parseObject(conditionStr);
        if (!jsObj.containsKey("conditionList") || WTCCollections.isEmpty(jsObj.getJSONArray("conditionList"))) {
            return new RetrievalRefCheckRes(false);
        }
        return new RetrievalRefCheckRes(isExtend && WTCStringUtils.equals(String.valueOf(ruleId), jsObj.getString("conditionRuleId"))
                && (WTCCollections.isEmpty(applyOrgIds) || conditionOrgId == 0L || applyOrgIds.contains(conditionOrgId)));

    }

    /**
     * Two passes so all use configs load in one query: first collect ids across every rule, then
     * build each rule's control info list. Rules without use configs map to an empty list; ids
     * whose config was not found are dropped, and the rest keep entry order.
     */
    private static Map<Long, List<RetrievalRuleControlInfo>> getControlInfoListMapByRule(DynamicObject[] ruleDyArr) {
        Set<Long> useCfgIdSet = new HashSet<>(16);
        for (DynamicObject ruleDy : ruleDyArr) {
            DynamicObjectCollection usecfgDys = ruleDy.getDynamicObjectCollection("usecfg");
            if (WTCCollections.isEmpty(usecfgDys)) {
                continue;
            }
            List<Long> usecfgIds = usecfgDys.stream()
                    .map(dy -> dy.getLong("fbasedataid.id"))
                    .collect(Collectors.toList());
            useCfgIdSet.addAll(usecfgIds);
        }
        Map<Long, List<RetrievalRuleControlInfo>> ruleIdToCtInfoMap = new HashMap<>(ruleDyArr.length);
        Map<Long, RetrievalRuleControlInfo> idToCtInfoMap = new HashMap<>(16);
        DynamicObject[] usecfgDyArr = useCfgHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", useCfgIdSet)});
        Arrays.stream(usecfgDyArr).forEach(dy -> idToCtInfoMap.put(dy.getLong("id"), new RetrievalRuleControlInfo(
                dy.getString("applyentity.id"), dy.getString("number"))));
        for (DynamicObject ruleDy : ruleDyArr) {
            long ruleId = ruleDy.getLong("id");
            DynamicObjectCollection usecfgDys = ruleDy.getDynamicObjectCollection("usecfg");
            if (WTCCollections.isEmpty(usecfgDys)) {
                ruleIdToCtInfoMap.put(ruleId, Collections.emptyList());
                continue;
            }
            List<Long> usecfgIds = usecfgDys.stream()
                    .map(dy -> dy.getLong("fbasedataid.id"))
                    .collect(Collectors.toList());
            List<RetrievalRuleControlInfo> ctInfos = usecfgIds.stream()
                    .filter(idToCtInfoMap::containsKey)
                    .map(idToCtInfoMap::get)
                    .collect(Collectors.toList());
            ruleIdToCtInfoMap.put(ruleId, ctInfos);
        }
        return ruleIdToCtInfoMap;
    }

    /**
     * Description 根据规则id查询关联的考勤对象关联的应用规则
     * 不需要考虑所属组织的控制
     *
     * @param ruleId 应用规则id
     * @return List 关联的考勤对象
     **/
    public static List<DynamicObject> getRelatedUseCfgDyList(long ruleId) {
        // Id 0 returns an empty immutable list without querying.
        if (ruleId == 0) {
            return Collections.emptyList();
        }
        // Matches on each use config's own scenerule reference, the reverse of the rule's usecfg
        // entries read elsewhere in this class.
        QFilter qFilter = new QFilter("scenerule.id", "=", ruleId);
        DynamicObject[] dyArr = useCfgHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
        return Arrays.stream(dyArr).collect(Collectors.toList());
    }

    public static Map<Long,List<DynamicObject>> getAllRelatedUseCfgMap(){
        // Loads every use config and groups them by scenerule id, keeping load order within each
        // group; an empty table gives an empty map.
        DynamicObject[] dyArr = useCfgHelper.loadDynamicObjectArray(new QFilter[]{});
        List<DynamicObject> lists = Arrays.stream(dyArr).collect(Collectors.toList());
        Map<Long,List<DynamicObject>> map = new HashMap<>(lists.size());
        if (WTCCollections.isNotEmpty(lists)){
            for (DynamicObject dy : lists) {
                long sceneRuleId = dy.getLong("scenerule.id");
                if (!map.containsKey(sceneRuleId)){
                    map.put(sceneRuleId,new ArrayList<>(10));
                }
                map.get(sceneRuleId).add(dy);
            }
        }
        return map;
    }

    /**
     * Description 获取已经删除的取数项
     *
     * @param inputNumber 取数项所在实体
     * @param itemIds     取数项ID
     * @return Map
     **/
    public static Map<String, String> getDeletedParamKeyMap(String inputNumber, List<Long> itemIds) {
        // Builds the param key a condition would use for each item: inputNumber, then the
        // belongobj number if set, then the item number, plus .id for dynamicObject fields not
        // already ending in it. Example: inputNumber hrpi_x, no belongobj, number dept, type
        // dynamicObject gives hrpi_x.dept.id, mapped to the item id as a string. Ids not found
        // produce no key.
        DynamicObject[] itemDys = itemHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", itemIds)});
        Map<String, String> paramKeyMap = new HashMap<>(itemIds.size());
        for (DynamicObject itemDy : itemDys) {
            String belongObjNumber = itemDy.getString("belongobj.number");
            String fieldNumber = itemDy.getString("number");
            String fieldType = itemDy.getString("type");
            StringBuilder paramKeyBuffer = new StringBuilder();
            paramKeyBuffer.append(inputNumber);
            if (HRStringUtils.isNotEmpty(belongObjNumber)) {
                paramKeyBuffer.append(".").append(belongObjNumber);
            }
            paramKeyBuffer.append(".").append(fieldNumber);
            if (HRStringUtils.equals("dynamicObject", fieldType) && !paramKeyBuffer.toString().endsWith(".id")) {
                paramKeyBuffer.append(".id");
            }

            // Two items producing the same key keep the last one read.
            paramKeyMap.put(paramKeyBuffer.toString(), itemDy.getString("id"));
        }
        return paramKeyMap;
    }

    public static DynamicObject queryRuleById(Long id) {
        // Loads the whole rule object, entries included, by its id.
        QFilter qFilter = new QFilter("id", "=", id);
        return ruleHelper.loadDynamicObject(qFilter);
    }

    /**
     * Description 检查同应用组织下是否有重复应用的拓展取数规则
     *
     * @param saveDy 待保存的取数规则
     * @return Map 应用组织名称与重复的规则ID
     **/
    public static Map<String, Long> checkRetrievalRuleUsedBySameOrg(DynamicObject saveDy) {
        // Finds other extended rules (assigntype 2) sharing at least one use config and one apply
        // org with the rule being saved, and reports one conflicting rule id per apply org name of
        // the saved rule. A rule with no use config or no apply scope, or whose use configs load
        // nothing, never conflicts.
        Map<String, Long> result = new HashMap<>(16);
        // 考勤对象
        DynamicObjectCollection usecfgDys = saveDy.getDynamicObjectCollection("usecfg");
        // 应用组织
        DynamicObjectCollection applyScopes = saveDy.getDynamicObjectCollection("applyscope");
        if (WTCCollections.isEmpty(usecfgDys) || WTCCollections.isEmpty(applyScopes)) {
            return Collections.emptyMap();
        }
        List<Long> usecfgIds = usecfgDys.stream()
                .map(dy -> dy.getLong("fbasedataid.id"))
                .collect(Collectors.toList());
        DynamicObject[] usecfgDyArr = useCfgHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", usecfgIds)});
        if (usecfgDyArr.length == 0) {
            //没有关联考勤对象的不控制
            return Collections.emptyMap();
        }
        // 应用组织
        List<RetrievalRuleApplyScopeInfo> curApplyScopeInfos = applyScopes.stream()
                .map(dy -> new RetrievalRuleApplyScopeInfo(dy.getLong("applyorg.id"), dy.getString("applyorg.name")))
                .collect(Collectors.toList());
        Set<Long> scopeOrgIds = curApplyScopeInfos.stream().map(RetrievalRuleApplyScopeInfo::getApplyOrg).collect(Collectors.toSet());
        // 查询部分满足条件的拓展类型取数规则
        QFilter extendFilter = new QFilter("assigntype", "=", "2");
        //与当前规则使用了相同的考勤对象
        extendFilter.and(new QFilter("usecfg.fbasedataid.id", "in", usecfgIds));
        //与当前规则使用了相同的应用组织
        extendFilter.and(new QFilter("applyscope.applyorg.id", "in", scopeOrgIds));
        // A saved rule excludes itself; a new rule with id 0 has nothing to exclude.
        if (0 != saveDy.getLong("id")) {
            extendFilter.and("id", "!=", saveDy.getLong("id"));
        }
        DynamicObject[] extendRuleArr = ruleHelper.loadDynamicObjectArray(new QFilter[]{extendFilter});
        if (extendRuleArr.length == 0) {
            return Collections.emptyMap();
        }
        // 过滤掉不满足“考勤对象”条件的规则
        List<DynamicObject> ctInfoMatchedDys = new ArrayList<>(extendRuleArr.length);
        // The query narrows by use config and org; this pass keeps only rules whose own usecfg ids
        // overlap the saved rule's, skipping rules that have none.
        for (DynamicObject extendRuleDy : extendRuleArr) {
            DynamicObjectCollection exusecfgDys = extendRuleDy.getDynamicObjectCollection("usecfg");
            List<Long> exusecfgIds = exusecfgDys.stream()
                    .map(dy -> dy.getLong("fbasedataid.id"))
                    .collect(Collectors.toList());
            if (WTCCollections.isEmpty(exusecfgIds)) {
                continue;
            }
            for (Long usecfgId : usecfgIds) {
                boolean matched = exusecfgIds.stream().anyMatch(id -> usecfgId.longValue() == id.longValue());
                if (matched) {
                    ctInfoMatchedDys.add(extendRuleDy);
                    break;
                }
            }
        }
        if (WTCCollections.isEmpty(ctInfoMatchedDys)) {
            return Collections.emptyMap();
        }

        // Rules with no apply scope are left out of this map and so cannot conflict.
        Map<Long, List<RetrievalRuleApplyScopeInfo>> ruleIdToApplyScopeInfoMap = getApplyScopeInfoMapByRule(ctInfoMatchedDys.toArray(new DynamicObject[0]));

        // For each of the saved rule's orgs, the first rule whose scope holds an equal scope info
        // wins; HashMap iteration order decides which one when several qualify. Orgs with the same
        // name overwrite each other in the result.
        for (RetrievalRuleApplyScopeInfo curApplyScopeInfo : curApplyScopeInfos) {
            for (Map.Entry<Long, List<RetrievalRuleApplyScopeInfo>> entry : ruleIdToApplyScopeInfoMap.entrySet()) {
                Long matchedRuleId = entry.getKey();
                List<RetrievalRuleApplyScopeInfo> scopeInfos = entry.getValue();
                // 上一步已经过滤出 考勤对象、应用组织、拓展类型 相同的规则，这里就不需要重复验证相同的值
                boolean matched = scopeInfos.stream().anyMatch(curApplyScopeInfo::equals);
                if (matched) {
                    result.put(curApplyScopeInfo.getApplyOrgName(), matchedRuleId);
                    break;
                }
            }
        }
        return result;
    }

    private static Map<Long, List<RetrievalRuleApplyScopeInfo>> getApplyScopeInfoMapByRule(DynamicObject[] extendRuleArr) {
        // Builds the apply scope list per rule id, skipping rules whose applyscope is empty.
        Map<Long, List<RetrievalRuleApplyScopeInfo>> ruleIdToApplyScopeInfoMap = new HashMap<>(extendRuleArr.length);
        for (DynamicObject extendDy : extendRuleArr) {
            DynamicObjectCollection applyScopes = extendDy.getDynamicObjectCollection("applyscope");
            if (WTCCollections.isEmpty(applyScopes)) {
                continue;
            }
            List<RetrievalRuleApplyScopeInfo> curApplyScopeInfos = applyScopes.stream()
                    .map(dy -> new RetrievalRuleApplyScopeInfo(dy.getLong("applyorg.id"), dy.getString("applyorg.name")))
                    .collect(Collectors.toList());
            ruleIdToApplyScopeInfoMap.put(extendDy.getLong("id"), curApplyScopeInfos);
        }
        return ruleIdToApplyScopeInfoMap;
    }

    /**
     * Description 检查拓展取数规则是否被考勤应用规则引用
     *
     * @param ruleIds 拓展取数规则
     * @return Map 被参数引用的规则和引用的数据信息
     **/

    public static Map<Long, RetrievalRefCheckRes> checkRetrievalRuleUsedByCt(List<Long> ruleIds, List<Long> applyOrgIds) {
        // An empty rule list returns an empty immutable map without querying.
        if (WTCCollections.isEmpty(ruleIds)) {
            return Collections.emptyMap();
        }
        RetrievalRefCheckRes checkRes = null;
        // The rule check reads the apply org ids and the current condition's org from the check
        // info instead of any param key map.
        Function<RetrievalRefCheckInfo, RetrievalRefCheckRes> ruleCheckFunc = checkInfo -> funcOfRetrievalRuleRef(
                checkInfo.getConditionStr(), checkInfo.getRuleId(), checkInfo.isExtend(), checkInfo.getApplyOrgIds(), checkInfo.getConditionOrgId());
        Map<Long, RetrievalRefCheckRes> checkResMap = new HashMap<>(ruleIds.size());
        DynamicObject[] ruleDyArr = ruleHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ruleIds)});
        Map<Long, List<RetrievalRuleControlInfo>> ruleIdToCtInfoMap = getControlInfoListMapByRule(ruleDyArr);
        for (DynamicObject ruleDy : ruleDyArr) {
            long ruleId = ruleDy.getLong("id");
            DynamicObjectCollection usecfgDys = ruleDy.getDynamicObjectCollection("usecfg");
            // Rules without use configs are skipped, so they never appear in the result.
            if (WTCCollections.isEmpty(usecfgDys) || !ruleIdToCtInfoMap.containsKey(ruleId)) {
                continue;
            }
            List<RetrievalRuleControlInfo> ctInfos = ruleIdToCtInfoMap.get(ruleId);
            Map<String, RetrievalRuleControlInfo> entityToCtInfoMap = new HashMap<>(16);
            ctInfos.forEach(ctInfo -> entityToCtInfoMap.put(ctInfo.getApplyEntity(), ctInfo));
            // Here the check info carries the apply org ids rather than a param key map.
            RetrievalRefCheckInfo checkInfo = new RetrievalRefCheckInfo(ruleId, !preDataRetrievalRules.contains(ruleId), applyOrgIds);
            // Only referenced rules are put in the result, tagged with the rule name; an id
            // missing from the map means not referenced.
            if ((checkRes = checkRetrievalRefUsedCore(checkInfo, entityToCtInfoMap, ruleCheckFunc)).isRef()) {
                checkRes.setRuleName(ruleDy.getString("name"));
                checkResMap.put(ruleId, checkRes);
            }
        }
        return checkResMap;
    }
}
