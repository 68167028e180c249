/*
 * Retrieval dimension of one attendance file on one date; the caller puts the file's values
 * (e.g. person, attendance file, date) into the dimension values under the keys its retrieval
 * configurations compare with.
 */
package kd.wtc.wtbd.business.retrieval.service;

public class RetrievalAttFileDateDimension extends RetrievalDimension {

    /**
     * Attendance-file dimensions are not cached.
     */
    @Override
    protected String cacheKey() {
        return null;
    }
}
