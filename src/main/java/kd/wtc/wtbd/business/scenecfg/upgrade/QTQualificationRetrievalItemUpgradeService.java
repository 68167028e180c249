/*
 * Moves qualification-check variable conditions into retrieval items, plugging into the
 * RetrievalItemUpgradeService template. getUpgradeDate turns every wtbd_qtvarcondition row into
 * one item of a single upgrade scene. upgradeConditionValue then rewrites the condition JSON on
 * wtp_qtqualification records, so that each matching old param points at its new param and display
 * name. Changed records are saved in one batch, and each change is logged with both its new and
 * old condition string.
 */
package kd.wtc.wtbd.business.scenecfg.upgrade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.common.util.WTCCollections;

/**
 * @Description: 升级资质校验取数项数据
 */
public class QTQualificationRetrievalItemUpgradeService extends RetrievalItemUpgradeService {

	private final HRBaseServiceHelper qtVarConditionHelper = new HRBaseServiceHelper("wtbd_qtvarcondition");
	private final HRBaseServiceHelper qtQualificationHelper = new HRBaseServiceHelper("wtp_qtqualification");

	/**
	 * The configuration maps and tags are passed straight to the superclass. This class adds only
	 * its two entity helpers.
	 */
	QTQualificationRetrievalItemUpgradeService(Map<String, Long> sceneToBasePropertyGroupIdMap, Map<String, String> conditionIdMap,
		Map<String, String> sceneToUnicodePrefixMap, Map<String, Long> sceneToRetrievalRuleIdMap,
		Map<String, Long> sceneToBaseDataGroupIdMap, List<String> uniqueTags) {
		super(sceneToBasePropertyGroupIdMap, conditionIdMap, sceneToUnicodePrefixMap, sceneToRetrievalRuleIdMap,
				sceneToBaseDataGroupIdMap, uniqueTags);
	}

	@Override
	protected List<RetrievaUpScene> getUpgradeDate() {
		// An empty filter array loads every variable condition row.
		DynamicObject[] dys = qtVarConditionHelper.loadDynamicObjectArray(new QFilter[] {});
		return buildRetrievaUpScene(dys);
	}

	@Override
	protected void upgradeConditionValue(String sourceSceneId, Map<String, Map<String, Map<String, String>>> idToParamInfoMap) {
		doUpgradeConditionValue(idToParamInfoMap, sourceSceneId);
	}

	private void doUpgradeConditionValue(Map<String, Map<String, Map<String, String>>> idToParamInfoMap, String sourceSceneId) {
		List<ChangeValueLogVo> changeValueLogVoList = new ArrayList<>(10);
		List<DynamicObject> upgradeDys = new ArrayList<>(10);
		// Only qualification records whose qualitytypem is "B" are scanned and rewritten.
		QFilter qFilter = new QFilter("qualitytypem", "=", "B");
		DynamicObject[] ruleDys = qtQualificationHelper.loadDynamicObjectArray(new QFilter[] {qFilter});
		for (DynamicObject dy : ruleDys) {
			boolean needUpgrade = false;
			// idToParamInfoMap must hold an entry for sourceSceneId. getParamNeedUpgradeResult
			// reads the values of that entry directly.
			Map<String, Object> result =
				getParamNeedUpgradeResult(idToParamInfoMap.get(sourceSceneId), dy.getString("conditionstr"));
			if ((boolean)result.get("needUpgrade")) {
				// The log entry is built before dy.set, so it still captures the original
				// conditionstr next to the rewritten JSON.
				changeValueLogVoList.add(
					new ChangeValueLogVo("wtp_qtqualification", dy.getLong("id"), result.get("conditionValue").toString(),
						dy.getString("conditionstr")));
				dy.set("conditionstr", result.get("conditionValue"));
				needUpgrade = true;
			}
			if (needUpgrade) {
				upgradeDys.add(dy);
			}
		}
		// The save runs only when at least one record changed. The log is written either way,
		// possibly with an empty list.
		if (WTCCollections.isNotEmpty(upgradeDys)) {
			qtQualificationHelper.save(upgradeDys.toArray(new DynamicObject[0]));
		}
		super.insertLog(changeValueLogVoList, "rulecondition_upgrade");
	}

