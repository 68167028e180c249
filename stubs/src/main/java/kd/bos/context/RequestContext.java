/*
 * Stand-in for the platform's kd.bos.context.RequestContext: the current user,
 * set by the host. One context serves all threads.
 */
package kd.bos.context;

public class RequestContext {

    private static final RequestContext INSTANCE = new RequestContext();

    private volatile long currUserId;

    private RequestContext() {
    }

    public static RequestContext get() {
        return INSTANCE;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
