/*
 * Runs one retrieval configuration against the database for a batch of dimension rows and writes
 * the fetched field values back into each dimension's unicode-value map. call() first checks the
 * configured fields against the source entity's property types. It then keeps only the dimensions
 * that carry every key the filters reference and turns each filter into one QFilter that covers
 * all of those dimensions, so a single query serves the whole batch. Each returned row is loaded
 * into a temporary DynamicObject, matched in memory against every dimension by matchOne, and
 * written back by writeBackOne. Parsed function expressions and cached function results are held
 * in instance maps that call() fills and then clears on every run.
 */
package kd.wtc.wtbd.business.retrieval.service;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprParser;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.xdb.QueryTimeout;
import kd.hr.hbp.business.function.helper.HRFunctionHelper;
import kd.wtc.wtbd.business.retrieval.DataReaderHelper;
import kd.wtc.wtbd.business.retrieval.RetrievalConfigHelper;
import kd.wtc.wtbd.business.retrieval.RetrievalKDStringHelper;
import kd.wtc.wtbd.business.retrieval.RetrievalUtil;
import kd.wtc.wtbd.common.enums.retrieval.ConditionFieldTypeEnum;
import kd.wtc.wtbd.common.enums.retrieval.ConditionValueTypeEnum;
import kd.wtc.wtbd.common.enums.retrieval.OutputModeEnum;
import kd.wtc.wtbd.common.enums.retrieval.RuleOperatorEnum;
import kd.wtc.wtbd.common.utils.WTCObjectUtils;
import kd.wtc.wtbd.common.vo.retrieval.RetrievalConfigInfo;
import kd.wtc.wtbd.common.vo.retrieval.RetrievalFieldInfo;
import kd.wtc.wtbd.common.vo.retrieval.RetrievalFilterInfo;
import kd.wtc.wtbd.common.vo.retrieval.RetrievalSortedInfo;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCSerializationUtils;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.collect.Sets;

/**
 * Callable that returns TRUE only when the query ran and returned at least one row. It returns
 * FALSE when no dimension qualifies or the result set is empty, and it throws KDBizException on
 * validation, timeout, size or function failures.
 */
public class RetrievalDataFromDatabaseCallable implements Callable<Boolean> {

    private static final Log LOG = LogFactory.getLog(RetrievalDataFromDatabaseCallable.class);

    // 维度信息
    private List<RetrievalDimension> dims;

    /**
     * Parsed function expressions keyed by function id. initExprMaps fills it, getFunctionResult
     * reads it, and call() clears it in its finally block.
     */
    private Map<Long, Expr> exprMaps = Maps.newHashMapWithExpectedSize(16);
    /**
     * Cache of function results keyed by RetrievalUtil.getFunctionResultKey(functionId, input), so
     * each function runs once per distinct input within one run, for both query building and row
     * matching.
     */
    private Map<String, Object> functionResultMaps = Maps.newHashMapWithExpectedSize(16);

    /**
     * Maps a retrieval item id to its unicode key. call() uses it to rewrite numeric TYPE_FTITEM
     * filter values into the keys that dimension maps actually use.
     */
    private Map<Long, String> retrievalItemIdUnicodeMap;
    /**
     * Fetch item ids whose fields may be written back. writeBackOne skips any field info whose
     * fetch item id is not in this set.
     */
    private Set<Long> retrievalItems;
    // 取数配置
    private RetrievalConfigInfo config;
    // 配置信息
    private RetrievalMCConfig mcConfig;
    /**
     * Maps a RuleOperatorEnum value to the comparator string that QFilter takes. STARTS_WITH and
     * ENDS_WITH have no entry because assembleSingleFilter builds their like patterns itself.
     */
    private static final Map<String, String> CONDITION_MATCH_MAP = new HashMap<>(12);

    static {
        // EQUAL maps to "in", not "=", because assembleFilter passes the union set of all
        // dimensions' values for equality conditions.
        CONDITION_MATCH_MAP.put(RuleOperatorEnum.EQUAL.getValue(), "in");
        CONDITION_MATCH_MAP.put(RuleOperatorEnum.NOT_EQUAL.getValue(), "not in");
        CONDITION_MATCH_MAP.put(RuleOperatorEnum.GREATER_THAN.getValue(), ">");
        CONDITION_MATCH_MAP.put(RuleOperatorEnum.GREATER_OR_EQUAL.getValue(), ">=");
        CONDITION_MATCH_MAP.put(RuleOperatorEnum.LESS_THAN.getValue(), "<");
        CONDITION_MATCH_MAP.put(RuleOperatorEnum.LESS_OR_EQUAL.getValue(), "<=");
        CONDITION_MATCH_MAP.put(RuleOperatorEnum.IN.getValue(), "in");
        CONDITION_MATCH_MAP.put(RuleOperatorEnum.NOT_IN.getValue(), "not in");
        // The null tests need no operand. assembleSingleFilter widens IS_NULL further depending on
        // the data type.
        CONDITION_MATCH_MAP.put(RuleOperatorEnum.IS_NULL.getValue(), "is null");
        CONDITION_MATCH_MAP.put(RuleOperatorEnum.IS_NOT_NULL.getValue(), "is not null");
        // These entries are never looked up: assembleSingleFilter handles CONTAINS and
        // NOT_CONTAINS in separate branches that wrap the value in % signs.
        CONDITION_MATCH_MAP.put(RuleOperatorEnum.CONTAINS.getValue(), "like");
        CONDITION_MATCH_MAP.put(RuleOperatorEnum.NOT_CONTAINS.getValue(), "not like");
    }

    /**
     * Stores references only. The dimension objects in dims, and the filter infos inside config,
     * are changed in place by call().
     */
    public RetrievalDataFromDatabaseCallable(List<RetrievalDimension> dims,
                                             Map<Long, String> retrievalItemIdUnicodeMap, Set<Long> retrievalItems,
                                             RetrievalMCConfig mcConfig, RetrievalConfigInfo config) {
        super();
        this.dims = dims;
        this.retrievalItemIdUnicodeMap = retrievalItemIdUnicodeMap;
        this.retrievalItems = retrievalItems;
        this.mcConfig = mcConfig;
        this.config = config;
    }

