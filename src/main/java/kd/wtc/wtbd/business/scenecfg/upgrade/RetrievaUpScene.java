/*
 * A scene handed to RetrievalItemUpgradeService by getUpgradeDate: its id and number (written to
 * the scenejson_upgrade log row), the unique tag that keys the service's configuration maps, and
 * the inputs that become retrieval items.
 */
package kd.wtc.wtbd.business.scenecfg.upgrade;

import java.util.List;

/**
 * 待升级的场景
 */
public class RetrievaUpScene {

    // 场景id
    private Long id;

    // 场景编码
    private String number;

    // 场景标识
    private String uniqueTag;

    // 场景的取数项目参数
    private List<RetrivalItemVo> retrivalItemVoList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getUniqueTag() {
        return uniqueTag;
    }

    public void setUniqueTag(String uniqueTag) {
        this.uniqueTag = uniqueTag;
    }

    public List<RetrivalItemVo> getRetrivalItemVoList() {
        return retrivalItemVoList;
    }

    public void setRetrivalItemVoList(List<RetrivalItemVo> retrivalItemVoList) {
        this.retrivalItemVoList = retrivalItemVoList;
    }
}
