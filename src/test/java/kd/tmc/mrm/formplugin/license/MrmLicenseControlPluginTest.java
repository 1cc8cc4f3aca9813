/*
 * Opening the home page without the module licence is refused. No view remains, and the refusal
 * output carries the licence-notice form and its message.
 */
package kd.tmc.mrm.formplugin.license;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.ScriptTestBase;

class MrmLicenseControlPluginTest extends ScriptTestBase {
    @Test
    void homePageIsRefusedWithoutTheModuleLicence() {
        // No licence data is seeded, so the open attempt is refused.
        String out = run("open mrm_homepage", "show");
        assertNull(host.view());
        assertTrue(out.contains("refused: "), out);
        assertTrue(out.contains("\"formId\":\"bos_licensenotice\""), out);
        assertTrue(out.contains("无金融交易管理模块许可。"), out);
    }
}
