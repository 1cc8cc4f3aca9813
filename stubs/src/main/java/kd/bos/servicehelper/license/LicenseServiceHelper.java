// Stand-in for the host platform's licence service. This stand-in holds no licence: every module
// check answers "no licence", and the product version is 8.0, so the check always runs.
package kd.bos.servicehelper.license;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    public static String getProductVersion() {
        return "8.0";
    }

    public static LicenseCheckResult checkLicenseModules(String appId) {
        return new LicenseCheckResult(false, ResManager.loadKDString("没有应用%s的许可。", "LicenseServiceHelper_0", "bos-license", appId));
    }

    public static FormShowParameter buildNoticeFormShowParameter(String msg, List<String> details) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_licensenotice");
        p.setCustomParam("msg", msg);
        p.setCustomParam("details", details);
        return p;
    }
}
