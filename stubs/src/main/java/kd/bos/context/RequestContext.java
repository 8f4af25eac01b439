/* Stand-in for the platform's request context: the current user, set by the caller; the name is its bos_user row's. */
package kd.bos.context;

public class RequestContext {

    private static final RequestContext current = new RequestContext();

    private long currUserId = 1L;

    public static RequestContext get() {
        return current;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserName() {
        kd.bos.dataentity.entity.DynamicObject user = kd.bos.stub.Store.get("bos_user", currUserId);
        return user == null ? null : user.getString("name");
    }
}