    @Override
    public Boolean call() {
        Map<String, String> propertyClassMap = getPropertyClassMap(config);
        validateFieldAndFieldType(config, propertyClassMap);

        // 转换取数类型条件的代号为unicode。
        for (RetrievalFilterInfo filterInfo : config.getFilterInfoList()) {
            // A TYPE_FTITEM value that parses as a long is treated as an item id. For example,
            // value "1001" with a map entry 1001→"u_ot" becomes "u_ot". Non-numeric values, and
            // ids with no mapping or an empty mapping, stay unchanged. The filter info is modified
            // in place on the shared config.
            if (WTCStringUtils.equals(filterInfo.getValueType(), ConditionValueTypeEnum.TYPE_FTITEM.getCode()) && isLong(filterInfo.getValue())) {
                String unicode = retrievalItemIdUnicodeMap.get(Long.valueOf(filterInfo.getValue()));
                if (WTCStringUtils.isNotEmpty(unicode)) {
                    filterInfo.setValue(unicode);
                }
            }
        }
        // 根据取数配置的关系规则从业务数据中获取维度数据
        List<RetrievalDimension> queryDims = getQueryDims(dims, config.getFilterInfoList());
        // No dimension holds every key the filters need, so the method returns without querying at
        // all.
        if (WTCCollections.isEmpty(queryDims)) {
            return Boolean.FALSE;
        }

        initExprMaps(config.getFilterInfoList());

        List<String> selectFieldList = new ArrayList<>(10);
        List<QFilter> filterList = new ArrayList<>(10);
        StringBuilder sortType = new StringBuilder();
        // The select list is built in order: output fields first, then filter fields, then sort
        // fields, with duplicates skipped. Filter fields must be selected because matchOne reads
        // row.get(fieldId) for every filter to re-check each row per dimension.
        for (RetrievalFieldInfo fieldInfo : config.getFieldInfoList()) {
            if (!selectFieldList.contains(fieldInfo.getFieldId())) {
                selectFieldList.add(fieldInfo.getFieldId());
            }
        }
        // 根据条件规则动态添加过滤条件
        for (RetrievalFilterInfo filterInfo : config.getFilterInfoList()) {
            if (!selectFieldList.contains(filterInfo.getFieldId()))
            {
                selectFieldList.add(filterInfo.getFieldId());
            }
            // Each filter yields exactly one QFilter, using the always-true 1=1 when it cannot
            // narrow the query. The array therefore has one entry per filter info.
            QFilter qFilter = assembleFilter(filterInfo, queryDims, config.getFetchSourceId());
            filterList.add(qFilter);
        }
        // 集成取数的排序规则
        assembleFetchSortInfo(selectFieldList, sortType, config.getSortedInfoList());

        StringBuilder selectFieldsBuilder = getSelectFieldBuilder(selectFieldList);

        QFilter qFilters[] = new QFilter[filterList.size()];
        filterList.toArray(qFilters);

        // Used only for the debug log below. The query itself receives the QFilter array.
        StringBuilder filterStr = getFilterBuilder(qFilters);

        // 日志记录
        if (LOG.isDebugEnabled()) {
            LOG.debug(MessageFormat.format("RetrievalDataReaderService.retrievalDataFromDatabase 查询字段：{0}，过滤条件：{1}，排序方式：{2}",
                    selectFieldsBuilder.toString(), filterStr, sortType.toString()));
        }
        DataSet dataSets = null;
        // 执行取数操作，为避免查询的数据量过大，最多只取RetrievalMaxSize+1条数据，主要目的是为了判断是否数据量过大。
        ORM orm = ORM.create();
        // Sets the query language from the multi-config, so language-dependent columns are read in
        // the retrieval language.
        orm.hint().setLang(Lang.from(mcConfig.getRetrievalLang()));
        try {
            // When every filter is fixed, all dimensions match the same rows. In ONE output mode
            // each dimension takes only its first match, so one row is enough. Otherwise maxSize+1
            // rows are fetched so that overflow can be detected: with maxSize 5000, up to 5001
            // rows come back, and reading row 5001 makes validateExceedRetrievalMaxSize throw.
            boolean onlyFixedValue = isOnlyFixedValue(config);
            QueryTimeout timeout = null;
            // The timeout scope is opened only when the switch is on. The inner finally closes it
            // right after the query call, whether the call succeeds or fails.
            if (mcConfig.isRetrievalMaxTimeOpen()) {
                timeout = DB.timeout(mcConfig.getRetrievalMaxTime());
            }
            try {
                if(onlyFixedValue && WTCStringUtils.equals(config.getOutputMode(), OutputModeEnum.ONE.getCode())){
                    dataSets = orm.queryDataSet(this.getClass().getName(), config.getFetchSourceId(), selectFieldsBuilder.toString(), qFilters, sortType.toString(), 1);
                } else {
                    dataSets = orm.queryDataSet(this.getClass().getName(), config.getFetchSourceId(), selectFieldsBuilder.toString(), qFilters, sortType.toString(), mcConfig.getRetrievalMaxSize() + 1);
                }
            } catch (Exception ex) {
                LOG.warn("RetrievalDataReaderService.retrievalDataFromDatabase orm.queryDataSet error", ex);
                // A timeout is recognised only by the BosErrorCode.sQLRWTimeOut error code and
                // gets its own message. Every other failure, including non-KD exceptions, gets the
                // generic database error message. The cause is only logged and not attached to the
                // thrown exception.
                if (ex instanceof KDException) {
                    // 超时通过错误码来确定
                    if (((KDException) ex).getErrorCode() == BosErrorCode.sQLRWTimeOut) {
                        String message = ResManager.loadKDString("取数操作超时，任务中止。请检查取数配置：{0}，{1}。",
                                "RetrievalDataFromDatabaseService_6",
                                "wtc-wtbd-business", config.getNumber(), config.getName());
                        throw new KDBizException(message);
                    }
                }
                String message = ResManager.loadKDString("取数配置“{0}_{1}”数据库取数异常。",
                        "RetrievalDataFromDatabaseService_4", "wtc-wtbd-business", config.getName(),
                        config.getNumber());
                throw new KDBizException(message);
            } finally {
                if (timeout != null) {
                    timeout.close();
                }
            }
            //从结果集DataSet中取出数据录入维度数据行数据中
            Iterator<Row> rowIterator = dataSets.iterator();
            // The DataSet is still closed by the outer finally on this early return.
            if (!rowIterator.hasNext()) {
                LOG.info("RetrievalDataReaderService取数配置查询数据库结果为空");
                return Boolean.FALSE;
            }

            // 根据结果集的字段信息动态创建临时对象PlainObject的属性
            RowMeta rowMeta = dataSets.getRowMeta();
            // Property names come from the column aliases. matchOne and writeBackOne look values
            // up by fieldId, so they find only columns whose alias equals that fieldId.
            DynamicObjectType dt = new DynamicObjectType("PlainObject");
            DynamicSimpleProperty[] properties = getDynamicSimpleProperty(rowMeta, dt);

            // Grouping is used only when getGroupMap finds a suitable equality filter. Otherwise
            // its values are empty strings and the ungrouped path runs.
            Map<String, String> groupMap = getGroupMap(config);
            // 存在可分组的条件时按分组匹配维度数据
            String groupFieldId = groupMap.get("groupFieldId");
            if (WTCStringUtils.isNotEmpty(groupFieldId)) {
                // Dimensions are bucketed by the JSON form of their raw value under the group key.
                // Rows are looked up by the JSON form of their group column, so a row reaches only
                // the dimensions whose serialized value is identical. For example, a dimension
                // value 42 serialized as "42" meets row value 42.
                Map<Object, List<RetrievalDimension>> retrievalDimensionGroupMap = queryDims.stream()
                        .collect(Collectors.groupingBy(item -> WTCSerializationUtils.toJsonString(item.getUnicodeValues().get(groupMap.get("groupValue")))));
                matchResultByGroup(queryDims, config, groupFieldId, retrievalDimensionGroupMap, rowIterator, properties, dt, propertyClassMap);
            } else {
                matchResult(queryDims, config, rowIterator, properties, dt, propertyClassMap);
            }
            // 若输出模式为多个时，数据结果集要从List<Map<?, ?>>转换为HashMap<?, ?>[]
            unicodeListSwitchArray(config, queryDims);
        } catch (Exception ex) {
            LOG.warn("数据库取数服务异常：", ex);
            // Logged and rethrown unchanged. The finally block closes the DataSet and empties both
            // caches, so no expressions or results survive into a later call on this instance.
            throw ex;
        } finally {
            if (dataSets != null) {
                dataSets.close();
            }
            exprMaps.clear();
            functionResultMaps.clear();
        }
        return Boolean.TRUE;
    }

