/*
 * Saves the FX sensitivity bill and checks the report grid it fills. For each currency and
 * direction the grid holds the exposure and its base-currency balance, and for each scenario the
 * simulated balance and P&L. Each currency also gets a sum row. The cases cover ranking by
 * absolute net exposure, the currency filter and amount unit, and section-based scenarios. They
 * also cover the change tip shown on reopening after inputs move, and building on an existing gap
 * with the bill's own quote. A final case shows a currency pair without a quote aborting the save
 * so that nothing is stored.
 */
package kd.tmc.mrm.formplugin.sensitivityanalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.mrm.formplugin.exrateopen.ExRateGapScript;

class ExRateSensitivityAnalysisEditTest extends ExRateSensTestBase {
    /**
     * A confirmed EUR loan draft of org 52 whose 600 outflow brings EUR out to -1100 in the rank
     * case.
     */
    private static final String EUR_LOAN = "data mrm_exrate_draft_data {\"id\": 407, \"billno\": \"XD-7\", \"billstatus\": \"C\", \"exratedraft\": 41, "
        + "\"billtype\": \"cfm_loanbill_b_l\", \"org\": 52, \"currency\": 3, \"capcashflowentry\": [{\"capdate\": \"2026-06-30\", \"capamount\": 600}]}";

    @Test
    void saveComputesExposureBalancesAndProfitPerCurrencyAndDirection() {
        String out = save(504);
        assertTrue(out.contains("success: 保存成功。"), out);
        // USD in 1100 + 210 = 1310 x 7.1 = 9301; at +5% (7.455) 9766.05, P&L 465.05; at -10% (6.39) 8370.9, P&L -930.1
        assertEquals("USD in 1310 9301 9766.05/465.05 8370.9/-930.1", reportRow(0, 2));
        assertAmount("7.1", value("currentexrate", 0));
        // USD out: -300 × 7.1 = -2130. At +5% this is -2236.5 (P&L -106.5), and at -10% it is
        // -1917 (P&L 213).
        assertEquals("USD out -300 -2130 -2236.5/-106.5 -1917/213", reportRow(1, 2));
        // The sum row nets the directions: 1310 - 300 = 1010, 9301 - 2130 = 7171, and P&L 465.05 -
        // 106.5 = 358.55.
        assertEquals("USD sum 1010 7171 7529.55/358.55 6453.9/-717.1", reportRow(2, 2));
        // EUR at 1 / 0.125 = 8: -500 x 8 = -4000, at 8.4 -4200
        assertEquals("EUR out -500 -4000 -4200/-200 -3600/400", reportRow(3, 2));
        assertEquals("EUR sum -500 -4000 -4200/-200 -3600/400", reportRow(4, 2));
        assertTrue(out.contains("control report: columns={group1={header=情景1}, group2={header=情景2}}"), out);
        // Rank 2 uses only two scenario groups, so the third to fifth balance and P&L columns are
        // hidden.
        assertTrue(out.contains("pl3, pl4, pl5, balance3, balance4, balance5"), out);
        assertEquals("CNY", text(value("basecurrency")));
        assertNotNull(value("forexquotetime"));
        // gaptime stays empty because this bill does not use an existing gap. The existing-gap
        // case below fills it.
        assertNull(value("gaptime"));
        // the quote's detail opens the quote form, its id written in another case
        assertTrue(run("detail forexquote", "child", "show").contains("== 外汇报价 (md_forexQuote) [VIEW, MainNewTabPage] id=81"));
        run("close");
        // the list is not narrowed to the login org (51)
        run("set org 52", "op save");
        assertTrue(run("list mrm_exrate_sensitivity", "show").contains("1 rows"));
    }

    @Test
    void rankKeepsTheCurrenciesOfLargestAbsoluteNetExposure() {
        save(501);
        // Rank 1 keeps one currency, USD, since its absolute net 7171 beats EUR's 4000, leaving
        // its in, out and sum rows.
        assertEquals(3, host.view().getModel().getEntryRowCount("report"));
        // The page cache holds the ids of the kept currencies, here only 2.
        assertEquals("2", host.view().getPageCache().get("rankCurrencySet"));
        assertTrue(run("f7 rptcurrencyfilter").contains("f7 bd_currency: [USD]"));
        // EUR -1100 x 8 = -8800 outranks USD 7171
        run(EUR_LOAN);
        save(501);
        assertEquals("EUR out -1100 -8800 -9240/-440 -7920/880", reportRow(0, 2));
        assertEquals(2, host.view().getModel().getEntryRowCount("report"));
        // Rank 2 keeps both currencies with EUR first. EUR has only out and sum rows, so USD in
        // lands on row 2.
        save(504);
        assertEquals("EUR sum -1100 -8800 -9240/-440 -7920/880", reportRow(1, 2));
        assertEquals("USD in 1310 9301 9766.05/465.05 8370.9/-930.1", reportRow(2, 2));
    }

    @Test
    void currencyFilterAndAmountUnitRebuildTheReport() {
        save(504);
        run("set rptcurrencyfilter [3]");
        // Filtering to EUR leaves only its out and sum rows.
        assertEquals(2, host.view().getModel().getEntryRowCount("report"));
        assertEquals("EUR out -500 -4000 -4200/-200 -3600/400", reportRow(0, 2));
        run("set rptcurrencyfilter", "set amtunit 1000");
        // Clearing the filter restores all five rows. Amount unit 1000 then divides the base
        // amounts, so -4000 becomes -4 and P&L -200 becomes -0.2. The exposure -500 is in the
        // original currency and stays as it is.
        assertEquals("EUR out -500 -4 -4.2/-0.2 -3.6/0.4", reportRow(3, 2));
    }

