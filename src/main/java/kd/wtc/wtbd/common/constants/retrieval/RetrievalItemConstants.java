/*
 * Fixed ids of the retrieval items: the calculation element category of attendance results
 * (its copy becomes group type 3 in the item upgrade) and the default lists of groups and items
 * that RetrievalMCConfig hides when no parameter overrides them.
 */
package kd.wtc.wtbd.common.constants.retrieval;

import java.util.Collections;
import java.util.List;

/**
 * 取数项目常量
 */
public class RetrievalItemConstants {

    private RetrievalItemConstants() {
    }

    // 考勤结果计算元素（计算元素类别id）
    public static final Long CALELEMENT_OF_ATTRESULT = 1880300000000000001L;

    // 默认隐藏的取数项目分组id
    public static final List<Long> HIDDEN_RETRIEVAL_GROUP_IDS =
        Collections.singletonList(1880300000000000002L);

    // 默认隐藏的取数项目id
    public static final List<Long> HIDDEN_RETRIEVAL_ITEM_IDS =
        Collections.singletonList(1880300000000000003L);
}
