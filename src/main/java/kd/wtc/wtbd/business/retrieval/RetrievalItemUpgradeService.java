/*
 * Migrates data into the retrieval item table (wtbd_scenefieldcfg) and its rule and config tables,
 * filling fields that were left empty. upgrade() runs three steps in order. First it fills codes
 * on existing items and returns every loaded item. Then it copies calculation elements
 * (categories, then items) into the item table, keeping their ids and skipping ids that already
 * exist. Last it fills group and preset flags on rules and links sub-entries to field ids.
 * upgradeCtrlStrategy() is a separate entry point that fills organisation, control strategy and
 * master id on all three tables, then passes the row ids on to RetrievalUpgradeUService.
 */
package kd.wtc.wtbd.business.retrieval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbd.common.constants.retrieval.RetrievalItemConstants;
import kd.wtc.wtbd.common.constants.retrieval.RetrievalItemTypeEnum;
import kd.wtc.wtbs.common.enums.CtrlStrategyEnum;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCOrgUnitServiceHelper;
import kd.wtc.wtbs.common.util.WTCStringUtils;

/**
 * 升级取数项目数据
 */
public class RetrievalItemUpgradeService {

    private static final Log LOG = LogFactory.getLog(RetrievalItemUpgradeService.class);

    /**
     * The helpers are static instances shared by every call, and doUpgradeCtrlStrategy tells the
     * item table apart by comparing a helper reference with itemHelper.
     */
    private static final HRBaseServiceHelper itemHelper = new HRBaseServiceHelper("wtbd_scenefieldcfg");
    private static final HRBaseServiceHelper calElementHelper = new HRBaseServiceHelper("wtp_calelement");
    private static final HRBaseServiceHelper ruleHelper = new HRBaseServiceHelper("wtbd_scenerulecfg");
    private static final HRBaseServiceHelper configHelper = new HRBaseServiceHelper("wtbd_retrievalconfig");
    /**
     * Passed as the database key argument to RetrievalUpgradeUService in upgradeCtrlStrategy.
     */
    private static final String DB_KEY = "wtc";

    /**
     * The order matters: step 2 skips every calculation element whose id is in the array returned
     * by step 1, so an element that already has an item row is never copied twice.
     */
    public void upgrade() {
        LOG.info("升级取数项目开始。");
        // 1.原已存在取数项目数据升级
        DynamicObject[] oldItemDys = upgradeOldData();
        // 2.从计算项数据升级到取数项目
        upgradeCalElement(oldItemDys);
        // 3.取数应用规则升级
        upgradeRetrievalRule();
        LOG.info("升级取数项目结束。");
    }

