/*
 * Calculates interest rate sensitivity bills on the seeded repricing gap and checks the details
 * stored for each gap row and scenario. It also checks the inflow, outflow and net grid with its
 * description text. Other cases cover the errors and tips for scenario choice, missing input, a
 * missing quote and changed inputs. The helpers read the full grid (before, after, change) used by
 * curve scenarios, the change-only grid used by rate scenarios, and the stored details found by
 * the bill's id.
 */
package kd.tmc.mrm.formplugin.sensitivityanalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.ScriptHost;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

class SensitivityAnalysisEditTest extends SensTestBase {

    /** Rows of the full grid for scenario column i: "type before after change desc". */
    private List<String> grid(int i) {
        List<String> rows = new ArrayList<>();
        // The three rows are inflow, outflow and net, and the scenario index i picks the column
        // set.
        for (int r = 0; r < 3; r++) {
            rows.add(value("subjecttype", r) + " " + ScriptHost.text(value("beforeamount" + i, r)) + " " + ScriptHost.text(value("afteramount" + i, r))
                    + " " + ScriptHost.text(value("changeamount" + i, r)) + " " + value("changedesc" + i, r));
        }
        return rows;
    }

    /** Rows of the change-only grid for scenario column i: "type amount desc". */
    private List<String> changeGrid(int i) {
        List<String> rows = new ArrayList<>();
        for (int r = 0; r < 3; r++) {
            rows.add(value("subjecttype2", r) + " " + ScriptHost.text(value("amount" + i, r)) + " " + value("desc" + i, r));
        }
        return rows;
    }

    private List<DynamicObject> details() {
        // Details are found by the open bill's id, so the bill must be calculated and still open.
        return Store.load("mrm_sens_analysis_detail", new QFilter[]{new QFilter("sensitivityanalysis", "=", value("id"))}, null, -1);
    }

    /** The detail row of the scenario and the draft row: "gap before after change". */
    private String detail(long scenarioId, long draftDataId) {
        for (DynamicObject d : details()) {
            // Each detail holds its gap row as its first entry, and matching is by scenario id and
            // that row's draft data id.
            DynamicObject row = d.getDynamicObjectCollection("entryentity").get(0);
            DynamicObject data = row.getDynamicObject("draftdata");
            if (d.getLong("scenariosimulationf7_id") == scenarioId && data != null && data.getLong("id") == draftDataId) {
                return ScriptHost.text(row.get("gapamount")) + " " + ScriptHost.text(row.get("beforeamount")) + " "
                        + ScriptHost.text(row.get("afteramount")) + " " + ScriptHost.text(row.get("changeamt"));
            }
        }
        // Returns null when no detail matches, which makes the comparing assertion fail.
        return null;
    }

    @Test
    void calcFillsTheReportWithTheInterestBeforeAndAfterAParallelShift() {
        String out = calc("[601,602]");
        assertTrue(out.contains("success: 保存成功。"), out);
        // +100bp on the flat 2% curve. 存款 1000, 71 days: 1000×2%×71/365 = 3.890 → 3.89, at 3%: 5.836 → 5.84.
        assertEquals("1000 3.89 5.84 1.95", detail(601, 401));
        // 借款 -500, 45 days: -500×2%×45/365 = -1.233 → -1.23, at 3%: -1.849 → -1.85.
        assertEquals("-500 -1.23 -1.85 -0.62", detail(601, 403));
        // the LPR row of scenario 602 lowers the loan alone: at 1.5% -0.925 → -0.92.
        assertEquals("-500 -1.23 -0.92 0.31", detail(602, 403));
        // Scenario 602 shifts the curve by 0bp and only LPR-linked rows by -50bp, so the deposit
        // keeps 3.89.
        assertEquals("1000 3.89 3.89 0", detail(602, 401));
        // one detail per gap detail and scenario (the 90D+ section included)
        assertEquals(8, details().size());
        // inflow adds 710×2%×45/365 = 1.75 → 2.63; outflow the forecast -300×2%×22/365 = -0.36 → -0.54
        assertEquals("[流入 5.64 8.47 2.83 利息收入增加¥2.83, 流出 -1.59 -2.39 -0.8 利息支出增加¥0.8, 净值 4.05 6.08 2.03 净利息收入增加¥2.03]", grid(1).toString());
        // Under 602 only the loan moves, so the inflow stays 0 with no description and the net
        // equals the outflow.
        assertEquals("[流入 0 0 0 null, 流出 -1.23 -0.92 0.31 利息支出减少¥0.31, 净值 -1.23 -0.92 0.31 净利息支出减少¥0.31]", grid(2).toString());
        String shown = out;
        assertTrue(shown.contains("columns={scenariosi1={header=SC01}, scenariosi2={header=SC02}}"), shown);
        // With two curve scenarios the change-only grid, the buttons, the chart and the unused
        // scenario columns are hidden.
        assertTrue(shown.contains("hidden: entryentity2, btnpanel, chartpanel, scenariosi3, scenariosi4, scenariosi5"), shown);
        assertEquals("2026-01-01", ScriptHost.text(value("draftdate")));
    }

