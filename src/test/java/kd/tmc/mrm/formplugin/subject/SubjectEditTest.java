/*
 * Opens a new mrm_subject form and checks that its show parameter opens it modally.
 */
package kd.tmc.mrm.formplugin.subject;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import host.ScriptTestBase;
import kd.bos.form.ShowType;

class SubjectEditTest extends ScriptTestBase {
    @Test
    void subjectFormAlwaysOpensModal() {
        run("open mrm_subject");
        assertEquals(ShowType.Modal, host.view().getFormShowParameter().getOpenStyle().getShowType());
    }
}
