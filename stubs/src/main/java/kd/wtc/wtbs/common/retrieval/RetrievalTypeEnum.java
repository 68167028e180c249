/* Stand-in for the sibling module's kd.wtc.wtbs.common.retrieval.RetrievalTypeEnum: how a condition value is retrieved. */
package kd.wtc.wtbs.common.retrieval;

public enum RetrievalTypeEnum {
    CONFIG("CONFIG");

    private final String value;

    RetrievalTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
