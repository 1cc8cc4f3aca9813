/*
 * Checks the chart tab of a sensitivity analysis result by script. Each test runs calc with a
 * bracketed id list, picks tabpagechart, then reads the text show prints for chart series, hidden
 * controls and forms opened. Commands act on whatever form the earlier ones left current, so their
 * order matters.
 */
package kd.tmc.mrm.formplugin.sensitivityanalysis;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SensitivityHistogramChartPluginTest extends SensTestBase {

    @Test
    void barsPerScenarioAndABarClickOpensThatScenariosDetails() {
        calc("[601,602]");
        String out = run("tab tabAp tabpagechart", "show");
        assertTrue(out.contains("control chart: categories=[SC01, SC02] | 变动前利息收支=[4.05, -1.23] | 变动后利息收支=[6.08, -0.92] | 利息变动值=[2.03, 0.31]"), out);
        assertTrue(out.contains("hidden: entryentity2, scenariosi3, scenariosi4, scenariosi5, interestchangechart"), out);
        // A click on SC02's change bar opens the detail list for the 30d–90d band; child then
        // makes that last shown list the current form.
        out = run("chart chart 利息变动值 SC02", "show");
        assertTrue(out.contains("shown: bos_list list of mrm_sens_analysis_detail [ADDNEW, MainNewTabPage] {titleStr=0d,30d,[)_30d,90d,[)}"), out);
        out = run("child", "show");
        assertTrue(out.contains("1 rows"), out);
        assertTrue(out.contains("scenariosimulationf7.number=SC02 section=【30d，90d） subject.name=借款"), out);
    }

    @Test
    void aSubjectTypeFilterMatchingNothingShowsTheEmptyPanel() {
        calc("[602]");
        String out = run("tab tabAp tabpagechart", "set subjecttypefilter in", "show");
        assertTrue(out.contains("btnpanel, chartpanel"), out);
        out = run("set subjecttypefilter out", "show");
        assertTrue(out.contains("control chart: categories=[SC02] | 变动前利息收支=[-1.23] | 变动后利息收支=[-0.92] | 利息变动值=[0.31]"), out);
    }

    @Test
    void changeOnlyScenariosDrawTheChangeAlone() {
        calc("[603,604]");
        String out = run("tab tabAp tabpagechart", "show");
        // Ids 603 and 604 draw in interestchangechart with the change series alone.
        assertTrue(out.contains("control interestchangechart: categories=[SC03, SC04] | 利息变动值=[2.03, -1.01]"), out);
    }
}