    /**
     * Loads every item row and fills empty fields only on rows whose numberx is empty, then saves
     * those rows. It returns all loaded rows, changed or not, so the caller can see which ids
     * already exist.
     */
    private DynamicObject[] upgradeOldData() {
        // 老数据升级
        DynamicObject[] allItemDyArr = itemHelper.loadDynamicObjectArray(new QFilter[0]);
        // 项目ID -> 父项
        Map<Long, DynamicObject> parentMap = new HashMap<>(allItemDyArr.length);
        // 查出所有项目项父项
        for (DynamicObject dy : allItemDyArr) {
            // The parent is found by scanning the same loaded array. A parent id of 0, or one with
            // no matching row, leaves no entry, and that row gets the unique code without a parent
            // segment.
            long parentId = dy.getLong("parent.id");
            Optional<DynamicObject> parentOpl = Arrays.stream(allItemDyArr)
                    .filter(item -> parentId == item.getLong("id")).findFirst();
            parentOpl.ifPresent(dynamicObject -> parentMap.put(
                    dy.getLong("id"),
                    dynamicObject));
        }
        // Rows that already have numberx are left alone, because step 5 below always fills numberx
        // and so marks the row as done. Running the upgrade again therefore changes nothing.
        List<DynamicObject> itemDys = Arrays.stream(allItemDyArr)
                .filter(item -> HRStringUtils.isEmpty(item.getString("numberx"))) // 新增字段为空
                .collect(Collectors.toList());
        if (WTCCollections.isNotEmpty(itemDys)) {
            for (DynamicObject dy : itemDys) {
                Long id = dy.getLong("id");
                // 第一类数据
                if (HRStringUtils.equals(dy.getString("category"), "1")) {
                    // 1.分组
                    if (HRStringUtils.isEmpty(dy.getString("grouptype"))) {
                        dy.set("grouptype", "1");
                    }
                    // 2.渠道：系统预设为3，否则为2
                    if (HRStringUtils.isEmpty(dy.getString("way"))) {
                        // For example, a preset row with an empty way gets "3", and a row that is
                        // not preset gets "2".
                        dy.set("way", dy.getBoolean("issyspreset")
                                ? "3" : "2");
                    }
                    // 3.唯一项：CT$A$A$[父编码$]编码
                    if (HRStringUtils.isEmpty(dy.getString("uniquecode"))) {
                        String uuid;
                        // Example: parent number P01 and own number X1 give CT$A$A$P01$X1, while a
                        // row with no parent and number X1 gives CT$A$A$X1.
                        if (parentMap.containsKey(id)) {
                            uuid = String.join("$",
                                    "CT$A$A",
                                    parentMap.get(id).getString("number"),
                                    dy.getString("number"));
                        } else {
                            uuid = String.join("$",
                                    "CT$A$A",
                                    dy.getString("number"));
                        }
                        dy.set("uniquecode", uuid);
                    }
                    // 4.精度、尾数 数字类型
                    if (HRStringUtils.equals("number", dy.getString("type"))) {
                        dy.set("scale", "6");
                        dy.set("tailprocessing", "1");
                    }
                    // 5.编码旧数据升级
                    if (HRStringUtils.isEmpty(dy.getString("numberx"))) {
                        dy.set("numberx", dy.getString("number"));
                    }
                } else {
                    // 1.唯一项：CT$A$A$[父编码$]编码
                    if (HRStringUtils.isEmpty(dy.getString("uniquecode"))) {
                        String uuid;
                        if (parentMap.containsKey(id)) {
                            uuid = String.join("$",
                                    "CT$A$A",
                                    parentMap.get(id).getString("number"),
                                    dy.getString("number"));
                        } else {
                            uuid = String.join("$",
                                    "CT$A$A",
                                    dy.getString("number"));
                        }
                        dy.set("uniquecode", uuid);
                    }
                    // 2.编码旧数据升级
                    if (HRStringUtils.isEmpty(dy.getString("numberx"))) {
                        dy.set("numberx", dy.getString("number"));
                    }
                }
            }
            // Only the filtered rows are written, but the method returns the full array loaded
            // before the update.
            itemHelper.update(itemDys.toArray(new DynamicObject[0]));
        }
        return allItemDyArr;
    }

