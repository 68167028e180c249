/*
 * Stand-in for the platform's kd.bos.context.RequestContext: the current user and organisation,
 * set by the host. One context serves all threads.
 */
package kd.bos.context;

public class RequestContext {

    private static final RequestContext INSTANCE = new RequestContext();

    private volatile long currUserId;
    private volatile long orgId;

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

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