    /**
     * 若输出模式为多个时，数据结果集要从List<Map<?, ?>>转换为HashMap<?, ?>[]
     *
     * @param config
     * @param queryDims
     */
    protected void unicodeListSwitchArray(RetrievalConfigInfo config, List<RetrievalDimension> queryDims) {
        // In MORE output mode, writeBackOne collects one map per matched row in a List stored
        // under the first field's uniqueCode. This replaces that List with a HashMap array of the
        // same order. Dimensions that matched nothing have no entry and are left as they are.
        if (WTCStringUtils.equals(config.getOutputMode(), OutputModeEnum.MORE.getCode()) && WTCCollections.isNotEmpty(queryDims)
                && WTCCollections.isNotEmpty(config.getFieldInfoList())) {
            String uniqueCode = config.getFieldInfoList().get(0).getUniqueCode();
            queryDims.forEach(retrievalDimension -> {
                Map<String, Object> unicodeValues = retrievalDimension.getUnicodeValues();
                Object uniqueCodeValue = unicodeValues.get(uniqueCode);
                if (uniqueCodeValue != null) {
                    List<Map<String, Object>> list = (List<Map<String, Object>>) uniqueCodeValue;
                    Map<String, Object>[] array = new HashMap[list.size()];
                    array = list.toArray(array);
                    unicodeValues.put(uniqueCode, array);
                }
            });
        }
    }

    /**
     * 是否仅有固定值条件（无人员、归属、取数项、其他类型的条件）
     *
     * @param config
     * @return
     */
    protected boolean isOnlyFixedValue(RetrievalConfigInfo config) {
        // Returns true when no filter is of person, affiliation, fetch-item or "other" type. This
        // includes an empty filter list and filters whose value type is fixed or empty. In that
        // case the rows do not depend on the dimension, which lets call() limit the query to one
        // row in ONE mode.
        boolean flag = true;
        for (RetrievalFilterInfo filterInfo : config.getFilterInfoList()) {
            String valueType = filterInfo.getValueType();
            if (WTCStringUtils.equals(ConditionValueTypeEnum.TYPE_PERSON.getCode(), valueType)
                    || WTCStringUtils.equals(ConditionValueTypeEnum.TYPE_AFFILIATION.getCode(), valueType)
                    || WTCStringUtils.equals(ConditionValueTypeEnum.TYPE_FTITEM.getCode(), valueType)
                    || WTCStringUtils.equals(ConditionValueTypeEnum.TYPE_OTHER.getCode(), valueType)) {
                flag = false;
                break;
            }
        }
        return flag;
    }

    /**
     * 人员分组情况下获取分组值。
     *
     * @param config
     * @return
     */
    protected Map<String, String> getGroupMap(RetrievalConfigInfo config) {
        // Picks the first filter that is either a person filter or a fetch-item filter, with EQUAL
        // and no function. Grouping compares raw dimension values with raw row values, so a filter
        // whose values pass through a function cannot serve as the group key. With no such filter,
        // both entries are empty strings.
        Map<String, String> groupMap = new HashMap<String, String>(2);
        String groupFieldId = "";
        String groupValue = "";
        for (RetrievalFilterInfo filterInfo : config.getFilterInfoList()) {
            String valueType = filterInfo.getValueType();
            if ((WTCStringUtils.equals(ConditionValueTypeEnum.TYPE_PERSON.getCode(), valueType)
                    && WTCStringUtils.equals(filterInfo.getCondition(), RuleOperatorEnum.EQUAL.getValue())
                    && (filterInfo.getFunctionId() == null || filterInfo.getFunctionId() == 0))) {
                groupFieldId = filterInfo.getFieldId();
                groupValue = filterInfo.getValue();
                break;
            } else if (WTCStringUtils.equals(ConditionValueTypeEnum.TYPE_FTITEM.getCode(), valueType)
                && WTCStringUtils.equals(filterInfo.getCondition(), RuleOperatorEnum.EQUAL.getValue())
                    && (filterInfo.getFunctionId() == null || filterInfo.getFunctionId() == 0)){
                groupFieldId = filterInfo.getFieldId();
                groupValue = filterInfo.getValue();
                break;
            }
        }
        groupMap.put("groupValue", groupValue);
        groupMap.put("groupFieldId", groupFieldId);
        return groupMap;
    }

    /**
     * Throws once the row count passes the configured maximum. Callers check this before testing
     * whether any dimensions remain, so the limit applies to rows read, not rows matched.
     */
    protected void validateExceedRetrievalMaxSize(int num, RetrievalConfigInfo config) {
        if (num > mcConfig.getRetrievalMaxSize()) {
            String message = ResManager.loadKDString("取数数量过大，任务中止。请检查取数配置：{0}，{1}。",
                    "RetrievalDataFromDatabaseService_5",
                    "wtc-wtbd-business", config.getNumber(), config.getName());
            throw new KDBizException(message);
        }
    }

    /**
     * 取数维度人员分组情况下获取与维度匹配的结果集
     *
     * @param config
     * @param groupFieldId
     * @param retrievalDimensionGroupMap
     * @param rowIterator
     * @param properties
     * @param dt
     */
    protected void matchResultByGroup(List<RetrievalDimension> queryDims, RetrievalConfigInfo config, String groupFieldId,
                                      Map<Object, List<RetrievalDimension>> retrievalDimensionGroupMap, Iterator<Row> rowIterator,
                                      DynamicSimpleProperty[] properties, DynamicObjectType dt,
                                      Map<String, String> propertyClassMap) {
        // queryDimsMap acts as the set of still-unresolved dimensions; its values are unused
        // nulls. In ONE mode each matched dimension is removed both from its group list and from
        // this set. The loop stops early once the set is empty, and rows whose group key has no
        // dimensions are counted but never matched.
        int num = 0;
        if (LOG.isDebugEnabled()) {
            LOG.debug("RetrievalDataFromDatabaseCallable.matchResultByGroup.name:{}", config.getName());
            LOG.debug("RetrievalDataFromDatabaseCallable.matchResultByGroup.queryDimsStart:{}", queryDims.size());
        }
        Map<Object, String> queryDimsMap = Maps.newHashMapWithExpectedSize(queryDims.size());
        queryDims.forEach(item -> queryDimsMap.put(item, null));
        while (rowIterator.hasNext()) {
            num++;
            validateExceedRetrievalMaxSize(num, config);
            if (queryDimsMap.isEmpty()) {
                break;
            }
            DynamicObject row = getDynamicObject(rowIterator, properties, dt);
            //获取数据行所在组匹配的维度数据行
            List<RetrievalDimension> retrievalDimensions = retrievalDimensionGroupMap.get(WTCSerializationUtils.toJsonString(row.get(groupFieldId)));
            if (WTCCollections.isNotEmpty(retrievalDimensions)) {
                // 数组长度变化
                Iterator<RetrievalDimension> iterator = retrievalDimensions.iterator();
                while (iterator.hasNext()) {
                    RetrievalDimension retrievalDimension = iterator.next();
                    Map<String, Object> unicodeValues = retrievalDimension.getUnicodeValues();
                    boolean matchFlag = matchOne(config, row, unicodeValues);
                    if (matchFlag) {
                        writeBackOne(config, row, unicodeValues,propertyClassMap);
                        if (OutputModeEnum.ONE.getCode().equals(config.getOutputMode())) {
                            // Removing through the iterator keeps later rows in the same group
                            // from matching this dimension again, so in ONE mode the first row in
                            // sort order wins.
                            iterator.remove();
                            queryDimsMap.remove(retrievalDimension);
                        }
                    }
                }
            }
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("RetrievalDataFromDatabaseCallable.matchResultByGroup.queryDimsEnd:{}", queryDims.size());
            LOG.debug("RetrievalDataFromDatabaseCallable.matchResultByGroup.num:{}", num);
        }
    }