	/**
	 * Builds two lookups keyed by param1: one to the new param and one to the display name. It
	 * then rewrites each matching condition in the JSON. If two param infos share a param1, the
	 * later one wins.
	 */
	private Map<String, Object> getParamNeedUpgradeResult(Map<String, Map<String, String>> paramInfoMaps, String conditionStr) {
		Map<String, Object> result = new HashMap<>(16);
		result.put("needUpgrade", false);
		Map<String, String> param1ToParamMap = new HashMap<>(16);
		Map<String, String> param1ToDisplayParamMap = new HashMap<>(16);
		paramInfoMaps.values().forEach(paramInfoMap -> {
			param1ToParamMap.put(paramInfoMap.get("param1"), paramInfoMap.get("param"));
			param1ToDisplayParamMap.put(paramInfoMap.get("param1"), paramInfoMap.get("displayName"));
		});
		// conditionValue is set only for a non-empty string. needUpgrade can become true only
		// inside this branch, so the caller's toString on conditionValue always has a value.
		if (HRStringUtils.isNotEmpty(conditionStr)) {
			JSONObject jsObj = JSON.parseObject(conditionStr);
			if (jsObj.containsKey("conditionList")) {
				JSONArray conditionList = jsObj.getJSONArray("conditionList");
				for (int i = 0; i < conditionList.size(); i++) {
					String conditionParam = conditionList.getJSONObject(i).getString("param");
					if (HRStringUtils.isNotEmpty(conditionParam)) {
						// Example: if param1 "123" maps to param "RC_A" with displayName "Age",
						// then a condition {"param":"123"} becomes
						// {"param":"RC_A","param1":"123","displayParam":"Age"}.
						if (param1ToParamMap.containsKey(conditionParam)) {
							result.put("needUpgrade", true);
							conditionList.getJSONObject(i).put("param1", conditionParam);
							conditionList.getJSONObject(i).put("param", param1ToParamMap.get(conditionParam));
							conditionList.getJSONObject(i).put("displayParam", param1ToDisplayParamMap.get(conditionParam));
						}
					}
				}
			}
			// The whole object is serialized even when nothing matched. The caller uses it only
			// when needUpgrade is true.
			result.put("conditionValue", jsObj.toString());
		}
		return result;
	}

	private List<RetrievaUpScene> buildRetrievaUpScene(DynamicObject[] dys) {
		List<RetrievaUpScene> retrievaUpScenes = Lists.newArrayListWithCapacity(dys.length);
		if (dys == null || dys.length == 0) {
			return retrievaUpScenes;
		}
		// All rows go into one scene with id 0. Its unique tag, wtp_qtqualification, is the same
		// key the task uses for its configuration maps.
		RetrievaUpScene retrievaUpScene = new RetrievaUpScene();
		retrievaUpScene.setId(0L);
		retrievaUpScene.setNumber("wtbd_qtvarcondition");
		retrievaUpScene.setUniqueTag("wtp_qtqualification");
		List<RetrivalItemVo> retrivalItemVoList = Lists.newArrayListWithCapacity(dys.length);
		for (DynamicObject dy : dys) {
			RetrivalItemVo retrivalItemVo = new RetrivalItemVo();
			retrivalItemVo.setName(dy.getString("name"));
			retrivalItemVo.setPreset(dy.getBoolean("issyspreset"));
			// Example: a row with id 1001 and number "Q01" gets old param "1001" and new param
			// "RC_Q01". Every item is typed as number input and uses the system retrieval way.
			retrivalItemVo.setNewParam("RC_" + dy.getString("number"));
			retrivalItemVo.setOldParam(String.valueOf(dy.getLong("id")));
			retrivalItemVo.setInputParamType("number");
			retrivalItemVo.setItemWay(RetrivalWayEnum.RETRIVAL_WAY_SYS.getCode());
			retrivalItemVoList.add(retrivalItemVo);
		}
		retrievaUpScene.setRetrivalItemVoList(retrivalItemVoList);
		retrievaUpScenes.add(retrievaUpScene);
		return retrievaUpScenes;
	}
}
