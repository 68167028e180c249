/*
 * How a rule-match dimension reads its context: from the header of the context object, or from
 * one row of one of its entries.
 */
package kd.wtc.wtbd.business.retrieval.service;

public enum RetrievalRuleMatchType {
    // 单据头取数
    header,
    // 分录行取数
    entry
}
