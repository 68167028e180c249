/*
 * Runs one database retrieval for a retrieval configuration on a separate worker thread and waits
 * for it, optionally with a time limit. The dimensions, item-id map and item set come from a
 * RetrievalService and are handed, together with a RetrievalMCConfig and the parsed
 * RetrievalConfigInfo, to RetrievalDataFromDatabaseCallable, which does the actual work. Timeouts
 * and worker failures are turned into a KDBizException whose message names the configuration.
 */
package kd.wtc.wtbd.business.retrieval.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.wtc.wtbd.common.vo.retrieval.RetrievalConfigInfo;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;

/**
 * <p>【取数】取数服务，数据库取数
 */
public class RetrievalDataFromDatabaseService {

    private static final Log LOG = LogFactory.getLog(RetrievalDataFromDatabaseService.class);

    private static final String WTBD_RETRIEVALCONFIG_THREAD_POOL_NAME = "wtbd_retrievalconfig_database";

    /**
     * When the no-argument constructor is used, these three collections stay empty and are what
     * the callable receives.
     */
    private List<RetrievalDimension> dims = new ArrayList<>();

    private Map<Long, String> retrievalItemIdUnicodeMap = new HashMap<>();

    private Set<Long> retrievalItems = new HashSet<>();

    /**
     * Built once per service instance, so parameter values are read when the service is created,
     * not on each retrieval.
     */
    private final RetrievalMCConfig mcConfig = RetrievalMCConfig.defaultConfig();

    /**
     * Assigns the RetrievalService's own collection references, not copies, so the callable works
     * on the same objects that service holds.
     */
    public <T extends RetrievalDimension> RetrievalDataFromDatabaseService(RetrievalService retrievalService) {
        this.dims = retrievalService.dims;
        this.retrievalItemIdUnicodeMap = retrievalService.retrievalItemIdUnicodeMap;
        this.retrievalItems = retrievalService.retrievalItems;
    }

    public RetrievalDataFromDatabaseService() {
    }

    public void retrievalDataFromDatabase(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return;
        }
        RetrievalConfigInfo config = new RetrievalConfigInfo(dynamicObject);
        // With no field info there is nothing to fetch, so no thread pool is created.
        if (WTCCollections.isEmpty(config.getFieldInfoList())) {
            return;
        }
        // 提交数据库子线程
        ThreadPool threadPool = ThreadPools.newFixedThreadPool(WTCStringUtils.joinStr(new String[]{
                WTBD_RETRIEVALCONFIG_THREAD_POOL_NAME, UUID.randomUUID().toString()}), 1);
        // The single-thread pool created just above has a UUID-suffixed name, so every call gets
        // its own pool.
        RetrievalDataFromDatabaseCallable retrievalDataFromDatabaseCallable = new RetrievalDataFromDatabaseCallable(
            this.dims, this.retrievalItemIdUnicodeMap, this.retrievalItems, this.mcConfig, config);
        Future<Boolean> future = threadPool.submit(retrievalDataFromDatabaseCallable);

        try {
            // With the default settings the wait is capped at 30 seconds; with the switch off, the
            // caller blocks until the callable finishes.
            if (this.mcConfig.isRetrievalMaxTimeOpen()) {
                future.get(this.mcConfig.getRetrievalMaxTime(), TimeUnit.SECONDS);
            } else {
                future.get();
            }
        } catch (TimeoutException e) {
            LOG.warn("RetrievalDataReaderService.retrievalDataFromDatabase TimeoutException error", e);
            // cancel(true) interrupts the worker thread before the error is raised.
            future.cancel(true);
            String message = ResManager.loadKDString(
                "取数操作超时，任务中止。请检查取数配置：{0}，{1}。",
                "RetrievalDataFromDatabaseService_6", "wtc-wtbd-business",
                config.getNumber(), config.getName());
            throw new KDBizException(message);
        } catch (InterruptedException | ExecutionException e) {
            LOG.warn("RetrievalDataReaderService.retrievalDataFromDatabase InterruptedException | " +
                "ExecutionException error", e);
            future.cancel(true);
            if (e.getCause() != null) {
                // A business exception thrown inside the callable reaches the caller unchanged,
                // keeping its original message.
                if (e.getCause() instanceof KDBizException) {
                    throw (KDBizException) e.getCause();
                }
                String message = ResManager.loadKDString(
                     "取数配置“{0}_{1}”数据库取数异常。", "RetrievalDataFromDatabaseService_4",
                     "wtc-wtbd-business", config.getName(), config.getNumber());
                throw new KDBizException(message);
            }
            String message = ResManager.loadKDString(
                "取数配置“{0}_{1}”数据库取数异常。", "RetrievalDataFromDatabaseService_4",
                 "wtc-wtbd-business", config.getName(), config.getNumber());
            throw new KDBizException(message);
        } finally {
            // Runs on success and on every exception path, so each per-call pool is closed.
            threadPool.close();
        }
    }

}
