// Stand-in for the host platform's request context: the signed-in user (id 1), the login
// organisation, which is the first organisation in the store, and a trace id per user request.
package kd.bos.context;

import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long request;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return 1L;
    }

    public long getOrgId() {
        List<DynamicObject> orgs = Store.load("bos_org", null, "id", 1);
        return orgs.isEmpty() ? 0L : orgs.get(0).getLong("id");
    }

    /** One trace id for each user request. */
    public String getTraceId() {
        return "trace" + request;
    }

    /** A new request of the user, with a trace id of its own. */
    public void nextRequest() {
        request++;
    }
}
