/*
 * A retrieval configuration (wtbd_retrievalconfig) read into plain values for the database
 * retrieval: name, number, the fetch source entity (fetchsource, whose id is the entity number),
 * the output mode (OutputModeEnum code), and one info per row of the fetch field entry
 * (fetchfieldentry), the relation entry (relationentry) and the sort entry (fetchsortentry), in
 * row order.
 */
package kd.wtc.wtbd.common.vo.retrieval;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class RetrievalConfigInfo {
    private final String name;
    private final String number;
    // 取数实体编码
    private final String fetchSourceId;
    // 输出模式
    private final String outputMode;
    // 取数字段
    private final List<RetrievalFieldInfo> fieldInfoList = new ArrayList<>();
    // 关联信息
    private final List<RetrievalFilterInfo> filterInfoList = new ArrayList<>();
    // 排序规则
    private final List<RetrievalSortedInfo> sortedInfoList = new ArrayList<>();

    public RetrievalConfigInfo(DynamicObject config) {
        this.name = config.getString("name");
        this.number = config.getString("number");
        this.fetchSourceId = config.getString("fetchsource.id");
        this.outputMode = config.getString("outputmode");
        for (DynamicObject entry : config.getDynamicObjectCollection("fetchfieldentry")) {
            fieldInfoList.add(new RetrievalFieldInfo(entry));
        }
        for (DynamicObject entry : config.getDynamicObjectCollection("relationentry")) {
            filterInfoList.add(new RetrievalFilterInfo(entry));
        }
        for (DynamicObject entry : config.getDynamicObjectCollection("fetchsortentry")) {
            sortedInfoList.add(new RetrievalSortedInfo(entry));
        }
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getFetchSourceId() {
        return fetchSourceId;
    }

    public String getOutputMode() {
        return outputMode;
    }

    public List<RetrievalFieldInfo> getFieldInfoList() {
        return fieldInfoList;
    }

    public List<RetrievalFilterInfo> getFilterInfoList() {
        return filterInfoList;
    }

    public List<RetrievalSortedInfo> getSortedInfoList() {
        return sortedInfoList;
    }
}
