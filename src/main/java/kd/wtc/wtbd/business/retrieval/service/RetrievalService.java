/*
 * Turns a set of requested item unique codes into a complete attendance data retrieval. It first
 * loads the matching items and follows each retrieval configuration's related items backwards
 * until no new items appear. It then checks that every item found exists and has a configuration,
 * and assigns a data type to each requested code. Finally it runs the configurations in rounds,
 * where a configuration runs only after every item it depends on has been fetched by an earlier
 * round. Callers add dimensions and unique codes, call retrievalData, then read getUnicodeTypes
 * and getConfigRetrievalItem; all maps are per-instance state filled in that order, while the
 * thread pool is static and shared by every instance.
 */
package kd.wtc.wtbd.business.retrieval.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.extension.Holder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbd.common.constants.retrieval.WTCDataTypeEnum;
import kd.wtc.wtbd.common.enums.retrieval.ConditionValueTypeEnum;
import kd.wtc.wtbd.common.enums.retrieval.FetchModeEnum;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.timewatch.TimeWatchDynamicProxyFactory;

/**
 * The dimensions of type T are collected through addRetrievalDimension and, after all rounds
 * finish, each one is passed to cacheDimension.
 */
public class RetrievalService<T extends RetrievalDimension> {
    private static final Log LOG = LogFactory.getLog(RetrievalService.class);

    /**
     * Static, so one pool serves every instance; its size comes from the mcConfig of whichever
     * instance creates it first.
     */
    private static final Holder<ExecutorService> executorServiceHolder = new Holder<>();

    /**
     * Decides whether rounds run their tasks on the shared pool or on the caller thread, and how
     * large that pool is.
     */
    private final RetrievalMCConfig mcConfig = RetrievalMCConfig.defaultConfig();
    protected final List<T> dims = new ArrayList<>();

    /**
     * 要求取数的项目唯一编码
     */
    private final Set<String> unicodes = new HashSet<>();
    /**
     * Holds only requested codes whose item has way "1"; its keys decide which codes receive a
     * data type and what getConfigRetrievalItem returns.
     */
    private final Map<String, Long> needRetrievalItemUnicodeIdMap = new HashMap<>();
    /**
     * 取数配置map
     */
    private final Map<Long, DynamicObject> retrievalConfigMap = new HashMap<>();
    /**
     * 取数项目
     */
    protected final Set<Long> retrievalItems = new HashSet<>();
    /**
     * Filled after the full item set is reloaded, so it covers every dependency item found by the
     * backward search, not just the requested ones.
     */
    protected final Map<Long, String> retrievalItemIdUnicodeMap = new HashMap<>();
    /**
     * Keyed by unique code; uniformDataType looks up each requested code here to read its type.
     */
    private final Map<String, DynamicObject> retrievalItemMap = new HashMap<>();


    /**
     * Stays null until uniformDataType runs, so getUnicodeTypes returns null before retrieval.
     */
    private Map<String, WTCDataTypeEnum> unicodeDataTypeMap;

    /**
     * Built by the time-watch proxy factory with this service as its constructor argument, so the
     * database service can read this instance's maps while calls go through the proxy.
     */
    private RetrievalDataFromDatabaseService retrievalDataFromDatabaseService =
            (RetrievalDataFromDatabaseService) TimeWatchDynamicProxyFactory
            .getInstance().createProxy("RetrievalDataFromDatabaseService",
                    RetrievalDataFromDatabaseService.class, new Class[]{ RetrievalService.class },
                    new Object[]{this});

    private HRBaseServiceHelper configHelper =
            new HRBaseServiceHelper("wtbd_retrievalconfig");
    private HRBaseServiceHelper itemHelper = new HRBaseServiceHelper("wtbd_scenefieldcfg");

    public void addRetrievalDimension(List<T> dims) {
        this.dims.addAll(dims);
    }

    protected Map<Long, String> getRetrievalItemIdUnicodeMap() {
        return Collections.unmodifiableMap(retrievalItemIdUnicodeMap);
    }

    public void addRetrievalUnicode(Set<String> unicodes) {
        this.unicodes.addAll(unicodes);
    }

