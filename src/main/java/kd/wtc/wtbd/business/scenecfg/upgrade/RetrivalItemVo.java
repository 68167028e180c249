/*
 * One input of an upgrade scene (RetrievaUpScene), from which RetrievalItemUpgradeService builds a
 * retrieval item: name, preset flag, new and old parameter code, input type, retrieval way, and
 * for date and enum inputs the date format, combo items and multiple flag.
 */
package kd.wtc.wtbd.business.scenecfg.upgrade;

/**
 * 升级场景的取数项目参数
 */
public class RetrivalItemVo {

    // 名称
    private String name;

    // 是否预置（预置项不升级）
    private boolean preset;

    // 新参数编码（取数项目编码）
    private String newParam;

    // 旧参数编码（条件中原来的 param）
    private String oldParam;

    // 入参类型：string、number、boolean、date、enum
    private String inputParamType;

    // 取数方式
    private String itemWay;

    // 日期格式
    private String dateformat;

    // 枚举项
    private String inputcombo;

    // 是否多选
    private boolean multiple;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isPreset() {
        return preset;
    }

    public void setPreset(boolean preset) {
        this.preset = preset;
    }

    public String getNewParam() {
        return newParam;
    }

    public void setNewParam(String newParam) {
        this.newParam = newParam;
    }

    public String getOldParam() {
        return oldParam;
    }

    public void setOldParam(String oldParam) {
        this.oldParam = oldParam;
    }

    public String getInputParamType() {
        return inputParamType;
    }

    public void setInputParamType(String inputParamType) {
        this.inputParamType = inputParamType;
    }

    public String getItemWay() {
        return itemWay;
    }

    public void setItemWay(String itemWay) {
        this.itemWay = itemWay;
    }

    public String getDateformat() {
        return dateformat;
    }

    public String getInputcombo() {
        return inputcombo;
    }

    public boolean isMultiple() {
        return multiple;
    }
}
