// Stand-in for the treasury library's organisation helpers over the platform's permission service
// and the organisation structures stored per view (bos_org_structure).
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class TmcOrgDataHelper {
    public static List<Long> getAuthorizedBankOrgId(long userId, String appId, String entityNumber, String permItemId) {
        return PermissionServiceHelper.getAllPermOrgs(userId, OrgViewTypeEnum.IS_BANKROLL.getViewType(), appId, entityNumber, permItemId).getHasPermOrgs();
    }

    /** The login organisation when the user may use it, else the first permitted one; null when none. */
    public static DynamicObject getCurrentPermOrg(String appId, String entityNumber, String permItemId) {
        List<Long> ids = getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, entityNumber, permItemId);
        if (ids.isEmpty()) {
            return null;
        }
        long orgId = RequestContext.get().getOrgId();
        return BusinessDataServiceHelper.loadSingle(ids.contains(orgId) ? orgId : ids.get(0), "bos_org");
    }

    /** The permitted organisation of the view that has no parent in it (the first such); null when none. */
    public static Long getPermRootOrgId(long userId, String appId, String entityNumber, String permItemId, long orgViewId) {
        List<Long> perm = getAuthorizedBankOrgId(userId, appId, entityNumber, permItemId);
        for (DynamicObject node : Store.load("bos_org_structure", new QFilter[]{new QFilter("view", "=", orgViewId)}, "id", -1)) {
            long org = node.getLong("org_id");
            if (node.getLong("parent_id") == 0L && perm.contains(org)) {
                return org;
            }
        }
        return null;
    }

    /** The bankroll organisation views, as rows with an id. */
    public static DataSet getAuthorizedBankOrgViewDataSet(long userId) {
        return QueryServiceHelper.queryDataSet("TmcOrgDataHelper", "bos_org_viewschema", "id",
                new QFilter[]{new QFilter("treetype", "=", OrgViewTypeEnum.IS_BANKROLL.getViewType())}, null);
    }

    /** The organisations below the roots in the view: every level or only the next, with or without the roots. */
    public static List<Long> getAllSubordinateOrgs(Long orgViewId, List<Long> rootIds, boolean allLevels, boolean includeSelf) {
        Map<Long, List<Long>> children = new LinkedHashMap<>();
        for (DynamicObject node : Store.load("bos_org_structure", new QFilter[]{new QFilter("view", "=", orgViewId)}, "id", -1)) {
            children.computeIfAbsent(node.getLong("parent_id"), k -> new ArrayList<>()).add(node.getLong("org_id"));
        }
        List<Long> result = new ArrayList<>();
        if (includeSelf) {
            result.addAll(rootIds);
        }
        List<Long> level = new ArrayList<>(rootIds);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (Long id : level) {
                for (Long child : children.getOrDefault(id, new ArrayList<Long>())) {
                    if (!result.contains(child)) {
                        result.add(child);
                        next.add(child);
                    }
                }
            }
            level = allLevels ? next : new ArrayList<Long>();
        }
        return result;
    }
}