    /**
     * Double-checked creation: the second null test inside the lock stops two threads that both
     * saw null from creating two pools.
     */
    private ExecutorService getExecutorService() {
        if (executorServiceHolder.get() == null) {
            synchronized (executorServiceHolder) {
                if (executorServiceHolder.get() != null) {
                    return executorServiceHolder.get();
                }
                executorServiceHolder.set(ThreadPools
                        .newExecutorService("wtc.retrievalservice", mcConfig.getConcurrentThreadPoolSize()));
                return executorServiceHolder.get();
            }
        } else {
            return executorServiceHolder.get();
        }
    }

    /**
     * Returns quietly when the value is non-empty and not "0"; a value of "0" (or empty) throws a
     * business error naming the configuration.
     */
    private void checkConfigItemValueEmpty(DynamicObject config, String comparevalue) {
        if (!WTCStringUtils.isEmpty(comparevalue) && !"0".equals(comparevalue)) {
            return;
        }
        String message = ResManager.loadKDString("取数配置【{0}_{1}】关联信息中取数项目为空。",
                "RetrievalService_2", "wtc-wtbd-business",
                new Object[] { config.getString("name"),
                        config.getString("number") });
        throw new KDBizException(message);
    }



    /**
     * 循环反向查找配置，直到查不到相关配置
     *
     * @param configs 取数配置
     */
    private void backwardSearchConfig(List<DynamicObject> configs) {
        // Only ids not yet in retrievalItems are collected, so each item's configurations are
        // queried once. This also ends cycles: if item A's configuration depends on B and B's
        // depends on A, the second pass finds A already known, the list stays empty and the
        // recursion stops.
        List<Long> relationItemIds = new ArrayList<>(configs.size());
        for (DynamicObject config : configs) { // 这个地方有为了去重,先得到关联的item
            DynamicObjectCollection relationEntry = config.getDynamicObjectCollection("relationentry");
            for (DynamicObject entry : relationEntry) {
                String comparevalue = entry.getString("comparevalue");
                if (ConditionValueTypeEnum.TYPE_FTITEM.getCode().equals(entry.getString("valuetype"))
                        && !WTCStringUtils.isEmpty(comparevalue)) {
                    checkConfigItemValueEmpty(config, comparevalue);
                    // A non-numeric compare value makes parseLong throw; retrievalData turns that
                    // into its generic retrieval error.
                    long itemId = Long.parseLong(comparevalue);
                    if (!retrievalItems.contains(itemId)) {
                        relationItemIds.add(itemId);
                    }
                    retrievalItems.add(itemId);
                }
            }
        }
        if (WTCCollections.isEmpty(relationItemIds)) {
            return;
        }
        List<DynamicObject> backLevelConfigs = queryConfigByItemId(relationItemIds);
        // 递归下一级配置
        backwardSearchConfig(backLevelConfigs);
    }

    /**
     * Loads every configuration that fetches any of the given items and registers it by id, so a
     * configuration reached again at another level simply replaces its own entry.
     */
    private List<DynamicObject> queryConfigByItemId(List<Long> itemIds) {
        DynamicObject[] configs = configHelper.loadDynamicObjectArray(
                new QFilter[] {new QFilter("fetchfieldentry.fetchitem.id", "in", itemIds)});
        List<DynamicObject> configList = Arrays.asList(configs);
        for (DynamicObject config : configList) {
            long configId = config.getLong("id");
            retrievalConfigMap.put(configId, config);
        }
        return configList;
    }

