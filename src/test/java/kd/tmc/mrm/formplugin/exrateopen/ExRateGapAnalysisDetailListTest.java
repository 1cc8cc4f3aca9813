/*
 * Tests the detail list opened from a computed exchange-rate gap analysis. Before each test the
 * hand-checked case is seeded, a bill is filled and the gap computation stores its details. Each
 * test then opens the detail list as the child view and reads its rows through rows(). Bar clicks
 * on the bill's charts narrow the list. Link commands open the draft flows behind one detail cell,
 * bounded by that detail's section and forex direction.
 */
package kd.tmc.mrm.formplugin.exrateopen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.ScriptHost;
import host.ScriptTestBase;
import host.Store;
import kd.bos.mvc.list.ListView;

class ExRateGapAnalysisDetailListTest extends ScriptTestBase {
    /**
     * The order is required: SEED stores the base data and draft rows that BILL refers to by id,
     * and bar_repricegap needs the filled bill to compute and store the details.
     */
    @BeforeEach
    void calculate() {
        run(ExRateGapScript.SEED);
        run(ExRateGapScript.BILL);
        run("op bar_repricegap");
    }

    /** The rows of the list on screen, each as the values of the given columns. */
    private List<String> rows(String... columns) {
        // The current view must be a ListView at call time, so callers switch to the child list
        // first; rows come back in display order.
        return ((ListView) host.view()).getRows().stream().map(r -> {
            StringBuilder sb = new StringBuilder();
            for (String c : columns) {
                // A space is added only once the builder holds text, so an empty value in the
                // middle shows as a double space, as in "XD-8  60" below.
                sb.append(sb.length() == 0 ? "" : " ").append(ScriptHost.text(r.get(c)));
            }
            return sb.toString();
        }).collect(Collectors.toList());
    }

    @Test
    void detailListShowsTheSectionsByNameAndTheBarsFilterIt() {
        // The column section choices pair each stored section key, meaning left bound, right bound
        // and bracket, with its display name.
        String out = run("op viewreportdetail", "child", "show");
        assertTrue(out.contains("column section choices: [0d,30d,[)=【0，30d）, 30d,90d,[)=【30d，90d）, 90d,,[)=【90d，+∞）]"), out);
        // Only USD details show, since the bill's currency is USD: capital 1000 and interest 10 at
        // 7.1, the buys 100 and 200, and the sell -300.
        assertEquals("[【0，30d） 7100, 【30d，90d） 71, 【0，30d） 710, 【30d，90d） 1420, 【0，30d） -2130]", rows("section", "gapamount").toString());
        // Closing returns to the bill; clicking the inflow bar of section 1 reopens the list with
        // only those rows: the interest 10 → 71 and the buy 200 → 1420.
        run("close", "chart histogramChart 流入 【30d，90d）", "child");
        assertEquals("[22 10 71, 23 0 1420]", rows("subject", "lncashflow", "gapamount").toString());
        // The second chart's bars are per currency; the outflow EUR bar leaves only the loan, -500
        // at 8.
        run("close", "chart histogramChart2 流出 EUR", "child");
        assertEquals("[25 -500 -4000]", rows("subject", "capcashflow", "gapamount").toString());
    }

    @Test
    void linksOpenTheDraftFlowsOfTheForexDirection() {
        run("op viewreportdetail", "child");
        // The sell (negative exposure) leaves out the buy of 01-15 in the same section, and back.
        run("link list capcashflow 4", "child");
        assertEquals("[XD-4 sell 2026-01-10]", rows("billno", "fxcurrencydirect", "capcashflowentry.capdate").toString());
        run("close", "link list capcashflow 2", "child");
        assertEquals("[XD-3 buy 2026-01-15]", rows("billno", "fxcurrencydirect", "capcashflowentry.capdate").toString());
        // The interest column opens the inflow draft form rather than the capital one, with only
        // the interest entry of 02-15.
        run("close", "link list lncashflow 1", "child");
        assertEquals("mrm_exrate_draft_data_in", ((ListView) host.view()).getBillFormId());
        assertEquals("[XD-1 2026-02-15 10]", rows("billno", "incashflowtentry.indate", "incashflowtentry.inamount").toString());
        // A detail replaced since the list was loaded.
        run("close");
        // The first row's stored detail is deleted behind the loaded list, so the link that
        // follows can no longer find it.
        Store.delete("mrm_exrate_gap_detail", ((ListView) host.view()).getRows().get(0).get("id"));
        String out = run("link list capcashflow 0");
        assertTrue(out.contains("error: 列表数据已发生变化，请先刷新列表，再进行操作。"), out);
    }

    @Test
    void linksKeepToTheBoundsOfTheSection() {
        // A flow on day 30 opens section 1 (left-closed); an undated one goes to the open last section.
        run("data mrm_exrate_draft_data {\"id\": 408, \"billno\": \"XD-8\", \"billstatus\": \"C\", \"exratedraft\": 41, \"billtype\": \"cim_deposit\", "
                + "\"org\": 51, \"currency\": 2, \"capcashflowentry\": [{\"capdate\": \"2026-01-31\", \"capamount\": 40}, {\"capamount\": 60}]}");
        run("op bar_repricegap", "op viewreportdetail", "child");
        // The first three rows are the A01 capital details with section names swapped for indexes:
        // 1000 in section 0, 40 on day 30 in section 1, and the undated 60 in section 2.
        assertEquals("[22 0 1000, 22 1 40, 22 2 60]", rows("subject", "section", "capcashflow").subList(0, 3).toString()
                .replace("【0，30d）", "0").replace("【30d，90d）", "1").replace("【90d，+∞）", "2"));
        // Section 0 leaves out 01-31 and the draft row the analysis object's condition drops (XD-6).
        run("link list capcashflow 0", "child");
        // XD-6 matches on bill type and date but has billstatus A, which the analysis object's
        // condition drops.
        assertEquals("[XD-1 2026-01-20]", rows("billno", "capcashflowentry.capdate").toString());
        run("close", "link list capcashflow 1", "child");
        assertEquals("[XD-8 2026-01-31]", rows("billno", "capcashflowentry.capdate").toString());
        run("close", "link list capcashflow 2", "child");
        // The undated entry opens from the last, open-ended section, and its date column is empty.
        assertEquals("[XD-8  60]", rows("billno", "capcashflowentry.capdate", "capcashflowentry.capamount").toString());
    }
}
