/*
 * Tests the chart tab of the repricing gap analysis bill on the hand-checked case from GapScript.
 * The checks cover bar and line series per section, the total labels, rescaling by amount unit,
 * clicks that open detail lists, the empty-state panels, and the list's org filter. Each test
 * starts from the same state: seeded base data, a filled bill and one calculation.
 */
package kd.tmc.mrm.formplugin.rateopen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.ScriptTestBase;
import kd.bos.form.control.Label;
import kd.bos.mvc.list.ListView;

class GapAnalysisChartTest extends ScriptTestBase {
    @BeforeEach
    void calculate() {
        // Order matters: the bill refers to the seeded records, and the calculation needs every
        // input the bill sets.
        run(GapScript.SEED);
        run(GapScript.BILL);
        run("op bar_repricegap");
    }

    /**
     * The cast fails if the keyed control is not a Label.
     */
    private String label(String key) {
        return ((Label) host.view().getControl(key)).getText();
    }

    @Test
    void chartTabShowsBarsLinesAndTotals() {
        String out = run("tab tabAp tabPageChart", "show");
        // Gap is inflow minus outflow per section: 1000-0, 710-500=210, 0-300=-300.
        assertTrue(out.contains("control histogramchart: categories=[【0，30d）, 【30d，90d）, 【90d，+∞）] | 流入=[1000, 710, 0] | 流出=[0, 500, 300] | 缺口=[1000, 210, -300]"), out);
        // The cumulative gap is a running sum: 1000, 1000+210=1210, 1210-300=910.
        assertTrue(out.contains("control pointlinechart: categories=[【0，30d）, 【30d，90d）, 【90d，+∞）] | 缺口=[1000, 210, -300] | 累计缺口=[1000, 1210, 910]"), out);
        // Expected totals are formatted with the default-locale NumberFormat, so grouping
        // separators match whatever locale runs the test.
        NumberFormat f = NumberFormat.getInstance();
        assertEquals(f.format(new BigDecimal("1710")), label("sumIn"));
        assertEquals(f.format(new BigDecimal("800")) + ".00", label("sumOut"));
        assertEquals(f.format(new BigDecimal("910")) + ".00", label("sum"));
        // The amount unit rescales the chart without recalculating.
        out = run("set amtunit 1000", "show");
        // Each value is divided by 1000: 1000→1, 1210→1.21, 910→0.91.
        assertTrue(out.contains("累计缺口=[1, 1.21, 0.91]"), out);
    }

    @Test
    void clicksOpenTheDetailsOfASectionOrOfAll() {
        run("tab tabAp tabPageChart", "chart histogramChart 缺口 【30d，90d）", "child");
        ListView list = (ListView) host.view();
        // Section 1 holds two details: the converted USD deposit and the repriced floating loan.
        assertEquals(2, list.getRows().size());
        assertTrue(list.getRows().stream().allMatch(r -> "30d,90d,[)".equals(r.getString("section"))));
        run("close", "click sum", "child");
        // The total label opens all four details: three draft flows plus the forecast flow.
        assertEquals(4, ((ListView) host.view()).getRows().size());
        run("close", "op viewreportdetail", "child");
        assertEquals(4, ((ListView) host.view()).getRows().size());
    }

    @Test
    void withNoDataTheEmptyPanelsShow() {
        // The only USD flow belongs to 存款, so filtering on USD and 借款 together leaves nothing to
        // show.
        run("tab tabAp tabPageChart", "set currency [2]", "set subjects [24]");
        Map<String, Boolean> visible = host.view().getVisibleStates();
        assertEquals(Boolean.TRUE, visible.get("emptychartpanel"));
        assertEquals(Boolean.FALSE, visible.get("chartpanel"));
        assertEquals(Boolean.TRUE, visible.get("noreportdatapanel"));
        assertEquals(Boolean.FALSE, visible.get("gapanalysisentity"));
    }

    @Test
    void theListShowsBillsOfPermittedOrgsOnly() {
        // Org 53 is seeded with enable "0", so its bill stays out of the list.
        run("data mrm_gap_analysis {\"id\": 99, \"billno\": \"GAP-OLD\", \"org\": 53}", "list mrm_gap_analysis");
        ListView list = (ListView) host.view();
        assertEquals(1, list.getRows().size());
        assertEquals("GAP-1", list.getRows().get(0).getString("billno"));
    }
}
