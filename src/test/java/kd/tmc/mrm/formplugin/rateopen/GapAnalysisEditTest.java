/*
 * Tests the gap analysis bill form end to end on the GapScript case. It covers the report rows and
 * stored details a calculation writes, and the checks that stop a calculation. It also covers
 * picker limits, currency conversion, filters that requery the stored result, change tips on
 * reopening, and inclusive section bounds. calculate opens a fresh bill and applies any overriding
 * commands before the calculation runs.
 */
package kd.tmc.mrm.formplugin.rateopen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.ScriptHost;
import host.ScriptTestBase;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

class GapAnalysisEditTest extends ScriptTestBase {
    @BeforeEach
    void seed() {
        run(GapScript.SEED);
    }

    /** Each report row as "name a1 a2 a3 total". */
    private List<String> report() {
        return entryRows("gapanalysisentity", "subjectname", "amount1", "amount2", "amount3", "totalamt");
    }

    /**
     * Loads the stored detail records whose srcbillid is the id of the bill now in the view.
     */
    private List<DynamicObject> details() {
        return Store.load("mrm_gap_analysis_detail", new QFilter[]{new QFilter("srcbillid", "=", host.view().getModel().getValue("id"))}, "id", -1);
    }

    /**
     * The extra commands run after BILL, so they can replace or clear its inputs. Only the
     * calculation's output is returned.
     */
    private String calculate(String... extra) {
        run(GapScript.BILL);
        run(extra);
        return run("op bar_repricegap");
    }

    @Test
    void calculationFillsTheReportWithTheHandCheckedGap() {
        calculate();
        // Each parent row equals its single leaf. The totals are 1000+710=1710 and 500+300=800,
        // and the gap row is 1710-800=910.
        assertEquals("[资产 1000 710 0 1710, 存款 1000 710 0 1710, 负债 0 500 300 800, 借款 0 500 300 800, 缺口 1000 210 -300 910]", report().toString());
        // Section titles are joined by "_" as left,right,brackets; the empty right bound of the
        // last section stands for +∞.
        assertEquals("0d,30d,[)_30d,90d,[)_90d,,[)", value("amtcolumntitles"));
        List<DynamicObject> details = details();
        assertEquals(4, details.size());
        // Loan 403 resets every 3 months from 2025-11-15. The first reset after the 2026-01-01
        // draft is 2026-02-15, day 45, so it falls in section 1.
        DynamicObject floating = details.stream().filter(d -> d.getLong("draftdata_id") == 403L).findFirst().get();
        assertEquals("2026-02-15", ScriptHost.text(floating.get("gapdate")));
        // The gap date carries the repricing date, while date keeps the cash flow's own
        // 2026-12-31.
        assertEquals("2026-12-31", ScriptHost.text(floating.get("date")));
        String out = run("show");
        assertTrue(out.contains("control amount2: caption=【30d，90d）"), out);
        assertTrue(out.contains("success: 保存成功。"), out);
        // A second run replaces the details.
        run("op bar_repricegap");
        // Still four, so a rerun replaces the earlier details rather than adding to them.
        assertEquals(4, details().size());
    }

    @Test
    void missingInputStopsTheCalculation() {
        // "set sectioncfg" with no value clears the field, and the calculation refuses to run.
        String out = calculate("set sectioncfg");
        assertTrue(out.contains("error: 请先录入“缺口区间段配置”。"), out);
        assertTrue(details().isEmpty());
    }

    @Test
    void setUpLimitsThePickersAndFollowsTheDraft() {
        String out = run("open mrm_gap_analysis", "f7 subjects");
        // The subject picker refuses until a subject system is chosen.
        assertTrue(out.contains("error: 请先录入“科目体系”。"), out);
        out = run("set orgview 61", "f7 orgs", "set subjectsystem 31", "f7 subjects", "set currentanalysisobj 301",
                "set forexquote 81", "detail forexquote", "show");
        assertTrue(out.contains("f7 bos_org: [HQ, BR]"), out);
        // Only the leaf subjects A01 and L01 are offered; their parents A and L are not.
        assertTrue(out.contains("f7 mrm_subject: [A01, L01]"), out);
        // Choosing current object 301 fills orgs with its org and draft with its draft, D1.
        assertTrue(out.contains("orgs=[HQ]") && out.contains("draft=D1"), out);
        assertTrue(out.contains("shown: md_forexquote id=81 [VIEW, MainNewTabPage]"), out);
    }

    @Test
    void objectsOfTheWrongTypeOrTooManyForecastsAreRefused() {
        // 301 is a current-type object, so putting it among the forecast objects is reported as a
        // changed object type.
        calculate("set futureanalysisobj [301]");
        String out = run("show");
        assertTrue(out.contains("所选的“预测业务分析对象”的“分析对象类型”已发生变化，请重新选择。"), out);
        for (int i = 0; i < 7; i++) {
            run("data mrm_analysisobj {\"id\": " + (310 + i) + ", \"number\": \"F" + i + "\", \"org\": 51, \"objtype\": \"future\"}");
        }
        // Seven forecast objects exceed the limit of six, and no details are written.
        out = run("set futureanalysisobj [310,311,312,313,314,315,316]", "op bar_repricegap", "show");
        assertTrue(out.contains("预测业务分析对象最多可选择6个。"), out);
        assertTrue(details().isEmpty());
    }

