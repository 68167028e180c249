/* Stand-in for the platform's kd.bos.exception.BosErrorCode: the shared error code instances. */
package kd.bos.exception;

public class BosErrorCode {

    /** Raised when a SQL read or write runs past its time limit (see DB.timeout). */
    public static final ErrorCode sQLRWTimeOut = new ErrorCode("bos.sQLRWTimeOut", "SQL read/write timed out");

    private BosErrorCode() {
    }
}