    @Test
    void descriptionsFollowTheSignsOfInflowOutflowAndNet() {
        String shown = calc("[603,604,605,606]");
        // Scenario 603 applies +100bp to every rate, giving the same changes as curve scenario
        // 601.
        assertEquals("[流入 2.83 利息收入增加¥2.83, 流出 -0.8 利息支出增加¥0.8, 净值 2.03 净利息收入增加¥2.03]", changeGrid(1).toString());
        // -50bp: 1000 → -0.97, 710 → -0.44; -500 → +0.31, -300 → +0.09
        assertEquals("[流入 -1.41 利息收入减少¥1.41, 流出 0.4 利息支出减少¥0.4, 净值 -1.01 净利息收入减少¥1.01]", changeGrid(2).toString());
        // Scenario 605 moves only LPR: the loan's -500 changes by -0.62 and the inflow stays
        // untouched.
        assertEquals("[流入 0 null, 流出 -0.62 利息支出增加¥0.62, 净值 -0.62 净利息支出增加¥0.62]", changeGrid(3).toString());
        assertEquals("[流入 0 null, 流出 0.31 利息支出减少¥0.31, 净值 0.31 净利息支出减少¥0.31]", changeGrid(4).toString());
        // Rate scenarios hide the full grid.
        assertTrue(shown.contains("hidden: entryentity1"), shown);
    }

    @Test
    void sectionsOfARateCardShiftByTheRepricingMonth() {
        // Summing the sections: inflow 1.95 - 0.44 = 1.51, outflow 0.31 + 0.09 = 0.4, net 1.91.
        calc("[607]");
        // 01-20 lies in the first month (+100bp): 1.95; 02-15 and 03-10 after it (-50bp): -0.44, +0.31, +0.09
        assertEquals("[流入 1.51 利息收入增加¥1.51, 流出 0.4 利息支出减少¥0.4, 净值 1.91 净利息收入增加¥1.91]", changeGrid(1).toString());
    }

    @Test
    void scenariosMustShareATypeAndNumberAtMostFive() {
        run("open mrm_sensitivity", "set billno SA-1", "set gapanalysis " + gapId);
        // 601 is a curve scenario (type 2) and 603 a rate scenario (type 1), so the pair is
        // refused.
        assertTrue(run("set scenariosimulation [601,603]").contains("error: 多选情景时请选择同一类型的情景。"));
        // the mixed selection stays in the bill; calc refuses it again
        assertTrue(run("op calc", "show").contains("tip: 多选情景时请选择同一类型的情景。"));
        // The refused calc stores no details.
        assertEquals(0, details().size());
        run("data mrm_scenario_simulation {\"id\": 608, \"number\": \"SC08\", \"name\": \"S8\", \"org\": 51, \"scenariotype\": \"1\"}");
        // Six rate scenarios exceed the limit of five.
        assertTrue(run("set scenariosimulation [603,604,605,606,607,608]").contains("error: 最多选择5个。"));
        run("set scenariosimulation [603,604]");
        // A valid choice copies the shared type, 1, into scenariotype.
        assertEquals("1", value("scenariotype"));
    }

