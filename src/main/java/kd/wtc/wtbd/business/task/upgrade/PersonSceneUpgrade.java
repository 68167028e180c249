/*
 * Removes a fixed set of attendance-person properties from the input parameters of the
 * people-filter scene. It does so only when three rule entities hold nothing but untouched preset
 * data, and when no person-filter configuration uses any of those properties. process opens a
 * required transaction and runs startProcess, which checks isDefaultData, loads the scene by
 * number and hands it to upgrade. upgrade rewrites each matching entry's JSON property list, drops
 * entries left empty, saves the scene and writes a before/after record to the upgrade log entity
 * in a separate new transaction. Any exception rolls back the outer transaction and is rethrown as
 * KDBizException.
 */
package kd.wtc.wtbd.business.task.upgrade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.daterange.access.AccessDto;
import kd.wtc.wtbs.business.daterange.access.ConditionDto;
import kd.wtc.wtbs.business.task.upgrade.AbstractWtcTaskUpgrade;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.common.util.third.util.CollectionUtils;

/**
 * 人员场景引擎移除系统属性升级任务
 */

public class PersonSceneUpgrade extends AbstractWtcTaskUpgrade {

	private static final Log LOG = LogFactory.getLog(PersonSceneUpgrade.class);
	/**
	 * Stored as the number of the upgrade log record, so every run's log rows share this number.
	 */
	private final String RECORD_EVENT = "PERSON_SCENE";

	private static final String NAME = "Name";

	/**
	 * Full keys in the form "attperson.wtp_attendperson.<field>". upgrade builds the same prefix
	 * before comparing scene properties, while isDefaultData compares filter-config params against
	 * these keys directly.
	 */
	private static final Set<String> REMOVE_PROP = Sets.newHashSet(
			"attperson.wtp_attendperson.creator",
			"attperson.wtp_attendperson.createtime",
			"attperson.wtp_attendperson.modifier",
			"attperson.wtp_attendperson.modifytime",
			"attperson.wtp_attendperson.initdatasource",
			"attperson.wtp_attendperson.initstatus",
			"attperson.wtp_attendperson.initbatch",
			"attperson.wtp_attendperson.jobstartdate",
			"attperson.wtp_attendperson.beginservicedate",
			"attperson.wtp_attendperson.firststartdate",
			"attperson.wtp_attendperson.resgndate",
			"attperson.wtp_attendperson.lastworkdate",
			"attperson.wtp_attendperson.entrydate",
			"attperson.wtp_attendperson.jobenddate",
			"attperson.wtp_attendperson.headsculpture",
			"attperson.wtp_attendperson.name",
			"attperson.wtp_attendperson.person",
			"attperson.wtp_attendperson.procreatmode",
			"attperson.wtp_attendperson.childrennumber",
			"attperson.wtp_attendperson.birthday");

	/**
	 * Number of the brm_scene record that this upgrade edits.
	 */
	private final String SCENE = "wtc_scene_peoplefilter";

	@Override
	protected String getJobId() {
		return "4H44L7+HFI2R";
	}

	@Override
	protected String getScheduleId() {
		return "4H454SL85UZ8";
	}

	@Override
	protected boolean process() {
		LOG.info("PersonSceneUpgrade start process...");

		// The scene save in upgrade runs inside this transaction, so a rollback here undoes it.
		// The log record opens its own transaction.
		TXHandle txHandle = TX.required();
		try {
			LOG.info("PersonSceneUpgrade start upgrade");
			startProcess();
		} catch (Exception ex) {
			// Marks the outer transaction for rollback before rethrowing, so that a failure
			// anywhere leaves the scene unchanged.
			txHandle.markRollback();
			LOG.warn("process  error ...", ex);
			throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
		} finally {
			txHandle.close();
		}

		LOG.info("PersonSceneUpgrade end process...");
		return true;
	}