    @Test
    void sectionScenariosSimulateTheirCurrencyByTheSectionsStart() {
        // +2% (7.242) for section 0 (from 01-01), +4% (7.384) for section 1 (from 01-31):
        // in 1100 x 7.242 + 210 x 7.384 = 7966.2 + 1550.64 = 9516.84; out -300 x 7.242 = -2172.6
        save(502);
        // Scenario 502 names only USD, so EUR is left out and three rows remain.
        assertEquals(3, host.view().getModel().getEntryRowCount("report"));
        assertEquals("USD in 1310 9301 9516.84/215.84", reportRow(0, 1));
        assertEquals("USD out -300 -2130 -2172.6/-42.6", reportRow(1, 1));
        assertTrue(run("f7 rptcurrencyfilter").contains("f7 bd_currency: [USD]"));
        // the rate 7.3 for 20 days: section 0 only; in 1100 x 7.3 + 210 x 7.1 = 9521
        run("set scenariosimulation 503", "op save");
        assertEquals("USD in 1310 9301 9521/220", reportRow(0, 1));
        // The out -300 also lies in section 0: -300 × 7.3 = -2190, so the sum is 9521 - 2190 =
        // 7331 and the P&L is 220 - 60 = 160.
        assertEquals("USD sum 1010 7171 7331/160", reportRow(2, 1));
    }

    @Test
    void reopeningNamesTheInputsChangedSinceTheSave() {
        save(501);
        Object id = value("id");
        assertNoTip(run("open mrm_exrate_sensitivity " + id, "show"));
        // The analysis object is the last seed script; rewriting one of its dates stores it again
        // as changed.
        String analysisObj = ExRateGapScript.SEED[ExRateGapScript.SEED.length - 1];
        run(analysisObj.replace("2026-03-01", "2026-04-01"));
        // The script at index 13 gains a modifytime in place of its name, so the tip names both
        // changed inputs.
        run(ExRateGapScript.SEED[13].replace("\"name\": \"日终报价\"", "\"modifytime\": \"2026-04-01\""));
        assertTrue(run("open mrm_exrate_sensitivity " + id, "show").contains("tip: “当前分析对象”、“外汇报价”已发生变动，请重新计算获取最新结果。"));
        // Saving recalculates and records the current inputs, so the next open shows no tip.
        run("op save");
        assertNoTip(run("open mrm_exrate_sensitivity " + id, "show"));
    }

    private static void assertNoTip(String out) {
        assertFalse(out.contains("已发生变动"), out);
    }

    @Test
    void anExistingGapGivesTheExposureAtTheBillsQuote() {
        run(ExRateGapScript.BILL);
        // Calculates a gap from the gap tests' bill and keeps its id for the sensitivity bill.
        run("op bar_repricegap");
        Object gapId = value("id");
        run("data md_forexquote {\"id\": 82, \"number\": \"FQ02\", \"entryentity\": [{\"fxquote\": \"USD/CNY\", \"buyprice\": 7}, {\"fxquote\": \"EUR/CNY\", \"buyprice\": 8}]}");
        run(BILL);
        run("set scenariosimulation 504", "set useexsitgap true");
        // With useexsitgap on and no gap chosen, the save asks for the gap.
        assertTrue(run("op save").contains("error: 请先录入“汇率缺口分析”。"));
        // Choosing the gap fills the subject system from it, even though it was cleared just
        // before.
        run("set subjectsystem", "set exrategap " + gapId);
        assertEquals("FX01", text(value("subjectsystem")));
        // the gap's quote is replaced by the bill's: USD in 1310 x 7 = 9170, at 7.35 9628.5
        run("set forexquote 82", "op save");
        // At -10% the rate 6.3 gives 1310 × 6.3 = 8253, a P&L of -917.
        assertEquals("USD in 1310 9170 9628.5/458.5 8253/-917", reportRow(0, 2));
        assertNotNull(value("gaptime"));
        Object id = value("id");
        DynamicObject gap = Store.find("mrm_exrate_gap_analysis", gapId);
        // Setting the stored gap's modifytime to the epoch makes it differ from the gaptime
        // recorded at save, so reopening tips that the gap changed.
        gap.set("modifytime", new Date(0L));
        Store.put(gap);
        assertTrue(run("open mrm_exrate_sensitivity " + id, "show").contains("tip: “汇率缺口分析”已发生变动"));
    }

    @Test
    void aPairWithoutQuoteStopsTheSave() {
        // Adds a currency-4 deposit, so the save needs a GBP/CNY quote, which the bill's quote
        // lacks.
        run("data mrm_exrate_draft_data {\"id\": 408, \"billno\": \"XD-8\", \"billstatus\": \"C\", \"exratedraft\": 41, \"billtype\": \"cim_deposit\", "
            + "\"org\": 51, \"currency\": 4, \"capcashflowentry\": [{\"capdate\": \"2026-01-20\", \"capamount\": 50}]}");
        String out = save(504);
        assertTrue(out.contains("error: 货币对“GBP/CNY”在外汇报价“FQ01”中未设置报价方式，请先设置。"), out);
        // The failed save stores neither the bill nor its details.
        assertTrue(Store.ids("mrm_exrate_sens_detail").isEmpty());
        assertTrue(Store.ids("mrm_exrate_sensitivity").isEmpty());
    }
}
