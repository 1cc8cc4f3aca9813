/*
 * Tests the gap analysis bill form end to end over the seeded case. The tests cover setup and its
 * pickers, the stored details and report the computation produces, refusals on missing inputs or
 * quotes, how forex bills map to subjects by direction, and how the report follows filters and
 * flags changed inputs on reopening. calculate() fills a new bill, applies any extra commands and
 * computes. report() reads the report grid and details() reads the stored details of the open
 * bill.
 */
package kd.tmc.mrm.formplugin.exrateopen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.ScriptHost;
import host.ScriptTestBase;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

class ExRateGapAnalysisEditTest extends ScriptTestBase {
    /**
     * Only base data is seeded here; each test opens and fills its own bill.
     */
    @BeforeEach
    void seed() {
        run(ExRateGapScript.SEED);
    }

    /** Each report row as "name a1 a2 a3 total". */
    private List<String> report() {
        return entryRows("gapanalysisentity", "subjectname", "amount1", "amount2", "amount3", "totalamt");
    }

    /** The stored details of the open bill as "subject section direct capital interest gap". */
    private List<String> details() {
        // Only details whose srcbill is the open bill's id are loaded, so rows stored for another
        // bill are not counted.
        return Store.load("mrm_exrate_gap_detail", new QFilter[]{new QFilter("srcbill", "=", value("id"))}, "id", -1).stream()
                .map(d -> d.getDynamicObject("subject").getString("number") + " " + d.getInt("sectionindex") + " " + d.getString("direct") + " "
                        + ScriptHost.text(d.get("capcashflow")) + " " + ScriptHost.text(d.get("lncashflow")) + " " + ScriptHost.text(d.get("gapamount")))
                .collect(Collectors.toList());
    }

    private String calculate(String... extra) {
        run(ExRateGapScript.BILL);
        // Extra commands run after the bill is filled but before computing, so they can clear or
        // replace an input, as "set sectioncfg" does.
        run(extra);
        return run("op bar_repricegap");
    }

    @Test
    void setUpTakesTheBaseCurrencyAnIdAndLimitsThePickers() {
        // Picking view 61 fills the org with its root HQ, whose base currency CNY becomes the
        // report currency; analysis object 301 brings its draft ED-001.
        String out = run("open mrm_exrate_gap_analysis", "set orgview 61", "f7 orgview", "f7 currency", "f7 currentanalysisobj",
                "set currentanalysisobj 301", "set forexquote 81", "detail forexquote", "show");
        assertTrue(out.contains("org=HQ") && out.contains("reportcurrency=CNY") && out.contains("draft=ED-001"), out);
        // The org picker admits only orgs of view 61 among views of tree type 08.
        assertTrue(out.contains("f7 filter: treetype != 08 or (treetype = 08 and (id in [61]))"), out);
        // The currency picker lists the foreign currencies, without the base currency CNY.
        assertTrue(out.contains("f7 bd_currency: [USD, EUR, GBP]"), out);
        assertTrue(out.contains("f7 filter: org in [51, 52, 53]"), out);
        assertTrue(out.contains("shown: md_forexquote id=81 [VIEW, MainNewTabPage]"), out);
        Object id = value("id");
        assertNotEquals(0L, id);
        // A copy gets an id of its own and the base currency of its org, here none.
        run("set billno EXG-1", "set org 53", "op copy");
        assertNotEquals(id, value("id"));
        assertNull(value("reportcurrency"));
        out = run("op bar_repricegap");
        // Computing is refused when the report currency is empty.
        assertTrue(out.contains("error: 本位币为空，“无本位币单位”无法找到对应的本位币。"), out);
    }

    @Test
    void computationStoresTheHandCheckedDetailsAndShowsTheReport() {
        calculate();
        // USD at 7.1: 1000 → 7100, interest 10 → 71, buys 100 → 710 and 200 → 1420, the sell -300 → -2130;
        // the EUR loan -500 at 8 → -4000.
        assertEquals("[A01 0 in 1000 0 7100, A01 1 in 0 10 71, A02 0 in 100 0 710, A02 1 in 200 0 1420, L01 2 out -500 0 -4000, "
                + "L02 0 out -300 0 -2130]", details().toString());
        // Columns are the three sections then the total; parents add up their leaves, for example
        // 资产 7100 + 710 = 7810 and 71 + 1420 = 1491. Net exposure is assets plus liabilities: 7810
        // − 2130 = 5680. The EUR loan is left out because the currency filter is USD.
        assertEquals("[资产 7810 1491 0 9301, 外币存款 7100 71 0 7171, 外汇买入 710 1420 0 2130, 负债 -2130 0 0 -2130, "
                + "外币借款 0 0 0 0, 外汇卖出 -2130 0 0 -2130, 净敞口 5680 1491 0 7171]", report().toString());
        // Each section title is left bound, right bound and bracket; titles are joined by
        // underscores, and an empty right bound marks the open last section.
        assertEquals("0d,30d,[)_30d,90d,[)_90d,,[)", value("amtcolumntitles"));
        // The analysis object's modify time is kept so that a later change can be noticed on
        // reopening.
        assertEquals(Store.find("mrm_exrate_analysisobj", 301L).getDate("modifytime"), value("currentanalysisobjtime"));
        String out = run("show");
        assertTrue(out.contains("success: 保存成功。") && out.contains("control amount3: caption=【90d，+∞）"), out);
        // Rows 0, 3 and 6, the two top subjects and net exposure, get the tinted background and
        // are the expanded ones.
        assertTrue(out.contains("control gapanalysisentity: columns={row0={backcolor=rgba(153,217,43,0.07)}, row3={backcolor=rgba(153,217,43,0.07)}, "
                + "row6={backcolor=rgba(153,217,43,0.07)}} expanded=[0, 3, 6]"), out);
        // A second run replaces the details.
        run("op bar_repricegap");
        // A rerun replaces the bill's details instead of adding to them: six for this bill and six
        // in the whole store.
        assertEquals(6, details().size());
        assertEquals(6, Store.ids("mrm_exrate_gap_detail").size());
    }