    /**
     * Resolves requested codes to items, expands them through configuration dependencies, then
     * verifies that every item involved exists and is linked to a configuration.
     */
    private void parserReferenceConfig() {
        if (unicodes.size() <= 0) {
            return;
        }
        List<Long> itemIds = new ArrayList<>(unicodes.size());
        DynamicObject[] itemDys =
                itemHelper.loadDynamicObjectArray(new QFilter[] {new QFilter("uniquecode", "in", unicodes)});
        for (DynamicObject dy : itemDys) {
            String unicode = dy.getString("uniquecode");
            // Items whose way is not "1" are dropped from unicodes and never retrieved.
            if (!"1".equals(dy.getString("way"))) {
                unicodes.remove(unicode);
                continue;
            }
            long id = dy.getLong("id");
            itemIds.add(id);
            retrievalItems.add(id);
            needRetrievalItemUnicodeIdMap.put(unicode, id);
        }
        // With no item of way "1", no configuration is loaded, so the later round loop has nothing
        // to run.
        if (itemIds.size() <= 0) {
            return;
        }
        List<DynamicObject> configs = queryConfigByItemId(itemIds);
        backwardSearchConfig(configs);
        // Reloads every collected id, including dependency ids taken from compare values, to
        // confirm they exist and to read their unique codes.
        itemDys = itemHelper.loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", retrievalItems)});
        // The snapshot lets the code detect ids that were referenced but not returned; clearing
        // then leaves retrievalItems holding only ids that really exist.
        Set<Long> beforeRetrievalItems = new HashSet<>(retrievalItems);
        retrievalItems.clear();
        for (DynamicObject itemDy : itemDys) {
            long configId = itemDy.getLong("config.id");
            // A config id of 0 means the item has no linked retrieval configuration.
            if (configId == 0) {
                String message = ResManager.loadKDString("取数项目【{0}_{1}】未关联取数配置。",
                        "RetrievalService_0", "wtc-wtbd-business",
                        new Object[] { itemDy.getString("name"),
                                itemDy.getString("number") });
                throw new KDBizException(message);
            }

            long id = itemDy.getLong("id");
            retrievalItems.add(id);
            retrievalItemIdUnicodeMap.put(id, itemDy.getString("uniquecode"));
            retrievalItemMap.put(itemDy.getString("uniquecode"), itemDy);
        }
        // Ids left here were referenced by relation entries but not found; the message lists every
        // loaded configuration, since which one referenced the id is not tracked.
        beforeRetrievalItems.removeAll(retrievalItems);
        if (beforeRetrievalItems.size() > 0) {
            LOG.warn("retrieval config relation entry item not exist. id={}", beforeRetrievalItems);
            List<String> names = retrievalConfigMap.values().stream()
                    .map(object -> object.getString("name") + "_" + object.getString("number")).collect(
                            Collectors.toList());
            String message = ResManager
                .loadKDString("取数配置【{0}】中关联取数项目可能不存在。",
                    "RetrievalService_7", "wtc-wtbd-business",
                    new Object[] { String.join("】【", names) });
            throw new KDBizException(message);
        }
    }

    /**
     * Selects the pending configurations whose item dependencies are all met, runs them, and
     * returns their ids for removal. For example, C1 fetches item 10 with no relations and C2
     * depends on item 10: in round one only C1 is ready, and its task adds 10 to the list; in
     * round two C2 becomes ready. Readiness is checked before any task runs, so configurations in
     * the same round never satisfy each other.
     */
    private List<Long> roundRetrievalData(List<Long> queriedValueItemIds, Set<Long> needFetchDataConfigs) {
        List<Long> removeConfigs = new ArrayList<>();
        List<Runnable> runnables = new ArrayList<>();
        for (Long configId : needFetchDataConfigs) {
            DynamicObject config = retrievalConfigMap.get(configId);
            DynamicObjectCollection relationEntry = config.getDynamicObjectCollection("relationentry");
            boolean relationOkFlag = true;
            int index = 0;
            for (DynamicObject entry : relationEntry) {
                // Counted before the skip test, so the position in the message is the 1-based
                // place of the entry among all relation entries.
                index++;
                String comparevalue = entry.getString("comparevalue");
                if (!ConditionValueTypeEnum.TYPE_FTITEM.getCode().equals(entry.getString("valuetype"))
                        || WTCStringUtils.isEmpty(comparevalue)) {
                    continue;
                }
                checkConfigItemValueEmpty(config, comparevalue);
                long itemId = Long.parseLong(comparevalue);
                // A dependency id outside retrievalItems did not survive the item check, so the
                // configuration cannot be satisfied and fails at once.
                if (!retrievalItems.contains(itemId)) {
                    String message = ResManager.loadKDString("取数配置【{0}_{1}】第{2}条关联信息取数项目不存在。",
                            "RetrievalService_1", "wtc-wtbd-business",
                            new Object[] { config.getString("name"),
                                    config.getString("number"), index });
                    throw new KDBizException(message);
                }
                // One missing dependency is enough to defer the whole configuration to a later
                // round.
                if (!queriedValueItemIds.contains(itemId)) { // 配置依赖关系未满足
                    relationOkFlag = false;
                    break;
                }
            }
            if (relationOkFlag) {
                removeConfigs.add(config.getLong("id"));
                // The task captures the config and the shared list; in concurrent mode several
                // tasks append from pool threads, which is why that list is synchronized.
                runnables.add(() -> {
                    if (FetchModeEnum.CONTEXT.getCode().equals(config.getString("fetchmode"))) {
                        retrievalDataFromContext(config);
                    } else {
                        retrievalDataFromDatabase(config);
                    }
                    DynamicObjectCollection fetchfieldEntry = config.getDynamicObjectCollection("fetchfieldentry");
                    for (DynamicObject fetchEntry : fetchfieldEntry) {
                        Long fetchItemId = fetchEntry.getLong("fetchitem.id");
                        if (fetchItemId != null) {
                            queriedValueItemIds.add(fetchItemId);
                        }
                    }
                });
            }
        }
        // Each task is submitted with a dummy result of 0, then the futures are awaited in
        // submission order; the first failure stops the wait and is rethrown.
        if (mcConfig.isConcurrentRetrieval()) {
            List<Future<Integer>> futures = new ArrayList<>(runnables.size());
            for (Runnable runnable : runnables) {
                ExecutorService executorService = getExecutorService();
                Future<Integer> future = executorService.submit(runnable, 0);
                futures.add(future);
            }
            for (Future<Integer> future : futures) {
                try {
                    future.get();
                } catch (InterruptedException | ExecutionException e) {
                    LOG.warn(e.getMessage(), e);
                    // A KDException thrown inside a task is rethrown unchanged so its message
                    // reaches the user; any other failure or an interrupt becomes a generic
                    // concurrency error.
                    if (e.getCause() != null && e.getCause() instanceof KDException) {
                        throw (KDException) e.getCause();
                    }
                    String message = ResManager
                        .loadKDString("取数配置并发任务异常或中断",
                            "RetrievalService_5", "wtc-wtbd-business", new Object[] {});
                    throw new KDBizException(message);
                }
            }
        } else {
            // Sequential mode runs tasks in order on the caller thread, so exceptions propagate
            // directly without wrapping.
            for (Runnable runnable : runnables) {
                runnable.run();
            }
        }
        return removeConfigs;
    }

