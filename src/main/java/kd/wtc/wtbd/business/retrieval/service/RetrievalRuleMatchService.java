/*
 * For each dimension that carries a context DynamicObject, checks whether the context satisfies
 * every relation-entry condition of a retrieval config. For each dimension that passes, copies the
 * configured fetch fields from the context into that dimension's unicodeValues. beginRetrieve
 * drives the flow: it drops dimensions without a context, builds field-type maps per entity name,
 * pre-parses adjust functions into exprMaps, filters dimensions with matchRelations, then calls
 * doRetrieve for each match. exprMaps and functionResultMaps are instance state reset on every
 * run, so function results are cached only within one config's retrieval. Failures in matching or
 * fetching are logged and rethrown as KDBizException carrying the config's name and number.
 */
package kd.wtc.wtbd.business.retrieval.service;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprParser;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.function.helper.HRFunctionHelper;
import kd.wtc.wtbd.business.retrieval.DataReaderHelper;
import kd.wtc.wtbd.business.retrieval.RetrievalConfigHelper;
import kd.wtc.wtbd.business.retrieval.RetrievalKDStringHelper;
import kd.wtc.wtbd.business.retrieval.RetrievalUtil;
import kd.wtc.wtbd.common.enums.retrieval.ConditionFieldTypeEnum;
import kd.wtc.wtbd.common.enums.retrieval.ConditionValueTypeEnum;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;

/**
 * 方案规则匹配上下文取数服务类
 *
 */
public class RetrievalRuleMatchService extends RetrievalService<RetrievalRuleMatchDimension> {
    private static final Log LOG = LogFactory.getLog(RetrievalRuleMatchService.class);

    /**
     * Supplies the retrieval language passed to every RetrievalMatchUtil.doRetrieveFromContext
     * call.
     */
    private final RetrievalMCConfig mcConfig = RetrievalMCConfig.defaultConfig();

    /**
     * Parsed adjust-function expressions keyed by function id; initExprMaps fills it before any
     * matching, and getFunctionResult reads it.
     */
    private Map<Long, Expr> exprMaps = Maps.newHashMapWithExpectedSize(16);

    /**
     * Function results keyed by RetrievalUtil.getFunctionResultKey(function id, input value), so
     * the same function on the same compare value runs only once per retrieval.
     */
    private Map<String, Object> functionResultMaps = Maps.newHashMapWithExpectedSize(16);

    @Override
    public void retrievalDataFromContext(DynamicObject config) {
        // Logging happens before the null check, so a null config is logged with a null id.
        LOG.info("【上下文取数】开始，取数配置：{}", config != null ? config.getLong("id") : null);
        if (config == null) {
            LOG.info("【上下文取数】解析取数配置为NULL，不进行取数。");
            return;
        }
        beginRetrieve(config);
    }

