-- 场景输入升级日志：检索项/规则条件/场景升级前后的值（SceneToRetrievalItemUpgradeService、RetrievalItemUpgradeService 写入）
CREATE TABLE IF NOT EXISTS t_wtbd_sceneinputlog (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(255),
    fentryid BIGINT,
    folddynprop CLOB,
    fnewdynprop CLOB,
    ftype VARCHAR(50),
    fmodifytime TIMESTAMP
);
