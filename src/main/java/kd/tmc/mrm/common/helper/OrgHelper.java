/*
 * Resolves which organization ids the current user may see for a given function, app and entity.
 * The user's view-permission orgs are intersected with an optional selection, which is widened by
 * subordinate orgs when an org view is given.
 */
package kd.tmc.mrm.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

/**
 * 组织权限帮助类
 */
public class OrgHelper {
    /**
     * Permission item id passed with the org permission query.
     */
    private static final String PERM_ITEM_VIEW = "47150e89000000ac";

    /**
     * 当前用户有权限的组织；选了组织时取所选组织（有组织视图时含其下级）与权限组织的交集。
     * 返回null表示不限组织。
     */
    public static List<Long> getPermOrgIds(DynamicObject orgView, DynamicObjectCollection orgCol, String orgFunc, String appId, String entityNumber) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), orgFunc, appId, entityNumber, PERM_ITEM_VIEW);
        // A null value means the user has permission on all orgs.
        List<Long> permOrgIds = result.hasAllOrgPerm() ? null : result.getHasPermOrgs();
        if (orgCol == null || orgCol.isEmpty()) {
            // With nothing selected, the permission list is returned as is, so the result is null
            // when access is unrestricted.
            return permOrgIds;
        }
        List<Long> selected = new ArrayList<>();
        for (DynamicObject row : orgCol) {
            DynamicObject org = row.getDynamicObject("fbasedataid");
            if (org != null) {
                selected.add(org.getLong("id"));
            }
        }
        if (orgView != null) {
            // A copy of the selection is passed in. The contains check keeps ids unique when the
            // subordinate result repeats a selected org.
            for (Long id : TmcOrgDataHelper.getAllSubordinateOrgs(orgView.getLong("id"), new ArrayList<>(selected), true, false)) {
                if (!selected.contains(id)) {
                    selected.add(id);
                }
            }
        }
        if (permOrgIds != null) {
            // Skipped under all-org permission, so the expanded selection is returned unfiltered.
            selected.retainAll(permOrgIds);
        }
        return selected;
    }

    public static DataSet getAuthorizedBankOrgViewDataSet(long userId) {
        return TmcOrgDataHelper.getAuthorizedBankOrgViewDataSet(userId);
    }
}