    private void beginRetrieve(DynamicObject config) {
        if (WTCCollections.isEmpty(dims)) {
            LOG.info("【上下文取数】取数维度为空，不进行取数。");
            return;
        }
        DynamicObjectCollection relationEntries = config.getDynamicObjectCollection("relationentry");
        // Dimensions without a context are dropped here and are never matched or filled.
        List<RetrievalRuleMatchDimension> filteredNullDims = dims.stream().filter(dimension -> dimension.getContext() != null).collect(Collectors.toList());
        // Built once up front because both matching and fetching need the field types of each
        // context entity.
        Map<String, Map<String, Map<String, String>>> dynPropertyClassMap = getDynPropertyClassMap(filteredNullDims);
        List<RetrievalRuleMatchDimension> matchedDims;
        // Any exception from parsing or matching, including KDBizException thrown by getPropType
        // for an unknown field, is replaced by a config-parse error.
        try {
            this.initExprMaps(relationEntries);
            matchedDims = matchRelations(relationEntries, filteredNullDims, dynPropertyClassMap);
        } catch (Exception ex) {
            LOG.warn("【上下文取数】【matchRelations】出现异常，不进行取数。", ex);
            throw new KDBizException(RetrievalKDStringHelper.retrievalConfigParseErr(config.getString("name"), config.getString("number")));
        }
        if (WTCCollections.isEmpty(matchedDims)) {
            LOG.info("【上下文取数】关联信息过滤后取数维度为空，不进行取数。");
            return;
        }
        DynamicObjectCollection fetchFieldEntries = config.getDynamicObjectCollection("fetchfieldentry");
        if (WTCCollections.isEmpty(fetchFieldEntries)) {
            LOG.info("【上下文取数】解析取数配置的取数字段分录为空，不进行取数。config:{}", config.getLong("id"));
            return;
        }
        // Keyed by the fetch item's uniquecode. A duplicate uniquecode makes toMap throw
        // IllegalStateException, and because this is outside the try it propagates unwrapped.
        Map<String, DynamicObject> unicodeMaps = fetchFieldEntries.stream()
                .collect(Collectors.toMap(fetchItem -> fetchItem.getDynamicObject("fetchitem").getString("uniquecode"),
                        fetchItem -> fetchItem));
        try {
            // The first failing dimension aborts the rest; dimensions already processed keep the
            // values put into them.
            for (RetrievalRuleMatchDimension dim : matchedDims) {
                doRetrieve(dim, unicodeMaps, dynPropertyClassMap);
            }
        } catch (Exception ex) {
            LOG.warn("【上下文取数】【matchRelations】出现异常，不进行取数。", ex);
            throw new KDBizException(RetrievalKDStringHelper.retrievalContextParseErr(config.getString("name"), config.getString("number")));
        }
    }

