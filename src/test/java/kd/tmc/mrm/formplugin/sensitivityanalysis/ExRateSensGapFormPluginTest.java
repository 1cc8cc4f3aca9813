/*
 * Runs the FX gap preview through the script host. A bill is filled from the shared inputs and
 * runs calcAndView, and the child form it opens is then selected. The currency filter is set on
 * that child and shown, to check the grid by subject and section. A second case blanks one
 * required input and expects the calc to be refused with no form shown.
 */
package kd.tmc.mrm.formplugin.sensitivityanalysis;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ExRateSensGapFormPluginTest extends ExRateSensTestBase {

    @Test
    void previewShowsOneCurrencysExposureBySubjectAndSection() {
        run(BILL);
        String out = run("op calcAndView", "child", "f7 currency", "set currency 2", "show");
        assertTrue(out.contains("f7 bd_currency: [USD, EUR, GBP]"), out);
        // USD: deposit 1000 x 7.1 = 7100 and interest 10 x 7.1 = 71; forex buy 710 and 1420; sell -2130
        assertTrue(out.contains("subjectname=外币存款 amount1=7100 amount2=71 amount3=0 totalamt=7171"), out);
        assertTrue(out.contains("subjectname=外汇卖出 amount1=-2130 amount2=0 amount3=0 totalamt=-2130"), out);
        // The net row sums the subjects in each section: 7100 + 710 - 2130 = 5680 and 71 + 1420 =
        // 1491, which gives a total of 7171.
        assertTrue(out.contains("subjectname=净敞口 amount1=5680 amount2=1491 amount3=0 totalamt=7171"), out);
        assertTrue(out.contains("control amount2: caption=【30d，90d）"), out);
        // GBP has no rows: the grid is cleared and its columns hidden
        out = run("set currency 4", "show");
        assertTrue(out.contains("gapanalysisentity: 0 rows"), out);
        assertTrue(out.contains("subjectname, totalamt"), out);
    }

    @Test
    void aMissingInputIsRefusedWithItsTip() {
        run(BILL);
        assertTrue(run("set sectioncfg", "op calcAndView").contains("error: “缺口区间段配置”未选择，请选择后再计算汇率敞口。"));
        assertTrue(host.view().getShownForms().isEmpty());
    }
}