    @Test
    void missingInputOrQuoteStopsTheComputation() {
        String out = calculate("set sectioncfg");
        assertTrue(out.contains("error: 请先录入“缺口区间段配置”。"), out);
        assertTrue(details().isEmpty());
        // A GBP flow is added, and quote FQ01 has no GBP pair, so computing must fail on the
        // missing quote.
        run("data mrm_exrate_draft_data {\"id\": 407, \"billstatus\": \"C\", \"exratedraft\": 41, \"billtype\": \"cim_deposit\", \"org\": 51, "
                + "\"currency\": 4, \"capcashflowentry\": [{\"capdate\": \"2026-01-20\", \"capamount\": 50}]}");
        out = run("set sectioncfg 201", "op bar_repricegap");
        assertTrue(out.contains("error: 货币对“GBP/CNY”在外汇报价“FQ01”中未设置报价方式，请先设置。"), out);
        assertTrue(details().isEmpty());
        // A refused computation leaves the section titles empty as well as storing no details.
        assertEquals("", value("amtcolumntitles"));
    }

    @Test
    void forexBillsGoToTheSubjectOfTheirDirection() {
        // The outflow subject comes first: the buy passes it by for the inflow subject.
        run(ExRateGapScript.system(32, "321:26:out:tm_forex", "322:23:in:tm_forex"));
        calculate("set subjectsystem 32");
        // The sell takes L02, while the buy skips L02 for A02, the leaf of its own direction.
        assertEquals("[L02 0 out -300 0 -2130, A02 0 in 100 0 710, A02 1 in 200 0 1420]", details().toString());
        // A subject without a direction takes both, each with the direction of its trade.
        run(ExRateGapScript.system(33, "331:23::tm_forex"), "set subjectsystem 33", "op bar_repricegap");
        assertEquals("[A02 0 in 100 0 710, A02 1 in 200 0 1420, A02 0 out -300 0 -2130]", details().toString());
        // With no parent rows the report holds only A02 and net exposure: 710 − 2130 = −1420 in
        // section 0, and 1420 in section 1, for a total of 0.
        assertEquals("[外汇买入 -1420 1420 0 0, 净敞口 -1420 1420 0 0]", report().toString());
    }

    @Test
    void reportFollowsTheFiltersAndNamesChangedInputsOnReopening() {
        calculate();
        run("set amtunit 10000");
        // Amounts are divided by the unit and shown to two places: 5680 / 10000 → 0.57, 1491 →
        // 0.15, 7171 → 0.72.
        assertEquals("净敞口 0.57 0.15 0 0.72", report().get(6));
        run("set amtunit 1", "set currency 3");
        // Under EUR, the liability row shows the loan's −4000 in section 2.
        assertEquals("负债 0 0 -4000 -4000", report().get(3));
        // Only the branch's orgs: it has no USD flows, so the report gives way to the empty panels.
        run("set currency 2", "set orgs [52]");
        FormView view = host.view();
        assertEquals(Boolean.FALSE, view.getVisibleStates().get("gapanalysisentity"));
        assertEquals(Boolean.TRUE, view.getVisibleStates().get("noreportdatapanel"));
        run("set orgs");
        assertEquals(Boolean.TRUE, view.getVisibleStates().get("gapanalysisentity"));
        String out = run("op exportentry", "show");
        // Exporting the entry selects all seven report rows.
        assertTrue(out.contains("selected=[0, 1, 2, 3, 4, 5, 6]"), out);
        Object pk = value("id");
        out = run("op save", "open mrm_exrate_gap_analysis " + pk, "show");
        // Nothing has changed since the computation, so reopening shows no change tip.
        assertFalse(out.contains("已发生变动"), out);
        assertEquals(7, report().size());
        // Rewriting the draft and the section config with new modify times makes both differ from
        // the times the bill stored.
        run("data mrm_exrate_draft {\"id\": 41, \"billno\": \"ED-001\", \"draftcreatedate\": \"2026-01-01\", \"modifytime\": \"2026-02-01\"}",
                "data mrm_section_cfg {\"id\": 201, \"number\": \"SEC01\", \"modifytime\": \"2026-02-01\", \"sectionentry\": [{\"left\": 0, \"unit\": \"m\"}]}");
        out = run("open mrm_exrate_gap_analysis " + pk, "show");
        // The tip names each changed input.
        assertTrue(out.contains("tip: “缺口区间段配置”、“底稿”已发生变动，请重新计算获取最新结果。"), out);
        // Without a currency the report has nothing to show.
        run("set currency");
        assertEquals(Boolean.TRUE, host.view().getVisibleStates().get("nochartdatapanel"));
    }
}