    private void printDimLog() {

    }

    /**
     * 考勤数据检索
     */
    public void retrievalData() {
        // KDExceptions pass through untouched; any other exception is logged and replaced by a
        // generic business error asking the user to check the configurations.
        try {
            LOG.info("retrieval unicodes.size:{}, {}", unicodes.size(), unicodes);
            boolean ok = retrievalFromCache();
            LOG.info("retrieval retrievalFromCache ok:{}", ok);
            if (!ok) {
                retrievalDataFromDBAndContext();
            }
        } catch (KDException e) {
            throw e;
        } catch (Exception ex) {
            LOG.warn(ex.getMessage(), ex);
            String message = ResManager.loadKDString("取数服务检索数据异常，请检查相关取数配置。",
                    "RetrievalService_8", "wtc-wtbd-business", new Object[] {});
            throw new KDBizException(message);
        }
    }

    private boolean retrievalFromCache() {
        return false;
    }

    private void cacheDimension(T dim) {
        String key = dim.cacheKey();
        if (WTCStringUtils.isNotEmpty(key)) {
        }
    }

    /**
     * 从db或context检索数据
     */
    public void retrievalDataFromDBAndContext() {
        // Order matters: parsing fills the item maps that uniformDataType reads, and both must
        // finish before rounds use retrievalConfigMap.
        parserReferenceConfig();
        if (LOG.isInfoEnabled()) {
            LOG.info("retrieval retrievalConfigMap.size:{}, {}", retrievalConfigMap.size(), retrievalConfigMap.keySet());
        }
        LOG.info("retrieval retrievalItems.size:{}, {}", retrievalItems.size(), retrievalItems);

        uniformDataType();
        LOG.info("retrieval unicodeDataTypeMap.size:{}, {}", unicodeDataTypeMap.size(), unicodeDataTypeMap);

        // 并发取数时多个任务会同时写入
        List<Long> queriedValueItemIds = Collections.synchronizedList(new ArrayList<>());
        // A copy, so removing finished configurations does not touch retrievalConfigMap, which
        // tasks and error messages still read.
        Set<Long> needFetchDataConfigs = new HashSet<>(retrievalConfigMap.keySet());
        printDimLog();
        long time = System.currentTimeMillis();
        int roundCounter = 0;
        // Each round either removes at least one configuration or throws, so N configurations need
        // at most N rounds.
        while (!needFetchDataConfigs.isEmpty()) {
            roundCounter++;
            List<Long> removeConfigs = roundRetrievalData(queriedValueItemIds, needFetchDataConfigs);
            needFetchDataConfigs.removeAll(removeConfigs);
            if (LOG.isDebugEnabled()) {
                LOG.debug("retrieval roundCounter:{}, removeConfigs.size:{}, {}", roundCounter, removeConfigs.size(),
                        removeConfigs);
            }
            // No progress while work remains means some configuration waits on an item that no
            // pending configuration fetches, or the configurations depend on each other in a
            // cycle; all stuck ones are named.
            if (removeConfigs.size() == 0 && needFetchDataConfigs.size() > 0) {
                String configName = needFetchDataConfigs.stream()
                        .map(id -> {
                            DynamicObject config = retrievalConfigMap.get(id);
                            return config.getString("name") + "_" + config.getString("number");
                        })
                        .collect(Collectors.joining("】【"));
                LOG.warn("retrieval dead round, roundCounter: {}, needFetchDataConfigs configName: {}", roundCounter,
                        configName);

                String message = ResManager
                        .loadKDString("取数服务异常，请检查取数配置【{0}】。",
                                "RetrievalService_6", "wtc-wtbd-business", new Object[] { configName });
                throw new KDBizException(message);
            }
        }
        printDimLog();
        for (T dim : dims) {
            cacheDimension(dim);
        }
        LOG.info("retrieval done. time: {}, concurrent: {}", System.currentTimeMillis() - time,
                mcConfig.isConcurrentRetrieval());
    }