    private void initExprMaps(DynamicObjectCollection relationEntries) {
        // Both maps are recreated so that expressions and cached results from a previous config on
        // this instance are not reused.
        this.exprMaps = Maps.newHashMapWithExpectedSize(16);
        this.functionResultMaps = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject filterInfo : relationEntries) {
            Long functionId = filterInfo.getLong("adjustfunction.id");
            // A null or zero id means the relation entry has no adjust function.
            if (null != functionId && 0L != functionId) {
                try {
                    // The formula is the function define followed by "(param)"; for example, a
                    // define of F gives "F(param)".
                    String functionFormula = WTCStringUtils.joinStr(new String[]{filterInfo.getString("adjustfunction.define"), "(", "param", ")"});
                    Expr expr = ExprParser.parse(functionFormula);
                    this.exprMaps.put(functionId, expr);
                } catch (Exception ex) {
                    LOG.warn("上下文取数服务解析公式表达式异常：", ex);
                    throw new KDBizException(ex.getMessage());
                }
            }
        }
    }

    protected Object getFunctionResult(DynamicObject filterInfo, Object oriValue) {
        // containsKey is used rather than a null check, so a cached null result also
        // short-circuits.
        String functionResultKey = RetrievalUtil.getFunctionResultKey(filterInfo.getLong("adjustfunction.id"), oriValue);
        if (this.functionResultMaps.containsKey(functionResultKey)) {
            return this.functionResultMaps.get(functionResultKey);
        }
        // The formula text is rebuilt and passed to executeFunction together with the expression
        // parsed earlier by initExprMaps.
        String functionFormula = WTCStringUtils.joinStr(new String[]{filterInfo.getString("adjustfunction.define"), "(", "param", ")"});
        Expr expr = this.exprMaps.get(filterInfo.getLong("adjustfunction.id"));
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(1);
        // The input value is bound to the variable name used when the formula was built.
        params.put("param", oriValue);
        try {
            Object result = HRFunctionHelper.executeFunction(functionFormula, expr, params);
            this.functionResultMaps.put(functionResultKey, result);
            return result;
        } catch (Exception ex) {
            LOG.warn("上下文取数服务执行函数异常：", ex);
            throw new KDBizException(ex.getMessage());
        }
    }

    private List<RetrievalRuleMatchDimension> matchRelations(DynamicObjectCollection relationEntries,
                                                             List<RetrievalRuleMatchDimension> dims,
                                                             Map<String, Map<String, Map<String, String>>> dynPropertyClassMap) {
        List<RetrievalRuleMatchDimension> matchResult = Lists.newArrayListWithExpectedSize(dims.size());
        for (RetrievalRuleMatchDimension dim : dims) {
            // Each dimension is evaluated on its own, and the matched ones keep their input order.
            boolean isSuccess = doMatchOneDim(relationEntries, dim, dynPropertyClassMap);
            if (isSuccess) {
                matchResult.add(dim);
            }
        }
        return matchResult;
    }

    private boolean doMatchOneDim(DynamicObjectCollection relationEntries, RetrievalRuleMatchDimension dim,
                                  Map<String, Map<String, Map<String, String>>> dynPropertyClassMap) {
        DynamicObject context = dim.getContext();
        // Maps retrieval item ids to unicodes and is passed to getCompareValueResult. It is
        // fetched once per dimension.
        Map<Long, String> ftItemMap = getRetrievalItemIdUnicodeMap();
        Map<String, Map<String, String>> propertyClassMap = dynPropertyClassMap.get(context.getDynamicObjectType().getName());
        // 所有关联条件都匹配成功才返回true，否则false
        for (DynamicObject relationEntry : relationEntries) {
            String filterField = relationEntry.getString("filterfield");
            String filterDataType = relationEntry.getString("filterdatatype");
            String compareTypeValue = relationEntry.getString("condition");
            String valueType = relationEntry.getString("valuetype");
            String compareValue = relationEntry.getString("comparevalue");
            // Throws for a field unknown to the context entity, which aborts the whole matching
            // step.
            String propType = getPropType(propertyClassMap, filterField, "relationentry");
            // A dotted field may name an entry. For example, "entry.a.b" gives entryKey "entry"
            // and fieldKey "a.b". If the first segment is not an entry property, the full path is
            // read from the context header.
            String[] splitFields = WTCStringUtils.split(filterField, ".");
            boolean matchedOneSuccess = false;
            boolean isEntry = false;
            String entryKey = null;
            String fieldKey = null;
            if (splitFields.length > 1) {
                entryKey = splitFields[0];
                fieldKey = filterField.substring(entryKey.length() + 1);
                DynamicProperty property = RetrievalUtil.getProperty(RetrievalUtil.getDataEntityType(context.getDynamicObjectType().getName()), entryKey);
                isEntry = EntryProp.class.isAssignableFrom(property.getClass());
            }
            ConditionValueTypeEnum valueTypeEnum = ConditionValueTypeEnum.getEnumByCode(valueType);
            // The compare value is resolved per dimension because, depending on the value type, it
            // can come from that dimension's own values.
            Object compareValueResult = RetrievalMatchUtil.getCompareValueResult(dim, valueTypeEnum, compareValue, ftItemMap);
            Long functionId = relationEntry.getLong("adjustfunction.id");
            // The adjust function is applied to the compare value, never to the field value read
            // from the context.
            if (null != functionId && 0L != functionId) {
                compareValueResult = getFunctionResult(relationEntry, compareValueResult);
            }
            if (!isEntry) {
                Object filterFieldValue = RetrievalMatchUtil.doRetrieveFromContext(context, filterField, filterDataType, propType, mcConfig.getRetrievalLang());
                matchedOneSuccess = RetrievalMatchUtil.doMatchOneRelationEntry(filterDataType, filterFieldValue, compareTypeValue, valueTypeEnum, compareValueResult);
            } else {
                DynamicObjectCollection contextEntryDyns = context.getDynamicObjectCollection(entryKey);
                // Entry rows are ORed: any matching row satisfies this condition, while an empty
                // entry collection makes it fail.
                for (DynamicObject contextEntryDyn : contextEntryDyns) {
                    Object filterFieldValue = RetrievalMatchUtil.doRetrieveFromContext(contextEntryDyn, fieldKey, filterDataType, propType, mcConfig.getRetrievalLang());
                    boolean matchOneEntrySuccess = RetrievalMatchUtil.doMatchOneRelationEntry(filterDataType, filterFieldValue, compareTypeValue, valueTypeEnum, compareValueResult);
                    if (matchOneEntrySuccess) {
                        matchedOneSuccess = true;
                        break;
                    }
                }
            }
            // Stops at the first failing condition; the remaining entries are not evaluated.
            if (!matchedOneSuccess) {
                return false;
            }
        }
        return true;
    }

    /**
     * codeMap gives a field's type code. A non-null sourceMap entry marks a base-data field and
     * forces TYPE_ID. entryType ("relationentry" or "fetchfieldentry") then selects the data type
     * that RetrievalConfigHelper.getSwitchDataType maps to.
     */
    private String getPropType(Map<String, Map<String, String>> propertyClassMap, String fieldName, String entryType) {
        Map<String, String> codeMap = propertyClassMap.get("codeMap");
        Map<String, String> sourceMap = propertyClassMap.get("sourceMap");
        String propType = codeMap.get(fieldName);
        String baseDataType = sourceMap.get(fieldName);
        if (baseDataType != null) {
            propType = ConditionFieldTypeEnum.TYPE_ID.getCode();
        }
        // A field found in neither map is rejected with ERR_CONTEXT_011.
        if (propType == null) {
            LOG.info("【上下文取数】上下文不存在字段{}，不进行取数。", fieldName);
            throw new KDBizException(new ErrorCode("ERR_CONTEXT_011",
                    RetrievalKDStringHelper.contextFieldNotFound()));
        }
        propType = RetrievalConfigHelper.getSwitchDataType(propType, entryType);
        return propType;
    }

    /**
     * Computed once per entity name, so many dimensions sharing an entity reuse one map.
     */
    private Map<String, Map<String, Map<String, String>>> getDynPropertyClassMap(List<RetrievalRuleMatchDimension> dims) {
        Map<String, Map<String, Map<String, String>>> dynPropertyClassMap = Maps.newHashMapWithExpectedSize(dims.size());
        for (RetrievalRuleMatchDimension dim : dims) {
            DynamicObject context = dim.getContext();
            String dynName = context.getDynamicObjectType().getName();
            dynPropertyClassMap.computeIfAbsent(dynName, key -> {
                MainEntityType mainEntity = RetrievalUtil.getDataEntityType(dynName);
                // A query entity type is replaced by the entity it names, so the property map is
                // built from that entity's entities.
                if (mainEntity instanceof QueryEntityType) {
                    mainEntity = RetrievalUtil.getDataEntityType(((QueryEntityType) mainEntity).getEntityName());
                }
                return DataReaderHelper.getPropertyClassMap(mainEntity.getAllEntities());
            });
        }
        return dynPropertyClassMap;
    }

    private void doRetrieve(RetrievalRuleMatchDimension dim, Map<String, DynamicObject> unicodeMaps,
                            Map<String, Map<String, Map<String, String>>> dynPropertyClassMap) {
        DynamicObject context = dim.getContext();
        String contextName = context.getDynamicObjectType().getName();
        Map<String, Map<String, String>> propertyClassMap = dynPropertyClassMap.get(contextName);
        // The type decides whether dotted fields may be read from one specific entry row of the
        // context.
        RetrievalRuleMatchType type = dim.getType();
        unicodeMaps.forEach((unicode, fetchFieldEntry) -> {
            String field = fetchFieldEntry.getString("field");
            String dataType = fetchFieldEntry.getString("datatype");
            LOG.info("【上下文取数】【取数】field:{}", field);
            String propType = getPropType(propertyClassMap, field, "fetchfieldentry");
            if (propType == null) {
                LOG.warn("【上下文取数】【取数】上下文{}不存在字段{}，不进行取数。", contextName, field);
                throw new KDBizException(new ErrorCode("ERR_CONTEXT_011",
                        RetrievalKDStringHelper.contextFieldNotFound()));
            }
            // For entry-type dimensions a blank field is rejected with ERR_CONTEXT_007.
            if (RetrievalRuleMatchType.entry == type) {
                if (WTCStringUtils.isEmpty(field)) {
                    LOG.warn("【上下文取数】【取数】上下文{}不存在字段{}，不进行取数。", contextName, field);
                    throw new KDBizException(new ErrorCode("ERR_CONTEXT_007",
                            RetrievalKDStringHelper.contextFieldNull()));
                }
                String[] splitFields = WTCStringUtils.split(field, ".");
                if (splitFields.length > 1) {
                    String splitField = splitFields[0];
                    // Here the property is looked up on the context's own type; a missing property
                    // is also rejected with ERR_CONTEXT_007.
                    DynamicProperty property = context.getDynamicObjectType().getProperty(splitField);
                    if (property == null){
                        LOG.warn("【上下文取数】【取数】上下文{}不存在字段对应分录，不进行取数。field:{}", contextName, field);
                        throw new KDBizException(new ErrorCode("ERR_CONTEXT_007",
                                RetrievalKDStringHelper.contextFieldNull()));
                    }
                    boolean isEntry = EntryProp.class.isAssignableFrom(property.getClass());
                    // A dotted field whose first segment is not an entry is read whole from the
                    // context header.
                    if (!isEntry) {
                        Object target = RetrievalMatchUtil.doRetrieveFromContext(context, field, dataType,
                                propType, mcConfig.getRetrievalLang());
                        dim.getUnicodeValues().put(unicode, target);
                    } else if (WTCStringUtils.equals(splitField, dim.getEntryKey())) {
                        DynamicObjectCollection contextEntries = context.getDynamicObjectCollection(dim.getEntryKey());
                        // An out-of-range index ends only this field's lambda iteration. No value
                        // is stored, and the combo step below is skipped for this field.
                        if (dim.getIndex() < 0 || dim.getIndex() >= contextEntries.size()) {
                            LOG.info("【上下文取数】【取数】上下文{}不存在分录行，不进行取数。index:{}", contextName, dim.getIndex());
                            return;
                        }
                        DynamicObject entryEntity = contextEntries.get(dim.getIndex());
                        // Strips the "entryKey." prefix; for example, "entry.qty" with entry key
                        // "entry" leaves "qty". An empty remainder is rejected with
                        // ERR_CONTEXT_009.
                        String splitEntryField = field.substring(dim.getEntryKey().length() + 1);
                        if (WTCStringUtils.isEmpty(splitEntryField)) {
                            LOG.info("【上下文取数】【取数】上下文{}不存在分录行，不进行取数。index:{}", contextName, dim.getIndex());
                            throw new KDBizException(new ErrorCode("ERR_CONTEXT_009",
                                    RetrievalKDStringHelper.entryRetrievalPropErr()));
                        }
                        Object retrievalResult = RetrievalMatchUtil.doRetrieveFromContext(entryEntity, splitEntryField,
                                dataType, propType, mcConfig.getRetrievalLang());
                        dim.getUnicodeValues().put(unicode, retrievalResult);
                    } else {
                        // A field in a different entry stores nothing, so the combo step below
                        // also skips it.
                        LOG.info("取数字段分录和传入的分录key不一致，不进行取数。field：{}", field);
                    }
                } else {
                    Object target = RetrievalMatchUtil.doRetrieveFromContext(context, field, dataType, propType,
                            mcConfig.getRetrievalLang());
                    dim.getUnicodeValues().put(unicode, target);
                }
            } else {
                // Dimensions that are not entry-type read the full path from the context header,
                // even when it is dotted.
                Object target = RetrievalMatchUtil.doRetrieveFromContext(context, field, dataType, propType,
                        mcConfig.getRetrievalLang());
                dim.getUnicodeValues().put(unicode, target);
            }
            // The raw codeMap type is checked, not the switched propType. An enum field that has a
            // stored value also gets its display text under unicode + "combo_tag"; for example,
            // "u1" gives "u1combo_tag". A value missing from the combo map stores null.
            Map<String, String> codeMap = propertyClassMap.get("codeMap");
            if (WTCStringUtils.equals(codeMap.get(field), ConditionFieldTypeEnum.TYPE_ENUM.getCode())
                    && dim.getUnicodeValues().containsKey(unicode)) {
                Map<String, String> comboItemMap = RetrievalUtil.getComboItemMap(contextName, field, mcConfig.getRetrievalLang());
                Object target = dim.getUnicodeValues().get(unicode);
                dim.getUnicodeValues().put(unicode + "combo_tag", comboItemMap.get(target));
            }
        });
    }
}