    @Test
    void currenciesAreConvertedWithTheQuoteOrNamedWhenUnquoted() {
        // An indirect quote CNY/USD converts with 1 / sell price: 100 USD / 0.125 = 800 CNY.
        run("data md_forexquote {\"id\": 82, \"number\": \"FQ02\", \"entryentity\": [{\"fxquote\": \"CNY/USD\", \"buyprice\": 0.14, \"sellprice\": 0.125}]}");
        calculate("set forexquote 82");
        assertEquals("存款 1000 800 0 1800", report().get(1));
        // Quote 83 has no entry rows, so the USD/CNY pair has no quote method and the calculation
        // stops with an error.
        run("data md_forexquote {\"id\": 83, \"number\": \"FQ03\"}");
        String out = run("set forexquote 83", "op bar_repricegap");
        assertTrue(out.contains("error: 货币对“USD/CNY”在外汇报价“FQ03”中未设置报价方式，请先设置。"), out);
        // The four details from the successful FQ02 run survive the failed run.
        assertEquals(4, details().size());
    }

    @Test
    void filtersRequeryTheStoredResult() {
        calculate();
        List<Object> ids = new ArrayList<>();
        details().forEach(d -> ids.add(d.getPkValue()));
        run("set amtunit 1000");
        // 1000/1000=1, 210/1000=0.21, -300/1000=-0.3, 910/1000=0.91.
        assertEquals("缺口 1 0.21 -0.3 0.91", report().get(4));
        run("set currency [2]");
        // Only deposit 402 is in USD: 100 USD becomes 710 CNY, which is 0.71 in thousands, and the
        // liability rows drop out.
        assertEquals("[资产 0 0.71 0 0.71, 存款 0 0.71 0 0.71, 缺口 0 0.71 0 0.71]", report().toString());
        run("set currency", "set subjects [24]");
        // With only 借款 left, the gap is the negated outflow.
        assertEquals("[负债 0 0.5 0.3 0.8, 借款 0 0.5 0.3 0.8, 缺口 0 -0.5 -0.3 -0.8]", report().toString());
        run("set subjects", "set orgs [52]");
        // Org 52 owns only deposit 402, so the gap row moves up to index 2.
        assertEquals("缺口 0 0.71 0 0.71", report().get(2));
        List<Object> after = new ArrayList<>();
        details().forEach(d -> after.add(d.getPkValue()));
        // Unchanged detail ids show the filters reread stored rows without recalculating.
        assertEquals(ids, after);
    }

    @Test
    void reopeningNamesTheInputsChangedSinceTheCalculation() {
        calculate();
        Object pk = host.view().getModel().getValue("id");
        String out = run("open mrm_gap_analysis " + pk, "show");
        assertFalse(out.contains("已发生变动"), out);
        assertEquals(5, report().size());
        // Both records are rewritten; the section config now has a single month-based row.
        run("data mrm_analysisobj {\"id\": 301, \"number\": \"CUR\", \"org\": 51, \"objtype\": \"current\", \"draft\": 41}",
                "data mrm_section_cfg {\"id\": 201, \"number\": \"SEC\", \"sectionentry\": [{\"left\": 0, \"unit\": \"m\"}]}");
        out = run("open mrm_gap_analysis " + pk, "show");
        assertTrue(out.contains("tip: “缺口区间段配置”、“存量业务分析对象”已发生变动，请重新计算获取最新结果。"), out);
        out = run("set futureanalysisobj", "op save", "open mrm_gap_analysis " + pk, "show");
        // The expected text begins with "、", so the forecast object is named after the other
        // changed inputs.
        assertTrue(out.contains("、“预测业务分析对象”已发生变动"), out);
    }

    @Test
    void sectionBoundsFollowTheInclusiveFlags() {
        // Row 0 includes day 30: a flow on 01-31 falls in section 0, the next section opens after it.
        run("data mrm_section_cfg {\"id\": 202, \"number\": \"SEC2\", \"sectionentry\": [{\"left\": 0, \"unit\": \"d\", \"iscontains\": true}, "
                + "{\"left\": 30, \"unit\": \"d\"}, {\"left\": 90, \"unit\": \"d\"}]}",
                "data mrm_rate_draft_data {\"id\": 404, \"ratedraft\": 41, \"billtype\": \"cim_deposit\", \"org\": 51, \"currency\": 1, \"ratetype\": \"fixed\", "
                + "\"capcashflowentry\": [{\"capdate\": \"2026-01-31\", \"capamount\": 1}, {\"capamount\": 2}, {\"capdate\": \"2025-12-31\", \"capamount\": 4}]}");
        calculate("set sectioncfg 202");
        // Row 0 includes day 30, so row 1 opens with "(" at 30.
        assertEquals("0d,30d,[]_30d,90d,()_90d,,[)", value("amtcolumntitles"));
        // Day 30 with row 0 inclusive, an undated flow in the open-ended section, a flow before the draft date dropped.
        assertEquals("存款 1001 710 2 1713", report().get(1));
        assertTrue(run("show").contains("control amount1: caption=【0，30d】"));
        calculate();
        // With config 201, day 30 starts section 1: 710+1=711. The total stays at 1713.
        assertEquals("存款 1000 711 2 1713", report().get(1));
    }
}