    /**
     * Protected so subclasses can replace how database-mode configurations are fetched.
     */
    protected void retrievalDataFromDatabase(DynamicObject config) {
        retrievalDataFromDatabaseService.retrievalDataFromDatabase(config);
    }

    /**
     * Receives configurations whose fetchmode is CONTEXT; protected so subclasses can supply the
     * lookup.
     */
    protected void retrievalDataFromContext(DynamicObject config) {

    }

    /**
     * Maps each requested item's type string to a data type, for example "dynamicObject" to NUM
     * and "enum" to TEXT; any unlisted type throws naming the item. An existing map is reused, so
     * entries from an earlier call remain.
     */
    private void uniformDataType() {
        if (unicodeDataTypeMap == null) {
            unicodeDataTypeMap = new HashMap<>(16);
        }
        for (String unicode : needRetrievalItemUnicodeIdMap.keySet()) {
            DynamicObject item = retrievalItemMap.get(unicode);
            String type = item.getString("type");
            WTCDataTypeEnum dataType;
            switch (type) {
                case "string":
                    dataType = WTCDataTypeEnum.TEXT;
                    break;
                case "dynamicObject":
                    dataType = WTCDataTypeEnum.NUM;
                    break;
                case "enum":
                    dataType = WTCDataTypeEnum.TEXT;
                    break;
                case "date":
                    dataType = WTCDataTypeEnum.DATE;
                    break;
                case "number":
                    dataType = WTCDataTypeEnum.NUM;
                    break;
                case "boolean":
                    dataType = WTCDataTypeEnum.BOOLEAN;
                    break;
                case "array":
                    dataType = WTCDataTypeEnum.ARRAY_OBJECT;
                    break;
                default:
                    String message = ResManager.loadKDString(
                            "取数项目【{0}_{1}】为无效数据类型。",
                            "RetrievalService_4", "wtc-wtbd-business",
                            new Object[] { item.getString("name"), item.getString("number") });
                    throw new KDBizException(message);
            }
            unicodeDataTypeMap.put(unicode, dataType);
        }
    }

    /**
     * Returns the live mutable map, not a copy.
     */
    public Map<String, WTCDataTypeEnum> getUnicodeTypes() {
        return unicodeDataTypeMap;
    }

    /**
     * A read-only view of the requested codes that passed the way filter; codes with no matching
     * item are not included.
     */
    public Set<String> getConfigRetrievalItem() {
        return Collections.unmodifiableSet(needRetrievalItemUnicodeIdMap.keySet());
    }
}
