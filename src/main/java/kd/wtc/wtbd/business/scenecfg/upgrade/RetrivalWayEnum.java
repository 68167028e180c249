/*
 * Retrieval way of an item (wtbd_scenefieldcfg.way). Items that the system presets are fetched by
 * the system, stored as "3", the value the item upgrade gives preset rows ("渠道：系统预设为3").
 */
package kd.wtc.wtbd.business.scenecfg.upgrade;

/**
 * 取数项目取数方式
 */
public enum RetrivalWayEnum {
    // 系统预设
    RETRIVAL_WAY_SYS("3");

    private final String code;

    RetrivalWayEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