    /**
     * Copies calculation elements into the item table. Categories (eletype 1) are saved first, one
     * row at a time, in parent-before-child order. Items (eletype 2) are then saved in one batch.
     * Each copy keeps the element's id, and any id already in oldItemDys is skipped.
     */
    private void upgradeCalElement(DynamicObject[] oldItemDys) {
        // The map is keyed by id, so the membership checks below cost constant time.
        Map<Long, DynamicObject> oldItemMap = new HashMap<>(oldItemDys.length);
        Arrays.stream(oldItemDys).forEach(item -> oldItemMap.put(item.getLong("id"), item));
        MainEntityType metaType = MetadataServiceHelper.getDataEntityType("wtbd_scenefieldcfg");
        DynamicObject[] allElements = calElementHelper.loadDynamicObjectArray(new QFilter[0]);
        // 类别按树结构排序处理
        List<DynamicObject> categoryDys = Arrays.stream(allElements)
                .filter(element -> element.getString("eletype").equals("1"))
                .collect(Collectors.toList());
        List<DynamicObject> sortedCategoryDys = new ArrayList<>(categoryDys.size());
        // Starting from parent id 0 gives a list in which each category comes after its parent.
        // Categories whose chain of parents does not reach a root with parent id 0 are left out of
        // the list and never migrated.
        getSortedCategoryQueue(sortedCategoryDys, 0L, categoryDys);
        // 找到AE类别节点及其下级类别
        Set<Long> aeCategoryIds = new HashSet<>(categoryDys.size());
        // If no category has number AE, aeCategoryIds stays empty, and every preset item below
        // gets way "1".
        Optional<DynamicObject> aeOpl = categoryDys.stream()
                .filter(element -> HRStringUtils.equals("AE",
                        element.getString("number")))
                .findFirst();

        if (aeOpl.isPresent()) {
            List<DynamicObject> aeCategoryDys = new ArrayList<>(categoryDys.size());
            aeCategoryDys.add(aeOpl.get());
            // The AE node is added first, then all its descendants are appended, so the set holds
            // AE and every category below it.
            getSortedCategoryQueue(aeCategoryDys, aeOpl.get().getLong("id"),
                    categoryDys);
            aeCategoryIds = aeCategoryDys.stream().map(element -> element.getLong("id"))
                    .collect(Collectors.toSet());
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("upgradeCalElement: sortedCategoryDys: {}", sortedCategoryDys.stream()
                    .map(element -> element.getLong("id")).collect(Collectors.toList()));
        }
        for (DynamicObject categoryDy : sortedCategoryDys) {
            // An id already present in the item table means this category was migrated before, or
            // was already an item, so it is not saved again.
            if (oldItemMap.containsKey(categoryDy.getLong("id"))) {
                continue;
            }
            // 复制类别数据到取数项目
            long id = categoryDy.getLong("id");
            // Each category is saved on its own in sorted order, so when a child is saved, the
            // parent id it refers to already exists in the item table.
            DynamicObject dy = new DynamicObject(metaType);

            // Migrated categories get category "3" and calc type "2". The group type is "3" only
            // for the one id equal to CALELEMENT_OF_ATTRESULT.
            dy.set("category", "3");
            // 分组：考勤结果计算元素为3，否则为2
            dy.set("grouptype",
                    RetrievalItemConstants.CALELEMENT_OF_ATTRESULT.longValue() == id ? "3"
                            : "2");
            dy.set("uniquecode", categoryDy.getString("uniquecode"));
            dy.set("calctype", "2");
            dy.set("id", categoryDy.getLong("id"));
            dy.set("number", categoryDy.getString("number"));
            dy.set("numberx", categoryDy.getString("number"));
            dy.set("longnumber", categoryDy.getString("longnumber"));
            dy.set("fullname", categoryDy.getString("fullname"));
            dy.set("name", categoryDy.get("name"));
            dy.set("level", categoryDy.get("level"));
            dy.set("isleaf", categoryDy.get("isleaf"));
            // The parent is set by its id value, which equals the item id the parent category
            // received above, because ids are copied unchanged.
            dy.set("parent", categoryDy.getLong("parent.id"));
            dy.set("description", categoryDy.get("description"));
            dy.set("issyspreset", categoryDy.get("issyspreset"));
            dy.set("enable", categoryDy.get("enable"));
            dy.set("status", categoryDy.get("status"));
            dy.set("creator", categoryDy.get("creator"));
            // Categories numbered BI and AE get fixed positions 1 and 2. All other categories keep
            // their source index.
            if (HRStringUtils.equals("BI", categoryDy.getString("number"))) {
                dy.set("index", 1);
            } else if (HRStringUtils.equals("AE", categoryDy.getString("number"))) {
                dy.set("index", 2);
            } else {
                dy.set("index", categoryDy.get("index"));
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("upgradeCalElement: category: {}", dy.getLong("id"));
            }
            // 迁移类别至取数项目表
            itemHelper.saveOne(dy);
        }
        // 类别处理完成后再处理计算项
        List<DynamicObject> itemDys = Arrays.stream(allElements)
                .filter(element -> element.getString("eletype").equals("2"))
                .collect(Collectors.toList());
        // New item rows are collected here and written in one batch save after the loop.
        List<DynamicObject> savedDys = new ArrayList<>(itemDys.size());
        for (DynamicObject itemDy : itemDys) {
            if (oldItemMap.containsKey(itemDy.getLong("id"))) {
                continue;
            }
            DynamicObject dy = new DynamicObject(metaType);
            dy.set("category", "1");
            dy.set("grouptype", "2");
            // Example: a preset item whose direct parent is AE or any category below AE gets way
            // "3". A preset item elsewhere gets "1", and a user-added item gets "2".
            if (itemDy.getBoolean("issyspreset")) {
                // 系统预设：AE类别下为3，否则为1
                dy.set("way", aeCategoryIds.contains(itemDy.getLong("parent.id"))
                        ? "3" : "1");
            } else {
                // 用户新增：2
                dy.set("way", "2");
            }
            dy.set("uniquecode", itemDy.getString("uniquecode"));
            // datatype -> type
            RetrievalItemTypeEnum typeEnum = RetrievalItemTypeEnum.formCalElementType(itemDy.getString("datatype"));
            dy.set("type", typeEnum.getDbValue());
            // 精度、尾数处理
            if (HRStringUtils.equals("number", dy.getString("type"))) {
                dy.set("scale", "6");
                dy.set("tailprocessing", "1");
            }
            // The element id is reused as the item id, so rules and later runs can match items to
            // elements by the same id.
            dy.set("id", itemDy.getLong("id"));
            dy.set("number", itemDy.getString("number"));
            dy.set("longnumber", itemDy.getString("longnumber"));
            dy.set("fullname", itemDy.getString("fullname"));
            dy.set("numberx", itemDy.getString("number"));
            dy.set("name", itemDy.get("name"));
            dy.set("level", itemDy.get("level"));
            dy.set("isleaf", itemDy.get("isleaf"));
            dy.set("index", itemDy.get("index"));
            dy.set("parent", itemDy.getLong("parent.id"));
            dy.set("description", itemDy.get("description"));
            dy.set("issyspreset", itemDy.get("issyspreset"));
            dy.set("enable", itemDy.get("enable"));
            dy.set("status", itemDy.get("status"));
            dy.set("creator", itemDy.get("creator"));
            savedDys.add(dy);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("upgradeCalElement: element: {}", savedDys.stream().map(element -> element.getLong("id"))
                    .collect(Collectors.toList()));
        }
        // 批量保存
        itemHelper.save(savedDys.toArray(new DynamicObject[0]));
    }