    @Test
    void aBillSavedUncalculatedReopensAndCalcWithoutGapAnalysisAsksForInput() {
        run("open mrm_sensitivity", "set billno SA-1", "set gapanalysis " + gapId, "set scenariosimulation [601]", "op save");
        // Reopening a bill that was saved but never calculated must not throw.
        assertFalse(run("open mrm_sensitivity " + value("id")).contains("exception"));
        // clearing the gap analysis clears the fields it filled; the must-input check names the first
        assertTrue(run("set gapanalysis", "op calc").contains("error: 请先录入“报告币种”。"));
    }

    @Test
    void aPairWithoutQuoteStopsTheCalculation() {
        run("open mrm_sensitivity", "set billno SA-1", "set gapanalysis " + gapId, "set scenariosimulation [601]", "set forexquote 82");
        String out = run("op calc");
        // The gap's USD deposit needs USD/CNY, which FQ02 lacks, so calc stops before storing
        // anything.
        assertTrue(out.contains("error: 货币对“USD/CNY”在外汇报价“FQ02”中未设置报价方式，请先设置。"), out);
        assertEquals(0, details().size());
    }

    @Test
    void changedGapInputsRefuseTheCalculationByName() {
        // Analysis object 301 is stored again with a modifytime later than the gap's calculation,
        // so calc is refused and names that object.
        run("data mrm_analysisobj {\"id\": 301, \"number\": \"CUR\", \"org\": 51, \"objtype\": \"current\", \"draft\": 41, \"modifytime\": \"2030-01-01\"}");
        String out = calc("[601]");
        assertTrue(out.contains("error: 重定价缺口分析“存量业务分析对象”已发生变动，请先计算关联的重定价缺口再进行敏感性分析计算。"), out);
        assertEquals(0, details().size());
    }

    @Test
    void filtersRequeryTheStoredDetailsAndReopeningNamesChangedInputs() {
        calc("[601]");
        Object id = value("id");
        // Currency 2 keeps only the USD deposit 710: 1.75 before and 2.63 after.
        run("set currency [2]");
        assertEquals("[流入 1.75 2.63 0.88 利息收入增加¥0.88, 流出 0 0 0 null, 净值 1.75 2.63 0.88 净利息收入增加¥0.88]", grid(1).toString());
        // Reference rate 91 keeps only the LPR loan.
        run("set currency", "set referencerate [91]");
        assertEquals("[流入 0 0 0 null, 流出 -1.23 -1.85 -0.62 利息支出增加¥0.62, 净值 -1.23 -1.85 -0.62 净利息支出增加¥0.62]", grid(1).toString());
        run("set referencerate", "set orgview 61", "set orgs [52]");
        assertEquals("流入 1.75 2.63 0.88 利息收入增加¥0.88", grid(1).get(0));
        // Amount unit 1000 divides and rounds to two places: inflow 5.64 becomes 0.01, while
        // change 2.83 becomes 0 and so gets no description.
        run("set orgs", "set amtunit 1000");
        assertEquals("[流入 0.01 0.01 0 null, 流出 0 0 0 null, 净值 0 0.01 0 null]", grid(1).toString());
        // The filters query the stored details again without recalculating, so the single scenario
        // still has its four details.
        assertEquals(4, details().size());
        // Scenario 601 is stored again with a later modifytime after the save, so reopening tips
        // that the scenario changed.
        run("op save", "data mrm_scenario_simulation {\"id\": 601, \"number\": \"SC01\", \"name\": \"S1\", \"scenariotype\": \"2\", \"modifytime\": \"2030-01-01\"}");
        String out = run("open mrm_sensitivity " + id, "show");
        assertTrue(out.contains("tip: “情景模拟”已发生变动，请重新计算获取最新结果。"), out);
    }
}