	private void startProcess() {

		//1.判断业务数据是否都是初始化数据  都是才升
		if (!isDefaultData()) {
			return;
		}
		//2.开始
		HRBaseServiceHelper helper = new HRBaseServiceHelper("brm_scene");
		DynamicObject dynamicObject = helper.loadDynamicObject(new QFilter[]{new QFilter("number", "=", SCENE)});
		// A loaded object whose id is 0 is treated the same as no scene at all.
		if (dynamicObject == null || dynamicObject.getLong("id") == 0L) {
			LOG.info("PersonSceneUpgrade, scene not found,scene = {}", SCENE);
			return;
		}
		upgrade(dynamicObject);
	}

	private void upgrade(DynamicObject sceneDy) {
		//表体 inputnumber = attperson
		LOG.info("PersonSceneUpgrade begin upgrade");
		DynamicObjectCollection entries = sceneDy.getDynamicObjectCollection("sceneinputparams");
		List<Map<String, String>> records = new ArrayList<>(10);
		boolean changeData = false;
		for (DynamicObject entry : entries) {
			String inputNumber = entry.getString("inputnumber");
			String entityNumber = "";
			DynamicObject inputobject = entry.getDynamicObject("inputobject");
			if (inputobject != null) {
				entityNumber = inputobject.getString("number");
			}
			// Only entries whose input number is attperson and whose input object is
			// wtp_attendperson are edited. All other entries are left as they are.
			if (!StringUtils.equals("attperson", inputNumber) || !StringUtils.equals("wtp_attendperson", entityNumber)) {
				continue;
			}
			String propsText = entry.getString("inputdynprop");
			// An entry whose property text parses to null is skipped without change.
			JSONArray props = JSONArray.parseArray(propsText);
			if (props == null) {
				continue;
			}
			JSONArray afterModify = new JSONArray();
			boolean change = false;
			for (Object prop : props) {
				// Each property is read as a map and its "Name" value is prefixed before matching.
				// For example, Name "birthday" becomes "attperson.wtp_attendperson.birthday",
				// matches, and is left out of afterModify. Non-matching properties are copied over
				// in their original order.
				Map propMap = (Map) prop;
				Object name = propMap.get(NAME);
				boolean matchProp = false;
				for (String removeProp : REMOVE_PROP) {
					if (HRStringUtils.equals(removeProp, "attperson.wtp_attendperson." + (String) name)) {
						change = true;
						changeData = true;
						matchProp = true;
						break;
					}
				}
				if (!matchProp) {
					afterModify.add(prop);
				}
			}
			// Only changed entries get new JSON. Each one also adds a log record holding the scene
			// id, entry id, original text, new text and a timestamp.
			if (change) {
				LOG.info("PersonSceneUpgrade begin ischange");
				String afterModifyProp = JSON.toJSONString(afterModify);
				entry.set("inputdynprop", afterModifyProp);
				Map<String, String> record = new HashMap<>(16);
				record.put("id", sceneDy.getLong("id") + "");
				record.put("entryid", entry.getLong("id") + "");
				record.put("ori", propsText);
				record.put("afterModify", afterModifyProp);
				record.put("updateTime", HRDateTimeUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
				records.add(record);
			}
		}
		//保存
		if (changeData) {
			HRBaseServiceHelper helper = new HRBaseServiceHelper("brm_scene");
			// This second pass covers every entry, not just the edited ones, and removes any whose
			// property text is empty or parses to an empty array. For example, an entry that held
			// only "name" and "person" is now "[]" and is removed.
			DynamicObjectCollection entryColl = sceneDy.getDynamicObjectCollection("sceneinputparams");
			Iterator<DynamicObject> iterator = entryColl.iterator();
			while (iterator.hasNext()) {
				DynamicObject next = iterator.next();
				String propsText = next.getString("inputdynprop");
				if (propsText.isEmpty() || WTCCollections.isEmpty(JSON.parseArray(propsText))) {
					iterator.remove();
				}
			}
			helper.save(new DynamicObject[]{sceneDy});

			//记录升级日志
			try (TXHandle txHandle = TX.requiresNew()) {
				try {
					HRBaseServiceHelper helperRecord = new HRBaseServiceHelper("wtbd_bizupgrade");
					DynamicObject dynamicObject = helperRecord.generateEmptyDynamicObject();
					dynamicObject.set("id", ID.genLongId());
					dynamicObject.set("number", RECORD_EVENT);
					dynamicObject.set("remark_tag", JSON.toJSONString(records));
					dynamicObject.set("remark", " ");
					helperRecord.save(new DynamicObject[]{dynamicObject});
				} catch (Exception ex) {
					txHandle.markRollback();
					String msg = "PersonSceneUpgrade exception";
					LOG.warn("===PersonSceneUpgrade=== process error", ex);
					throw new KDBizException(ex, new ErrorCode("PersonSceneUpgrade", msg));
				}
			}
		}
	}

	/**
	 * Returns true only when all three rule entities pass bizIsDefaultData and no filter-config
	 * condition param is one of REMOVE_PROP.
	 */
	private boolean isDefaultData() {
		boolean attConfirm = bizIsDefaultData("wtp_attconfirmgenrule");
		boolean attConfirmPush = bizIsDefaultData("wtp_attconfirmpushrule");
		boolean exPush = bizIsDefaultData("wtp_expushrule");
		//都为true 才返回true
		if (!attConfirm || !attConfirmPush || !exPush) {
			return false;
		}
		Set<String> bizScene = parseBizScene();
		for (String scene : bizScene) {
			// Params are compared as full keys, so a condition using
			// "attperson.wtp_attendperson.name" blocks the whole upgrade.
			if (REMOVE_PROP.contains(scene)) {
				//业务配置已使用待移除的属性时不升级
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns false as soon as any non-preset row exists. Otherwise it returns false if any preset
	 * row has an oristatus that is non-empty and not "0". An entity with no rows at all counts as
	 * default data.
	 */
	private boolean bizIsDefaultData(String entity) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entity);
		//只要存在非系统预置的数据就判断为不是初始化数据
		QFilter isNotSys = new QFilter("issyspreset", "=", Boolean.FALSE);
		int count = serviceHelper.count(entity, new QFilter[]{isNotSys});
		if (count > 0) {
			return false;
		}
		//通过系统预置数据的 oristatus 判断：oristatus 非空且不为 0 时不是初始化数据
		QFilter isSys = new QFilter("issyspreset", "=", Boolean.TRUE);
		DynamicObject[] defaultDataArr = serviceHelper.query("oristatus", new QFilter[]{isSys});
		for (DynamicObject dynamicObject : defaultDataArr) {
			String oriStatus = dynamicObject.getString("oristatus");
			if (HRStringUtils.isNotEmpty(oriStatus) && !"0".equals(oriStatus)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Collects the condition params of every wtbd_perfilterconfig row with a non-zero id, parsing
	 * each conditions JSON as AccessDto. Blank conditions and empty condition lists add nothing.
	 */
	private Set<String> parseBizScene() {
		Set<String> result = new HashSet<>(16);
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtbd_perfilterconfig");
		DynamicObject[] dyArr = serviceHelper.query("conditions", new QFilter[]{new QFilter("id", "!=", 0L)});
		for (DynamicObject dy : dyArr) {
			String conditions = dy.getString("conditions");
			if (HRStringUtils.isNotEmpty(conditions)) {
				AccessDto accessDto = SerializationUtils.fromJsonString(conditions, AccessDto.class);
				List<ConditionDto> conditionList = accessDto.getConditionList();
				if (!CollectionUtils.isEmpty(conditionList)) {
					for (ConditionDto conditionDto : conditionList) {
						String param = conditionDto.getParam();
						result.add(param);
					}
				}
			}
		}
		return result;
	}
}
