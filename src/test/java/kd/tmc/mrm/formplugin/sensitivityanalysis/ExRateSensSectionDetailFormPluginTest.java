/*
 * Checks the section breakdown opened by linking a P&L cell of the saved FX sensitivity report.
 * For each direction that has rows, the child lists an actual, a simulated and a P&L row, followed
 * by the net rows. Its column headers come from the section configuration. Only sum rows link, and
 * a direction with no rows is dropped from the breakdown.
 */
package kd.tmc.mrm.formplugin.sensitivityanalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;

class ExRateSensSectionDetailFormPluginTest extends ExRateSensTestBase {

    @Test
    void profitLinkOfASumRowBreaksItDownBySection() {
        save(504);
        List<FormShowParameter> shown = host.view().getShownForms();
        run("link report pl2 1");
        // Report row 1 is the USD out row, a direction row, so linking it opens nothing. Row 2 is
        // the USD sum row.
        assertEquals(0, shown.size(), "only a sum row links");
        run("link report pl2 2");
        assertEquals("美元情景2区间明细", shown.get(0).getCaption());
        String out = run("child", "show");
        // at -10% (6.39): section 0 in 1100 x 6.39 = 7029, P&L -781; section 1 210 x 6.39 = 1341.9, P&L -149.1
        assertTrue(out.contains("[0] direct=in type=act currency=CNY amount1=7810 amount2=1491 amount3=0 total=9301"), out);
        assertTrue(out.contains("[1] direct= type=simulation currency=CNY amount1=7029 amount2=1341.9 amount3=0 total=8370.9"), out);
        assertTrue(out.contains("[2] direct= type=pl currency=CNY amount1=-781 amount2=-149.1 amount3=0 total=-930.1"), out);
        // out -300 x 6.39 = -1917, P&L 213; net P&L -781 + 213 = -568
        assertTrue(out.contains("[5] direct= type=pl currency=CNY amount1=213 amount2=0 amount3=0 total=213"), out);
        assertTrue(out.contains("[8] direct= type=pl currency=CNY amount1=-568 amount2=-149.1 amount3=0 total=-717.1"), out);
        assertTrue(out.contains("columns={amount1={header=【0，30d）}, amount2={header=【30d，90d）}, amount3={header=【90d，+∞）}}"), out);
    }

    @Test
    void aDirectionWithoutRowsIsLeftOut() {
        save(504);
        String out = run("link report pl1 4", "child", "show");
        // EUR has only an outflow, so the six rows are the three out rows and then the three net
        // rows, with [5] as the net P&L.
        assertTrue(out.contains("entryentity: 6 rows"), out);
        assertTrue(out.contains("[0] direct=out type=act currency=CNY amount1=0 amount2=0 amount3=-4000 total=-4000"), out);
        // pl1 is the +5% scenario: -500 × 8.4 = -4200 against -4000, a P&L of -200, all in section
        // 2.
        assertTrue(out.contains("[5] direct= type=pl currency=CNY amount1=0 amount2=0 amount3=-200 total=-200"), out);
    }
}
