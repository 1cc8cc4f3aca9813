/*
 * Stops a form from opening when the current license lacks the module whose id is APP_TM_ID, and
 * shows a license notice form in its place. The check runs in preOpenForm, before the form
 * appears. It is skipped when the product version is empty or its major number is below 7.
 */
package kd.tmc.mrm.formplugin.license;

import java.util.Collections;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 模块license控制，如无该模块许可，不让用户打开页面
 */
public class MrmLicenseControlPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(MrmLicenseControlPlugin.class);
    private static final String APP_TM_ID = "0MRLNB/GDEG9";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String version = LicenseServiceHelper.getProductVersion();
        if (EmptyUtil.isEmpty(version)) {
            return;
        }
        // The major number is the text before the first dot. For example, "7.5.1" gives 7, which
        // goes on to the module check.
        String mainVersion = version.substring(0, version.indexOf("."));
        if (Integer.parseInt(mainVersion) < 7){
            logger.info("license version:{}", version);
            return;
        }
        LicenseCheckResult licenseCheckResult = LicenseServiceHelper.checkLicenseModules(APP_TM_ID);
        // A null check result counts as licensed, so the form opens.
        if(licenseCheckResult != null && !licenseCheckResult.getHasLicense()){ //如果没有该模块的许可，不允许用户打开页面
            e.setCancel(true);
            e.setCancelMessage(licenseCheckResult.getMsg());
            FormShowParameter parameter = LicenseServiceHelper.buildNoticeFormShowParameter(licenseCheckResult.getMsg(), Collections.singletonList(ResManager.loadKDString("无金融交易管理模块许可。", "MrmLicenseControlPlugin_0", "tmc-mrm-formplugin", new Object[0])));
            // The notice form's show parameter is passed as a string, so the cancelled open
            // displays it.
            e.setCancelFormShowParameter(parameter.toString());
        }
    }
}
