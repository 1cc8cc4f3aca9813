// Stand-in for the host platform's permission service: the user may use every enabled
// organisation in the store (returned as an explicit list) and holds every permission item.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNumber, String permItemId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : Store.load("bos_org", new QFilter[]{new QFilter("enable", "=", "1")}, "id", -1)) {
            ids.add(org.getLong("id"));
        }
        return new HasPermOrgResult(false, ids);
    }

    public static boolean checkPermission(long userId, String appId, String entityNumber, String permItemId) {
        return true;
    }
}
