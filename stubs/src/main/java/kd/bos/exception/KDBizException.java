/* Stand-in for the platform's kd.bos.exception.KDBizException: a business error shown to the user. */
package kd.bos.exception;

public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    private static final String BIZ_CODE = "bos.bizException";

    public KDBizException(String message) {
        super(new ErrorCode(BIZ_CODE, message));
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