    /**
     * 得到类别的排序队列
     *
     * @param sortedCategoryDys 排序结果
     * @param parentId 父类别ID
     * @param categoryDys 全部类别
     */
    private void getSortedCategoryQueue(List<DynamicObject> sortedCategoryDys, Long parentId, List<DynamicObject> categoryDys) {
        // Adds all direct children of parentId at once, then recurses into each child in turn.
        // Example: root children A and B, A's children A1 and A2, and B's child B1 give the order
        // A, B, A1, A2, B1.
        List<DynamicObject> childDys = categoryDys.stream()
                .filter(category -> category.getLong("parent.id")
                        == (parentId.longValue()))
                .collect(Collectors.toList());
        // A leaf category has no children, and the recursion stops here.
        if (WTCCollections.isEmpty(childDys)) {
            return;
        }
        sortedCategoryDys.addAll(childDys);
        //递归
        for (DynamicObject childDy : childDys) {
            getSortedCategoryQueue(sortedCategoryDys, childDy.getLong("id"), categoryDys);
        }
    }

    /**
     * Updates every rule row. An empty group type becomes "1". On preset rules, entries and
     * sub-entries are marked as preset. Sub-entries with no field id are linked to the item row
     * found by input object id and field number.
     */
    public void upgradeRetrievalRule() {
        DynamicObject[] allRules = ruleHelper.loadDynamicObjectArray(new QFilter[0]);
        List<DynamicObject> oldRules = Arrays.stream(allRules).collect(Collectors.toList());
        if (WTCCollections.isNotEmpty(oldRules)) {
            for (DynamicObject rule : oldRules) {
                // 分组
                if (HRStringUtils.isEmpty(rule.getString("grouptype"))) {
                    rule.set("grouptype", "1");
                }
                boolean isSysPreset = rule.getBoolean("issyspreset");
                // The field id map is built by one query per rule, covering the input objects of
                // this rule's entries.
                DynamicObjectCollection entries = rule.getDynamicObjectCollection("entryentity");
                // key: 输入对象ID+字段编码，value: 字段ID
                Map<String, Long> fieldIdMap = getFieldIdMap(entries);

                // If any entry already carries the preset flag, the rule counts as marked, and no
                // flags on it are changed. A second run therefore leaves the flags as the first
                // run set them.
                boolean entryPresetProcessed = entries.stream().anyMatch(entry -> entry.getBoolean("entryispreset"));
                for (DynamicObject entry : entries) {
                    if (isSysPreset && !entryPresetProcessed) {
                        entry.set("entryispreset", Boolean.TRUE);
                    }
                    entry.getDynamicObjectCollection("subentryentity").forEach(subEntry -> {
                        if (isSysPreset && !entryPresetProcessed) {
                            subEntry.set("fieldissyspreset", Boolean.TRUE);
                        }
                        // 补全字段ID
                        if (subEntry.getLong("fieldid.id") == 0L) {
                            // The key joins the input object id and the field number with no
                            // separator. It must match the key built in getFieldIdMap. If no item
                            // matches, the field id stays 0.
                            String key = entry.getLong("inputobject.id") + subEntry.getString("fieldnumber");
                            if (fieldIdMap.containsKey(key)) {
                                subEntry.set("fieldid", fieldIdMap.get(key));
                            }
                        }
                    });
                }
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("upgradeRetrievalRule: {}", oldRules.stream().map(element -> element.getLong("id"))
                        .collect(Collectors.toList()));
            }
            // All loaded rules are written back, whether or not any field on them changed.
            ruleHelper.update(oldRules.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Returns a map from the text of a parent id joined with a child item number to that child's
     * id, for children of the entries' input objects.
     */
    private Map<String, Long> getFieldIdMap(DynamicObjectCollection entryEntityColl) {
        Set<Long> inputObjIds = new HashSet<>(16);
        entryEntityColl.forEach(entryEntity -> inputObjIds.add(entryEntity.getLong("inputobject.id")));
        // 取所有输入对象的下级字段
        QFilter qFilter = new QFilter("parent", "in", inputObjIds);
        // Loads item rows whose parent is one of the collected input object ids, so each input
        // object's fields come back in one query.
        DynamicObject[] inputObjDyArr = itemHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
        // key: "parentId+number, fieldId"
        Map<String, Long> groupMap = new HashMap<>(16);
        // Example: a field row with parent id 100 and number f1 gives key "100f1", mapped to the
        // field row's own id.
        Arrays.stream(inputObjDyArr).forEach(
                inputObjDy -> groupMap.put(inputObjDy.getLong("parent.id")
                        + inputObjDy.getString("number"), inputObjDy.getLong("id")));
        return groupMap;
    }

    /**
     * Fills organisation and strategy fields on items, configs and rules, using the default HR
     * root organisation. The ids of every row in the three tables are then handed to
     * RetrievalUpgradeUService.
     */
    public void upgradeCtrlStrategy() {
        LOG.info("升级取数控制策略开始。");
        long rootOrgId = WTCOrgUnitServiceHelper.getHRDefaultRootOrgId();
        // Only rules get assign type filled. Items and configs pass false.
        DynamicObject[] itemDys = doUpgradeCtrlStrategy(itemHelper, rootOrgId, false);
        DynamicObject[] configDys = doUpgradeCtrlStrategy(configHelper, rootOrgId, false);
        DynamicObject[] ruleDys = doUpgradeCtrlStrategy(ruleHelper, rootOrgId, true);

        RetrievalUpgradeUService retrievalUpgradeUService = new RetrievalUpgradeUService(
                Arrays.stream(itemDys).map(item -> item.getLong("id")).collect(Collectors.toList()),
                Arrays.stream(configDys).map(item -> item.getLong("id")).collect(Collectors.toList()),
                Arrays.stream(ruleDys).map(item -> item.getLong("id")).collect(Collectors.toList())
        );
        // The three id lists were passed to the constructor. This call supplies the database key
        // and empty strings for the other arguments.
        retrievalUpgradeUService.afterExecuteSqlWithResult("", "", DB_KEY, "");
        LOG.info("升级取数控制策略结束。");

    }

    /**
     * Loads every row of the helper's table. For the item table only, it first fills empty long
     * numbers and numbers. It then fills organisation, strategy, assign type and master id on rows
     * where any checked field is empty or 0. It always returns the full loaded array.
     */
    private DynamicObject[] doUpgradeCtrlStrategy(HRBaseServiceHelper serviceHelper, long rootOrgId, boolean hasAssignType) {
        DynamicObject[] dyArr = serviceHelper.loadDynamicObjectArray(new QFilter[0]);

        // 取数项目：补全长编码和编码
        if (itemHelper == serviceHelper) {
            // The map holds the same objects as dyArr. A parent fixed earlier in this loop passes
            // its new long number on to children that come later.
            Map<Long, DynamicObject> idToDyMap = new HashMap<>();
            Arrays.stream(dyArr).forEach(dy -> idToDyMap.put(dy.getLong("id"), dy));

            // 修复项目项的长编码
            List<DynamicObject> longNumberEmptyDys = Arrays.stream(dyArr)
                    .filter(item -> WTCStringUtils.isEmpty(item.getString("longnumber")))
                    .collect(Collectors.toList());
            for (DynamicObject longNumberEmptyDy : longNumberEmptyDys) {
                long parentId = longNumberEmptyDy.getLong("parent.id");
                String longNumber;
                // A parent id that is 0 or missing from the table makes the long number the row's
                // own numberx.
                if (!idToDyMap.containsKey(parentId)) {
                    longNumberEmptyDy.set("longnumber", longNumberEmptyDy.getString("numberx"));
                    continue;
                }

                DynamicObject parentDy = idToDyMap.get(parentId);
                // Example: parent long number A.B and numberx C give A.B.C. Ancestors whose long
                // number is still empty add their numberx, so a child loaded before its parent
                // keeps the parent's prefix.
                longNumber = longNumberEmptyDy.getString("numberx");
                while (parentDy != null && WTCStringUtils.isEmpty(parentDy.getString("longnumber"))) {
                    longNumber = parentDy.getString("numberx") + '.' + longNumber;
                    parentDy = idToDyMap.get(parentDy.getLong("parent.id"));
                }
                if (parentDy != null) {
                    longNumber = parentDy.getString("longnumber") + '.' + longNumber;
                }
                longNumberEmptyDy.set("longnumber", longNumber);
            }
            // The update runs even when the list is empty.
            serviceHelper.update(longNumberEmptyDys.toArray(new DynamicObject[0]));

            // 修复编码字段
            List<DynamicObject> numberEmptyDys = Arrays.stream(dyArr)
                    .filter(item -> WTCStringUtils.isEmpty(item.getString("number")))
                    .collect(Collectors.toList());
            for (DynamicObject numberEmptyDy : numberEmptyDys) {
                // An empty number is copied from numberx. The long number above is built from
                // numberx for the same reason.
                numberEmptyDy.set("number", numberEmptyDy.getString("numberx"));
            }
            serviceHelper.update(numberEmptyDys.toArray(new DynamicObject[0]));
        }

        // A row is selected when it has no create org, no control strategy, no master id, or, for
        // rules, no assign type. Use org and org are filled only on rows already selected by this
        // filter.
        List<DynamicObject> upgradeDys = Arrays.stream(dyArr)
                .filter(item -> item.getLong("createorg.id") == 0L
                        || WTCStringUtils.isEmpty(item.getString("ctrlstrategy"))
                        || (hasAssignType && WTCStringUtils.isEmpty(item.getString("assigntype")))
                        || item.getLong("masterid") == 0L)
                .collect(Collectors.toList());
        // When nothing needs filling, the full array is still returned, so the caller's id lists
        // cover every row.
        if (WTCCollections.isEmpty(upgradeDys)) {
            return dyArr;
        }

        for (DynamicObject upgradeDy : upgradeDys) {
            if (upgradeDy.getLong("createorg.id") == 0L) {
                // 创建组织
                upgradeDy.set("createorg", rootOrgId);
            }
            // Create org, use org and org all default to the same root org id.
            if (upgradeDy.getLong("useorg.id") == 0L) {
                // 使用组织
                upgradeDy.set("useorg", rootOrgId);
            }
            if (upgradeDy.getLong("org.id") == 0L) {
                // 组织
                upgradeDy.set("org", rootOrgId);
            }
            if (WTCStringUtils.isEmpty(upgradeDy.getString("ctrlstrategy"))) {
                // 控制策略
                upgradeDy.set("ctrlstrategy", CtrlStrategyEnum.STRATEGY_FIVE.getCode());
            }
            if (hasAssignType && WTCStringUtils.isEmpty(upgradeDy.getString("assigntype"))) {
                // 分配方式
                upgradeDy.set("assigntype", "1");
            }
            if (upgradeDy.getLong("masterid") == 0L) {
                // A row without a master id becomes its own master.
                upgradeDy.set("masterid", upgradeDy.getLong("id"));
            }
        }
        // Only the selected rows are written. The return value is the full loaded array, including
        // rows that were not changed.
        serviceHelper.update(upgradeDys.toArray(new DynamicObject[0]));
        return dyArr;
    }

}
