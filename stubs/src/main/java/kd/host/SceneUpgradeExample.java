/*
 * Stand-in for the host platform's part: seeds a few preset records in the stand-in store, runs the
 * scene-to-retrieval-item upgrade task through its public entry, and prints what the task made.
 */
package kd.host;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbd.business.scenecfg.upgrade.SceneToRetrievalItemUpgradeTask;
import kd.wtc.wtbd.common.constants.retrieval.PreDataRetrievalGroup;
import kd.wtc.wtbd.common.constants.retrieval.PreDataRetrievalRule;
import kd.wtc.wtbd.common.constants.retrieval.PreDataScene;

/**
 * Of the nine preset scenes only SCENE_1020_S is given an input parameter, otType as a string, and
 * the single travel rule's date-range condition JSON names the same otType; print then loads the
 * item whose unique code is CT$A$A$TP1$otType and lists every sub-entry under each entry of rule
 * PD_1100_S, then the condition text of every travel rule.
 */
public class SceneUpgradeExample {

    private static final Long[] PRESET_SCENES = {PreDataScene.SCENE_1010_S, PreDataScene.SCENE_1020_S,
        PreDataScene.SCENE_1030_S, PreDataScene.SCENE_1040_S, PreDataScene.SCENE_1050_S, PreDataScene.SCENE_1060_S,
        PreDataScene.SCENE_1070_S, PreDataScene.SCENE_1080_S, PreDataScene.SCENE_1090_S};

    public static void main(String[] args) {
        seed();
        new SceneToRetrievalItemUpgradeTask().execute();
        print();
    }

    /** Saves the preset group, rule, scenes and one travel rule that the task reads. */
    public static void seed() {
        RequestContext.get().setCurrUserId(1L);
        HRBaseServiceHelper groupHelper = new HRBaseServiceHelper("wtbd_retrievalgroup");
        DynamicObject group = groupHelper.generateEmptyDynamicObject();
        group.set("id", PreDataRetrievalGroup.CT_1302_S);
        group.set("number", "CT_1302_S");
        group.set("numberx", "travelbase");
        group.set("name", "出差-基础属性");
        group.set("level", 1);
        group.set("longnumber", "travelbase");
        group.set("fullname", "出差-基础属性");
        groupHelper.saveOne(group);

        HRBaseServiceHelper ruleHelper = new HRBaseServiceHelper("wtbd_scenerulecfg");
        DynamicObject rule = ruleHelper.generateEmptyDynamicObject();
        rule.set("id", PreDataRetrievalRule.PD_1100_S);
        rule.set("number", "PD_1100_S");
        rule.set("name", "出差规则");
        ruleHelper.saveOne(rule);

        HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("brm_scene");
        for (Long sceneId : PRESET_SCENES) {
            DynamicObject scene = sceneHelper.generateEmptyDynamicObject();
            scene.set("id", sceneId);
            scene.set("number", "SCENE_" + sceneId);
            if (PreDataScene.SCENE_1020_S.equals(sceneId)) {
                DynamicObject input = scene.getDynamicObjectCollection("sceneinputparams").addNew();
                input.set("inputnumber", "otType");
                input.set("inputname", "加班类型");
                input.set("inputparamstype", "string");
                input.set("inputissyspreset", false);
            }
            sceneHelper.saveOne(scene);
        }

        HRBaseServiceHelper travelRuleHelper = new HRBaseServiceHelper("wtp_tarvelrule");
        DynamicObject travelRule = travelRuleHelper.generateEmptyDynamicObject();
        travelRule.set("number", "TR001");
        travelRule.getDynamicObjectCollection("entryentity").addNew()
            .set("daterangecondition", "{\"conditionList\":[{\"param\":\"otType\"}]}");
        travelRuleHelper.saveOne(travelRule);
    }

    private static void print() {
        DynamicObject item = new HRBaseServiceHelper("wtbd_scenefieldcfg")
            .loadDynamicObject(new QFilter("uniquecode", "=", "CT$A$A$TP1$otType"));
        System.out.println("item: uniquecode=" + item.getString("uniquecode") + ", numberx="
            + item.getString("numberx") + ", type=" + item.getString("type") + ", parent=" + item.getLong("parent"));
        DynamicObject rule = new HRBaseServiceHelper("wtbd_scenerulecfg").loadSingle(PreDataRetrievalRule.PD_1100_S);
        for (DynamicObject entry : rule.getDynamicObjectCollection("entryentity")) {
            DynamicObjectCollection subEntries = entry.getDynamicObjectCollection("subentryentity");
            for (DynamicObject subEntry : subEntries) {
                System.out.println("rule " + rule.getString("number") + " entry " + entry.getString("inputnumber")
                    + " sub-entry: fieldid=" + subEntry.getLong("fieldid.id") + ", param1="
                    + subEntry.getString("param1"));
            }
        }
        for (DynamicObject travelRule : new HRBaseServiceHelper("wtp_tarvelrule").loadDynamicObjectArray(null)) {
            for (DynamicObject entry : travelRule.getDynamicObjectCollection("entryentity")) {
                System.out.println("condition: " + entry.getString("daterangecondition"));
            }
        }
    }
}
