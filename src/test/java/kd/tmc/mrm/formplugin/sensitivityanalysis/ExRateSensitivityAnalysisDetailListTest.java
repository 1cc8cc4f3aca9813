/*
 * Checks the detail list opened from a saved FX sensitivity bill. It keeps the sum row of each
 * reported currency, takes the P&L column captions from the scenarios and hides the unused
 * columns. A P&L link opens that scenario's report for the source bill's org and currency. A
 * currency chosen in the bill's report filter replaces the ranking.
 */
package kd.tmc.mrm.formplugin.sensitivityanalysis;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ExRateSensitivityAnalysisDetailListTest extends ExRateSensTestBase {

    @Test
    void detailListShowsTheSumRowsWithScenarioCaptions() {
        save(501);
        Object id = value("id");
        String out = run("op viewReportDetail", "child", "show");
        // the sum row of the ranked currency only
        assertTrue(out.contains("1 rows"), out);
        assertTrue(out.contains("cashflowcurrency.number=USD exrate=7.1 gapamount=1010 reportgapamount=7171 pl1=358.55 pl2=-717.1"), out);
        assertTrue(out.contains("pl1(情景1（损益）), pl2(情景2（损益）), pl3(损益3)"), out);
        assertTrue(out.contains("hidden: pl3, pl4, pl5"), out);
        out = run("link list pl2 0", "show");
        // The clicked pl2 column becomes scenario=2 in the parameters, and the row supplies org 51
        // and currency 2.
        assertTrue(out.contains("shown: mrm_exrate_sens_rpt [ADDNEW, MainNewTabPage] {srcbillid=" + id + ", org=51, currency=2, scenario=2}"), out);
        // the report of the clicked scenario: the stored rows of the org and currency, the sum row as in the list
        out = run("child", "show");
        assertTrue(out.contains("== report 情景2汇率业务分析明细 (mrm_exrate_sens_rpt) 4 rows"), out);
        // The report's fourth row repeats the list's sum row, now with the scenario-2 balance
        // 6453.9.
        assertTrue(out.contains("[3] inorout=sum section= gapamount=1010 reportgapamount=7171 balance=6453.9 pl=-717.1"), out);
    }

    @Test
    void theUsersCurrencyFilterReplacesTheRanking() {
        save(504);
        String out = run("set rptcurrencyfilter [3]", "op viewReportDetail", "child", "show");
        assertTrue(out.contains("1 rows"), out);
        // Scenario 504 ranks two currencies, yet the filter leaves only EUR: -500 × 8 = -4000,
        // with a +5% P&L of -200 and a -10% P&L of 400.
        assertTrue(out.contains("cashflowcurrency.number=EUR exrate=8 gapamount=-500 reportgapamount=-4000 pl1=-200 pl2=400"), out);
    }
}