    /**
     * 取数维度人员无分组情况下获取与维度匹配的结果集
     *
     * @param config
     * @param rowIterator
     * @param properties
     * @param dt
     */
    protected void matchResult(List<RetrievalDimension> queryDims, RetrievalConfigInfo config, Iterator<Row> rowIterator,
                               DynamicSimpleProperty[] properties, DynamicObjectType dt, Map<String, String> propertyClassMap) {
        // Every row is tested against every remaining dimension, so the cost is rows × dimensions.
        // In ONE mode a matched dimension is removed from queryDims itself, so the first matching
        // row in query order wins. For example, if rows are sorted by date descending, each
        // dimension keeps its latest row. In MORE mode nothing is removed and every matching row
        // is appended.
        int num = 0;
        while (rowIterator.hasNext()) {
            num++;
            validateExceedRetrievalMaxSize(num, config);
            // This break can only trigger in ONE mode, once every dimension has been resolved and
            // removed.
            if (WTCCollections.isEmpty(queryDims)) {
                break;
            }
            DynamicObject row = getDynamicObject(rowIterator, properties, dt);
            // 数组长度变化
            Iterator<RetrievalDimension> iterator = queryDims.iterator();
            while (iterator.hasNext()) {
                RetrievalDimension retrievalDimension = iterator.next();
                Map<String, Object> unicodeValues = retrievalDimension.getUnicodeValues();
                boolean matchFlag = matchOne(config, row, unicodeValues);
                if (matchFlag) {
                    writeBackOne(config, row, unicodeValues, propertyClassMap);
                    if (OutputModeEnum.ONE.getCode().equals(config.getOutputMode())) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * 将rowMeta中的字段信息动态配置到临时对象dt的属性properties中
     *
     * @param rowMeta
     * @param dt
     * @return
     */
    protected DynamicSimpleProperty[] getDynamicSimpleProperty(RowMeta rowMeta, DynamicObjectType dt) {
        // Registers one nullable-aware simple property per result column on the fresh type. Empty
        // or duplicate aliases are renamed "Property" plus the column index, so a second column at
        // index 3 with an existing alias becomes "Property3".
        int fieldCount = rowMeta.getFieldCount();
        for (int i = 0; i < fieldCount; ++i) {
            Field field = rowMeta.getField(i);
            String fieldName = field.getAlias();
            if (fieldName.isEmpty() || dt.getProperties().containsKey(fieldName)) {
                fieldName = "Property" + i;
            }
            // The Java type comes from ORMUtil's mapping of the column data type, so values copied
            // in by getDynamicObject keep their database types.
            Class<?> propertyType = ORMUtil.getPropertyType(field.getDataType());
            DynamicSimpleProperty property = new DynamicSimpleProperty(fieldName, propertyType, (Object) null);
            property.setEnableNull(field.isNullable());
            dt.registerSimpleProperty(property);
        }
        // getDynamicObject copies values by position, so this array must follow the column order.
        // It does so because dt is created empty in call() and registered here in column order.
        return dt.getProperties().toArray(new DynamicSimpleProperty[0]);
    }

    /**
     * 根据动态配置好的临时对象dt和properties，结合表达式某一行数据，重新生成临时类动态对象并初始化赋值。
     *
     * @param rowIterator
     * @param properties
     * @param dt
     * @return
     */
    protected DynamicObject getDynamicObject(Iterator<Row> rowIterator, DynamicSimpleProperty[] properties,
                                             DynamicObjectType dt) {
        // Consumes exactly one row from the iterator, so callers must check hasNext() first.
        // Values are set between beginInit and endInit with setValueFast, by column index.
        DynamicObject obj = new DynamicObject(dt, true);
        obj.beginInit();
        Row row = rowIterator.next();
        for (int i = 0; i < properties.length; ++i) {
            properties[i].setValueFast(obj, row.get(i));
        }
        obj.endInit();
        return obj;
    }

    /**
     * 根据对应维度取数条件，逐一匹配，比对至每一个条件都成立，则算作成功
     *
     * @param config
     * @param row
     * @param unicodeValues
     * @return
     */
    protected boolean matchOne(RetrievalConfigInfo config, DynamicObject row, Map<String, Object> unicodeValues) {
        // A row matches a dimension only if every filter passes, and the loop stops at the first
        // failure. Fixed filters compare against the literal configured value. All other filters
        // compare against the dimension's value under the filter's value key, passed through the
        // filter's function when one is set. Because the QFilters only narrow the query to a
        // superset for the whole batch, this is the exact per-dimension check.
        boolean matchFlag = true;
        for (RetrievalFilterInfo filterInfo : config.getFilterInfoList()) {
            Object filterFieldValue = row.get(filterInfo.getFieldId());
            String compareTypeValue = filterInfo.getCondition();
            String valueType = filterInfo.getValueType();
            //对应条件元素值和条件值设定
            Object compareValueResult = filterInfo.getValue();
            if (!ConditionValueTypeEnum.TYPE_FIXED.getCode().equals(valueType)) {
                compareValueResult = unicodeValues.get(filterInfo.getValue());
                //存在函数的情况下，以函数的处理结果作为条件值进行匹配。
                if (filterInfo.getFunctionId() != null && filterInfo.getFunctionId() != 0L) {
                    // getFunctionResult caches by function id and input, so dimensions that share
                    // a value run the function only once.
                    compareValueResult = getFunctionResult(filterInfo, compareValueResult);
                }
            }
            ConditionValueTypeEnum valueTypeEnum = ConditionValueTypeEnum.getEnumByCode(filterInfo.getValueType());
            // The actual comparison, including how the operator and data type apply, is left to
            // RetrievalMatchUtil.
            boolean matchedOneSuccess = RetrievalMatchUtil.doMatchOneRelationEntry(filterInfo.getDataType(),
                    filterFieldValue, compareTypeValue, valueTypeEnum, compareValueResult);
            if (!matchedOneSuccess) {
                matchFlag = false;
                break;
            }
        }
        return matchFlag;
    }

    /**
     * 将取数数据结果集合并至维度数据中回写
     *
     * @param config
     * @param row
     * @param unicodeValues
     */
    protected void writeBackOne(RetrievalConfigInfo config, DynamicObject row, Map<String, Object> unicodeValues,
                                Map<String, String> propertyClassMap) {
        // In ONE mode each field's value is put directly under its uniqueCode. In MORE mode one
        // map per row is built, keyed by fieldId rather than uniqueCode, and appended to a list
        // under the first field's uniqueCode. For example, fields (u1,name) and (u2,age) in MORE
        // mode give unicodeValues["u1"] = [{name:…, age:…}, …].
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
        for (RetrievalFieldInfo fieldInfo : config.getFieldInfoList()) {
            if (!retrievalItems.contains(fieldInfo.getFetchItemId())) {
                continue;
            }
            Object fieldValue = row.get(fieldInfo.getFieldId());
            Map<String, String> comboItemMap = Maps.newHashMapWithExpectedSize(16);
            if (ConditionFieldTypeEnum.TYPE_ENUM.getCode().equals(propertyClassMap.get(fieldInfo.getFieldId()))) {
                // Combo items are loaded only for enum-typed fields, and are looked up again for
                // every matching row.
                comboItemMap = RetrievalUtil.getComboItemMap(config.getFetchSourceId(), fieldInfo.getFieldId(), mcConfig.getRetrievalLang());
            }
            if (OutputModeEnum.ONE.getCode().equals(config.getOutputMode())) {
                unicodeValues.put(fieldInfo.getUniqueCode(), fieldValue);
                //回写枚举类型的标签。
                if (ConditionFieldTypeEnum.TYPE_ENUM.getCode().equals(propertyClassMap.get(fieldInfo.getFieldId()))) {
                    // The enum label goes under uniqueCode + "combo_tag". It is null when no combo
                    // item matches the raw value.
                    unicodeValues.put(fieldInfo.getUniqueCode() + "combo_tag", comboItemMap.get(fieldValue));
                }
            } else {
                map.put(fieldInfo.getFieldId(), fieldValue);
                //回写枚举类型的标签。
                if (ConditionFieldTypeEnum.TYPE_ENUM.getCode().equals(propertyClassMap.get(fieldInfo.getFieldId()))) {
                    map.put(fieldInfo.getFieldId() + "combo_tag", comboItemMap.get(fieldValue));
                }
            }
        }
        // The whole row map is dropped when the first field's fetch item is not in retrievalItems,
        // even if other fields were collected.
        if (OutputModeEnum.MORE.getCode().equals(config.getOutputMode()) && WTCCollections.isNotEmpty(config.getFieldInfoList())) {
            Long fetchItemId = config.getFieldInfoList().get(0).getFetchItemId();
            if (!retrievalItems.contains(fetchItemId)) {
                return;
            }
            String uniqueCode = config.getFieldInfoList().get(0).getUniqueCode();
            Object uniqueCodeValue = unicodeValues.get(uniqueCode);
            if (uniqueCodeValue != null) {
                List<Map<String, Object>> list = (List<Map<String, Object>>) uniqueCodeValue;
                list.add(map);
            } else {
                // The list is created on the first matched row and reused for later rows of the
                // same dimension. unicodeListSwitchArray later turns it into an array.
                List<Map<String, Object>> list = Lists
                        .newArrayListWithExpectedSize(16);
                list.add(map);
                unicodeValues.put(uniqueCode, list);
            }
        }
    }

    /**
     * 校验各个字段是否存在和字段的数据类型。
     *
     * @param config
     */
    protected void validateFieldAndFieldType(RetrievalConfigInfo config, Map<String, String> propertyClassMap) {
        // An empty fetch source aborts first. Then every output, filter and sort field must exist
        // in the entity's property map. Output and filter fields must also still have their
        // configured data type. Sort entries pass an empty data type, so only their existence is
        // checked.
        if (WTCStringUtils.isEmpty(config.getFetchSourceId())) {
            String message = ResManager.loadKDString("取数配置【{0}_{1}】中的取数实体不存在。",
                    "RetrievalDataFromDatabaseService_0",
                    "wtc-wtbd-business", config.getName(), config.getNumber());
            throw new KDBizException(message);
        }
        config.getFieldInfoList().forEach(
                item -> validateFieldAndFieldTypeOne(propertyClassMap, config, item.getFieldId(), item.getDataType(), "fetchfieldentry"));
        config.getFilterInfoList().forEach(
                item -> validateFieldAndFieldTypeOne(propertyClassMap, config, item.getFieldId(), item.getDataType(), "relationentry"));
        config.getSortedInfoList().forEach(
                item -> validateFieldAndFieldTypeOne(propertyClassMap, config, item.getFieldId(), "", "fetchsortentry"));
    }

    protected Map<String, String> getPropertyClassMap(RetrievalConfigInfo config) {
        // A query entity is resolved to its underlying entity so that its real properties are
        // read. The "codeMap" entry maps field codes to type codes, and its absence aborts the
        // whole retrieval.
        MainEntityType mainEntity = RetrievalUtil.getDataEntityType(config.getFetchSourceId());
        if (mainEntity instanceof QueryEntityType) {
            mainEntity = RetrievalUtil.getDataEntityType(((QueryEntityType) mainEntity).getEntityName());
        }
        Map<String, Map<String, String>> propertyMap = DataReaderHelper.getPropertyClassMap(mainEntity.getAllEntities());
        Map<String, String> propertyClassMap = propertyMap.get("codeMap");
        if (propertyClassMap == null) {
            String message = ResManager.loadKDString("取数配置【{0}_{1}】中的取数实体没有可选字段。",
                    "RetrievalDataFromDatabaseService_1",
                    "wtc-wtbd-business", config.getName(), config.getNumber());
            throw new KDBizException(message);
        }
        return propertyClassMap;
    }

    
    protected void validateFieldAndFieldTypeOne(Map<String, String> propertyClassMap, RetrievalConfigInfo config,
                                                String fieldId, String dataType, String entryType) {
        // Existence is checked on the full id, such as "org.id". The type is then read for the id
        // without ".id", such as "org", and adjusted for the entry type by
        // RetrievalConfigHelper.getSwitchDataType before comparison. An empty configured data type
        // skips the type check.
        if (!propertyClassMap.containsKey(fieldId)) {
            String message = ResManager.loadKDString("取数配置【{0}_{1}】中的字段【{2}】不存在。",
                    "RetrievalDataFromDatabaseService_2",
                    "wtc-wtbd-business", config.getName(), config.getNumber(), fieldId);
            throw new KDBizException(message);
        }
        if (fieldId.endsWith(".id")) {
            fieldId = fieldId.substring(0, fieldId.length() - 3);
        }
        String fieldType = propertyClassMap.get(fieldId);
        fieldType = RetrievalConfigHelper.getSwitchDataType(fieldType, entryType);
        if (WTCStringUtils.isNotEmpty(dataType) && !WTCStringUtils.equals(fieldType, dataType)) {
            String message = ResManager.loadKDString("取数配置【{0}_{1}】中的字段【{2}】数据类型已调整。",
                    "RetrievalDataFromDatabaseService_3",
                    "wtc-wtbd-business", config.getName(), config.getNumber(), fieldId);
            throw new KDBizException(message);
        }
    }

    /**
     * 根据取数配置的关系表达式，获取实际现成的维度数据
     *
     * @param dims
     * @param retrievalFilterInfoList
     * @return
     */
    protected List<RetrievalDimension> getQueryDims(List<RetrievalDimension> dims, List<RetrievalFilterInfo> retrievalFilterInfoList) {
        // Keeps, in their original order, the dimensions whose unicode map has a key for every
        // person, affiliation, fetch-item and "other" filter value. Fixed and empty-type filters
        // need no key. Only the presence of the key is tested, so a key mapped to null still
        // passes. For example, with filters on "emp" (person) and "d1" (fixed), a dimension needs
        // only an "emp" key.
        List<RetrievalDimension> queryDims = new ArrayList<>(dims.size());
        dims.forEach(dim -> {
            boolean keyFlag = true;
            for (RetrievalFilterInfo filterInfo : retrievalFilterInfoList) {
                String valueType = filterInfo.getValueType();
                if ((WTCStringUtils.equals(ConditionValueTypeEnum.TYPE_PERSON.getCode(), valueType)
                        || WTCStringUtils.equals(ConditionValueTypeEnum.TYPE_AFFILIATION.getCode(), valueType)
                        || WTCStringUtils.equals(ConditionValueTypeEnum.TYPE_FTITEM.getCode(), valueType)
                        || WTCStringUtils.equals(ConditionValueTypeEnum.TYPE_OTHER.getCode(), valueType))
                        && !dim.unicodeValues.containsKey(filterInfo.getValue())) {
                    keyFlag = false;
                    break;
                }
            }
            if (keyFlag) {
                queryDims.add(dim);
            }
        });
        return queryDims;
    }

    /**
     * 获取查询字段
     *
     * @param selectFieldList
     * @return
     */
    protected StringBuilder getSelectFieldBuilder(List<String> selectFieldList) {
        // Joins the field ids with commas into the select string passed to queryDataSet.
        StringBuilder selectFieldsBuilder = new StringBuilder();
        for (String selectField : selectFieldList) {
            if (selectFieldsBuilder.length() > 0) {
                selectFieldsBuilder.append(',');
            }
            selectFieldsBuilder.append(selectField);
        }
        return selectFieldsBuilder;
    }

    /**
     * 获取查询条件字符串
     *
     * @param qFilters
     * @return
     */
    protected StringBuilder getFilterBuilder(QFilter[] qFilters) {
        // Comma-joined text of the filters, built only for the debug log in call().
        StringBuilder filterStr = new StringBuilder();
        for (QFilter filter : qFilters) {
            if (filterStr.length() > 0) {
                filterStr.append(',');
            }
            filterStr.append(filter);
        }
        return filterStr;
    }

    /**
     * 组装过滤条件
     *
     * @param filterInfo      过滤信息：字段值、字段、条件
     * @param dims            维度数据
     * @param fetchSourceId   取数实体
     * @return 集成过滤对象
     */
    protected QFilter assembleFilter(RetrievalFilterInfo filterInfo, List<RetrievalDimension> dims,
                                     String fetchSourceId) {
        // Builds one query filter that admits the rows of all dimensions at once; matchOne later
        // does the exact per-dimension check. Equality becomes IN over the union of the
        // dimensions' values. Inequality is applied only when every dimension shares one value.
        // Upper bounds use the largest value and lower bounds the smallest. For example, "<" with
        // dimension values 5 and 9 gives field < 9, which still contains the rows that only the
        // first dimension needs. Anything not handled stays 1=1.
        String condition = filterInfo.getCondition();
        String fieldId = filterInfo.getFieldId();
        String value = filterInfo.getValue();
        String valueType = filterInfo.getValueType();
        String dataType = filterInfo.getDataType();
        // 必成立条件
        QFilter filter = new QFilter("1", "=", 1);
        List<String> unionList = Arrays.asList(new String[] { RuleOperatorEnum.EQUAL.getValue(), RuleOperatorEnum.IN.getValue() });
        List<String> intersectionList = Arrays.asList(new String[] { RuleOperatorEnum.NOT_EQUAL.getValue(), RuleOperatorEnum.NOT_IN.getValue() });
        List<String> minList = Arrays.asList(new String[] { RuleOperatorEnum.LESS_THAN.getValue(), RuleOperatorEnum.LESS_OR_EQUAL.getValue() });
        List<String> maxList = Arrays.asList(new String[] { RuleOperatorEnum.GREATER_THAN.getValue(), RuleOperatorEnum.GREATER_OR_EQUAL.getValue() });
        List<String> containsList = Arrays.asList(new String[] {RuleOperatorEnum.CONTAINS.getValue(), RuleOperatorEnum.NOT_CONTAINS.getValue() });
        if (WTCStringUtils.equals(ConditionValueTypeEnum.TYPE_PERSON.getCode(), valueType)
                || WTCStringUtils.equals(ConditionValueTypeEnum.TYPE_AFFILIATION.getCode(), valueType)
                || WTCStringUtils.equals(ConditionValueTypeEnum.TYPE_FTITEM.getCode(), valueType)
                || WTCStringUtils.equals(ConditionValueTypeEnum.TYPE_OTHER.getCode(), valueType)) {
            // 值类型为人员、归属、取数项、其他的处理方式。
            if (unionList.contains(condition)) {
                Set<Object> objects = unionSetSwitch(filterInfo, value, dims);
                // EQUAL and IN both become an IN over the de-duplicated, function-converted
                // values.
                filter = assembleSingleFilter(RuleOperatorEnum.IN.getValue(), fieldId, objects, dataType);
            } else if (intersectionList.contains(condition)) {
                // 所有维度的值相同时才添加不等于过滤条件，否则不过滤。
                if (validateEquals(value, dims)) {
                    // Every dimension has the same value here, so the first dimension's value
                    // stands for all. assembleFilter is reached only with a non-empty list because
                    // call() returns earlier when queryDims is empty.
                    Object object = dims.get(0).getUnicodeValues().get(value);
                    object = getSwitchValue(filterInfo,object);
                    filter = assembleSingleFilter(RuleOperatorEnum.NOT_IN.getValue(), fieldId, object, dataType);
                } else {
                    // Differing values would exclude rows that some dimension needs, so the query
                    // is left unfiltered and matchOne applies the inequality per dimension.
                    filter = new QFilter("1", "=", 1);
                }
            } else if (minList.contains(condition)) {
                Set<Object> objects = unionSetSwitch(filterInfo, value, dims);
                // Date values are cast straight to Date, and number values are parsed through
                // ContextRetrievalExpUtil.parseToBigDecimal. For other data types the filter stays
                // 1=1.
                if (ConditionFieldTypeEnum.TYPE_DATE.getCode().equals(dataType)) {
                    Set<Date> setOfDates = objects.stream().map(obj -> (Date) obj)
                            .collect(Collectors.toSet());
                    // For "<" or "<=", the loosest bound is the largest dimension value. With 5
                    // and 9, the query uses 9.
                    Date max = Collections.max(setOfDates);
                    filter = assembleSingleFilter(condition, fieldId, max, dataType);
                } else if (ConditionFieldTypeEnum.TYPE_NUM.getCode().equals(dataType)) {
                    Set<BigDecimal> setOfNumbers = objects.stream()
                            .map(ContextRetrievalExpUtil::parseToBigDecimal)
                            .collect(Collectors.toSet());
                    BigDecimal max = Collections.max(setOfNumbers);
                    filter = assembleSingleFilter(condition, fieldId, max, dataType);
                }
            } else if (maxList.contains(condition)) {
                Set<Object> objects = unionSetSwitch(filterInfo, value, dims);
                if (ConditionFieldTypeEnum.TYPE_DATE.getCode().equals(dataType)) {
                    Set<Date> setOfDates = objects.stream().map(obj -> (Date) obj)
                            .collect(Collectors.toSet());
                    // For ">" or ">=", the loosest bound is the smallest dimension value. With 5
                    // and 9, the query uses 5.
                    Date min = Collections.min(setOfDates);
                    filter = assembleSingleFilter(condition, fieldId, min, dataType);
                } else if (ConditionFieldTypeEnum.TYPE_NUM.getCode().equals(dataType)) {
                    Set<BigDecimal> setOfNumbers = objects.stream()
                            .map(ContextRetrievalExpUtil::parseToBigDecimal)
                            .collect(Collectors.toSet());
                    BigDecimal min = Collections.min(setOfNumbers);
                    filter = assembleSingleFilter(condition, fieldId, min, dataType);
                }
            } else if(containsList.contains(condition)){
                // Contains conditions OR one like-pattern per distinct dimension value; see
                // containsFilter.
                filter = containsFilter(condition, fieldId, value, dataType, dims);
            }
        } else if (WTCStringUtils.equals(ConditionValueTypeEnum.TYPE_FIXED.getCode(), valueType)) {
            // 值类型为固定的处理方式。
            Object fixedValue = assembleFixedValue(condition, fieldId, value, dataType, fetchSourceId);
            filter = assembleSingleFilter(condition, fieldId, fixedValue, dataType);
        } else if (WTCStringUtils.isEmpty(valueType)) {
            // 值类型为空的处理方式。
            filter = assembleSingleFilter(condition, fieldId, value, dataType);
        }
        return filter;
    }

    /**
     * 包含场景的处理
     * @param condition
     * @param fieldId
     * @param value
     * @param dataType
     * @param dims
     * @return
     */
    protected QFilter containsFilter(String condition, String fieldId, String value, String dataType, List<RetrievalDimension> dims) {
        // Builds one like-filter per distinct dimension value and ORs them together. The map only
        // records values already seen. For example, values "ab", "cd", "ab" give like %ab% OR like
        // %cd%. An empty list leaves the filter at 1=1.
        QFilter filter = new QFilter("1", "=", 1);
        Map<Object, String> map = new HashMap<>(16);
        for (int i = 0; i < dims.size(); i++) {
            Object param = dims.get(i).getUnicodeValues().get(value);
            // The first dimension's filter becomes the base, and every later new value is ORed
            // onto it.
            if (i == 0) {
                map.put(param, "1");
                filter = assembleSingleFilter(condition, fieldId, param, dataType);
            } else {
                if (!map.containsKey(param)) {
                    map.put(param, "1");
                    QFilter singleFilter = assembleSingleFilter(condition, fieldId, param, dataType);
                    filter.or(singleFilter);
                }
            }
        }
        return filter;
    }

    /**
     * 找出value在dims的所有集合
     * @param value
     * @param dims
     * @return
     */
    protected Set<Object> unionSet(String value, List<RetrievalDimension> dims) {
        // Collects each dimension's value under the key, with duplicates merged. A dimension whose
        // value is null adds null to the set.
        Set<Object> unionSets = new HashSet<>();
        dims.forEach(item -> unionSets.add(item.getUnicodeValues().get(value)));
        return unionSets;
    }

    /**
     * 判断是否存在value且相同
     * @param value
     * @param dims
     * @return
     */
    protected boolean validateEquals(String value, List<RetrievalDimension> dims) {
        // A single dimension is trivially equal, and an empty list also returns true. Otherwise
        // every value is compared with the first using WTCObjectUtils.equals, and the loop stops
        // at the first difference.
        if (dims.size() == 1) {
            return true;
        }
        boolean flag = true;
        Object object = null;
        for (int i = 0; i < dims.size(); i++) {
            Object item = dims.get(i).getUnicodeValues().get(value);
            if (i == 0) {
                object = item;
            } else if (!WTCObjectUtils.equals(object, item)) {
                flag = false;
                break;
            } else {
                object = item;
            }
        }
        return flag;
    }

    /**
     * 解析函数表达式
     * @param filterInfoList
     */
    private void initExprMaps(List<RetrievalFilterInfo> filterInfoList) {
        // Both maps are replaced at the start of every run. Each filter with a non-zero function
        // id has its formula parsed once. A later filter with the same function id overwrites the
        // earlier parse. A parse failure aborts with a message naming the configuration and the
        // function.
        exprMaps = Maps.newHashMapWithExpectedSize(16);
        functionResultMaps = Maps.newHashMapWithExpectedSize(16);
        for (RetrievalFilterInfo filterInfo : filterInfoList) {
            Long functionId = filterInfo.getFunctionId();
            if (functionId != null && functionId != 0L) {
                try {
                    Expr expr = ExprParser.parse(filterInfo.getFunctionFormula());
                    exprMaps.put(functionId, expr);
                } catch (Exception ex) {
                    LOG.warn("数据库取数服务解析函数表达式异常：", ex);
                    String message = ResManager.loadKDString("取数配置“{0}”，函数“{1}”表达式解析异常，请检查函数配置。",
                            "RetrievalDataFromDatabaseService_8",
                            "wtc-wtbd-business", config.getName(), filterInfo.getFunctionName());
                    throw new KDBizException(message);
                }
            }
        }
    }

    /**
     * 执行函数
     * @param filterInfo
     * @param oriValue
     * @return
     */
    protected Object getFunctionResult(RetrievalFilterInfo filterInfo, Object oriValue) {
        // Checks the cache with containsKey, so a function that returned null is also served from
        // the cache. Otherwise it runs the parsed expression with the input bound to the name
        // "param", times it for the debug log, and caches the result. Any execution error is
        // logged and rethrown as a KDBizException naming the configuration and the function.
        String functionResultKey = RetrievalUtil.getFunctionResultKey(filterInfo.getFunctionId(), oriValue);
        if (functionResultMaps.containsKey(functionResultKey)) {
            return functionResultMaps.get(functionResultKey);
        }
        Expr expr = exprMaps.get(filterInfo.getFunctionId());
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(1);
        params.put("param", oriValue);
        try {
            long startTime = System.nanoTime();
            Object result = HRFunctionHelper.executeFunction(filterInfo.getFunctionFormula(), expr, params);
            if(LOG.isDebugEnabled()){
                LOG.debug("RetrievalDataFromDatabaseCallable.getFunctionResult function:{},"
                        +"times:{}纳秒",filterInfo.getFunctionName(),System.nanoTime() - startTime);
            }
            // The cache entry lasts until call()'s finally block clears the map.
            functionResultMaps.put(functionResultKey, result);
            return result;
        } catch(Exception ex) {
            LOG.warn("数据库取数服务执行函数异常：", ex);
            String message = ResManager.loadKDString("取数配置“{0}”，执行函数“{1}”异常，请检查函数配置。",
                    "RetrievalDataFromDatabaseService_9",
                    "wtc-wtbd-business", config.getName(), filterInfo.getFunctionName());
            throw new KDBizException(message);
        }
    }

    /**
     * 条件值为函数则使用函数结果，否则使用原始值。
     * @param filterInfo
     * @param oriValue
     * @return
     */
    protected Object getSwitchValue(RetrievalFilterInfo filterInfo, Object oriValue) {
        // Without a function, the value is returned unchanged. With one, a Set is converted
        // element by element into a new set, and any other value is converted directly. The
        // converted set may be smaller: if the function maps 1 and 2 both to "A", {1, 2} becomes
        // {"A"}.
        Object value = oriValue;
        // 是否使用函数
        if (filterInfo.getFunctionId() != null && filterInfo.getFunctionId() != 0L) {
            // 转换后的值的类型跟转换前的类型可能不一样，所以转换的是值内容。
            if (oriValue instanceof Set) {
                Set<Object> oriValueSets = Sets.newHashSetWithExpectedSize(16);
                ((Set<Object>) oriValue).forEach(item -> oriValueSets.add(getFunctionResult(filterInfo, item)));
                value = oriValueSets;
            } else {
                value = getFunctionResult(filterInfo, oriValue);
            }
        }
        return value;
    }

    /**
     * 找出value在dims的所有集合并根据值类型是否存在函数进行值的转换。
     * @param filterInfo
     * @param value
     * @param dims
     * @return
     */
    private Set<Object> unionSetSwitch(RetrievalFilterInfo filterInfo, String value, List<RetrievalDimension> dims) {
        // The cast holds because getSwitchValue always returns a Set when it is given one.
        Set<Object> oriObjects = unionSet(value, dims);
        return (Set<Object>)getSwitchValue(filterInfo, oriObjects);
    }

    /**
     * 根据条件关系组装单个过滤条件
     *
     * @param condition 条件关系符号
     * @param fieldId   字段ID
     * @param value     值
     * @param dataType  DB字段类数据类型
     * @return qFilter
     */
    protected QFilter assembleSingleFilter(String condition, String fieldId, Object value, String dataType) {
        // Operators in the normal list go through CONDITION_MATCH_MAP. The text operators build
        // like patterns from the value's string form. Any other operator leaves the always-true
        // 1=1.
        List<String> normalOpList = Arrays.asList(new String[] { RuleOperatorEnum.EQUAL.getValue(), RuleOperatorEnum.NOT_EQUAL.getValue(),
                RuleOperatorEnum.GREATER_THAN.getValue(), RuleOperatorEnum.GREATER_OR_EQUAL.getValue(), RuleOperatorEnum.LESS_THAN.getValue(),
                RuleOperatorEnum.LESS_OR_EQUAL.getValue(), RuleOperatorEnum.IN.getValue(), RuleOperatorEnum.NOT_IN.getValue(),
                RuleOperatorEnum.IS_NULL.getValue(), RuleOperatorEnum.IS_NOT_NULL.getValue() });
        QFilter filter = new QFilter("1", "=", 1);
        if (normalOpList.contains(condition)) {
            filter = new QFilter(fieldId, CONDITION_MATCH_MAP.get(condition), value);
            // 当逻辑操作符为"为空"场合下,添加0或空格的过滤
            if (WTCStringUtils.equals(condition, RuleOperatorEnum.IS_NULL.getValue())) {
                // IS_NULL also matches 0 for id and number fields and a single space for text and
                // enum fields, so rows that store those as empty values are caught too.
                if (WTCStringUtils.equals(ConditionFieldTypeEnum.TYPE_ID.getCode(), dataType)
                        || WTCStringUtils.equals(ConditionFieldTypeEnum.TYPE_NUM.getCode(), dataType)) {
                    filter.or(fieldId, "=", 0);
                } else if (WTCStringUtils.equals(ConditionFieldTypeEnum.TYPE_TEXT.getCode(), dataType)
                        || WTCStringUtils.equals(ConditionFieldTypeEnum.TYPE_ENUM.getCode(), dataType)) {
                    filter.or(fieldId, "=", " ");
                }
            }
        } else if (WTCStringUtils.equals(RuleOperatorEnum.CONTAINS.getValue(), condition)) {
            // CONTAINS gives "%value%", STARTS_WITH gives "value%" and ENDS_WITH gives "%value".
            filter = new QFilter(fieldId, "like", "%" + value + "%");
        } else if (WTCStringUtils.equals(RuleOperatorEnum.NOT_CONTAINS.getValue(), condition)) {
            filter = new QFilter(fieldId, "not like", "%" + value + "%");
        } else if (WTCStringUtils.equals(RuleOperatorEnum.STARTS_WITH.getValue(), condition)) {
            filter = new QFilter(fieldId, "like", value + "%");
        } else if (WTCStringUtils.equals(RuleOperatorEnum.ENDS_WITH.getValue(), condition)) {
            filter = new QFilter(fieldId, "like", "%" + value);
        }
        return filter;
    }

    /**
     * 固定条件处理方式
     *
     * @param condition     条件关系符号
     * @param fieldId       字段ID
     * @param value         值
     * @param fieldType     DB字段类数据类型
     * @param fetchSourceId 取数实体
     * @return Object
     */
    protected Object assembleFixedValue(String condition, String fieldId, String value, String fieldType,
                                        String fetchSourceId) {
        // An empty value or the literal text "null" yields null, which is then passed to the
        // filter unchanged. Otherwise the value is converted by field type.
        if (WTCStringUtils.isEmpty(value) || WTCStringUtils.equals("null", value)) {
            return null;
        }
        Object fixedValue;
        if (WTCStringUtils.equals(ConditionFieldTypeEnum.TYPE_DATE.getCode(), fieldType)) {
            try {
                // A 10-character value is parsed as yyyy-MM-dd. Any other length is parsed as
                // yyyy-MM-dd HH:mm:ss, and a parse failure becomes ERR_CONTEXT_008.
                if (value.length() == 10) {
                    fixedValue = WTCDateUtils.parseDate(value, "yyyy-MM-dd");
                } else {
                    fixedValue = WTCDateUtils.parseDate(value, "yyyy-MM-dd HH:mm:ss");
                }
            } catch (ParseException exception) {
                throw new KDBizException(new ErrorCode("ERR_CONTEXT_008", RetrievalKDStringHelper.dateTypeParseErr()),
                        new Object[0]);
            }
        } else if (WTCStringUtils.equals(ConditionFieldTypeEnum.TYPE_NUM.getCode(), fieldType)) {
            // Number literals become BigDecimal, so they compare numerically in the query.
            fixedValue = new BigDecimal(value);
        } else if (WTCStringUtils.equals(ConditionFieldTypeEnum.TYPE_ID.getCode(), fieldType)) {
            // A single id must be a long. For IN and NOT_IN, the value is split on ";" and each
            // part must be a long, so "12;34" becomes {12L, 34L}. Any non-numeric part aborts with
            // the "key cannot be a string" message.
            if (!WTCStringUtils.equals(RuleOperatorEnum.IN.getValue(), condition)
                    && !WTCStringUtils.equals(RuleOperatorEnum.NOT_IN.getValue(), condition)) {
                if (!isLong(value)) {
                    String message = ResManager.loadKDString("取数配置“{0}_{1}”中的字段“{2}”主键类型不能为字符串。",
                            "RetrievalDataFromDatabaseService_7",
                            "wtc-wtbd-business", config.getName(), config.getNumber(), fieldId);
                    throw new KDBizException(message);
                }
                fixedValue = Long.parseLong(value);
            } else {
                String[] tempValues = value.split(";");
                fixedValue = Sets.newHashSetWithExpectedSize(tempValues.length);
                for (String tempValue : tempValues) {
                    if (!isLong(tempValue)) {
                        String message = ResManager.loadKDString("取数配置“{0}_{1}”中的字段“{2}”主键类型不能为字符串。",
                                "RetrievalDataFromDatabaseService_7",
                                "wtc-wtbd-business", config.getName(), config.getNumber(), fieldId);
                        throw new KDBizException(message);
                    }
                    ((HashSet<Object>) fixedValue).add(Long.parseLong(tempValue));
                }

            }
        } else if (WTCStringUtils.equals(ConditionFieldTypeEnum.TYPE_TEXT.getCode(), fieldType)
                || WTCStringUtils.equals(ConditionFieldTypeEnum.TYPE_ENUM.getCode(), fieldType)) {
            if (WTCStringUtils.equals(RuleOperatorEnum.IN.getValue(), condition)
                    || WTCStringUtils.equals(RuleOperatorEnum.NOT_IN.getValue(), condition)) {
                // Text and enum lists are split on ";" into a set of strings, so "a;b;a" becomes
                // {"a", "b"}.
                fixedValue = Sets.newHashSet(Arrays.asList(value.split(";")));
            } else {
                fixedValue = value;
            }
        } else {
            fixedValue = value;
        }
        return fixedValue;
    }


    /**
     * 组装查询排序规则
     *
     * @param selectFieldList 最终返回查询字段（排序字段）
     * @param sortBuilder     排序规则
     * @param sortInfo        库表排序规则
     */
    protected void assembleFetchSortInfo(List<String> selectFieldList, StringBuilder sortBuilder,
                                         List<RetrievalSortedInfo> sortInfo) {
        // Each sort field has any ".id" suffix stripped and is added to the select list if
        // missing. sortType "0" means asc and any other value, including null, means desc. Two
        // entries, "org.id" with "1" and "date" with "0", give "org desc,date asc".
        for (RetrievalSortedInfo sort : sortInfo) {
            String sortField = sort.getFieldId();
            if (sortField.endsWith(".id")) {
                sortField = sortField.substring(0, sortField.length() - 3);
            }
            if (!selectFieldList.contains(sortField)) {
                selectFieldList.add(sortField);
            }
            if (sortBuilder.length() > 0) {
                sortBuilder.append(',');
            }
            sortBuilder.append(sortField);
            sortBuilder.append(' ');
            String sortType = sort.getSortType();
            if (WTCStringUtils.equals(sortType, "0")) {
                sortBuilder.append("asc");
            } else {
                sortBuilder.append("desc");
            }
        }
    }

    /**
     * Returns true only if Long.parseLong accepts the string. Null, empty strings, decimals such
     * as "1.5", text such as "12a" and values outside the long range all return false.
     */
    protected static boolean isLong(String str) {
        try {
            Long.parseLong(str);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

}
