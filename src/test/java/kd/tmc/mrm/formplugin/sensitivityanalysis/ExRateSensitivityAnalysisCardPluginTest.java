package kd.tmc.mrm.formplugin.sensitivityanalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ExRateSensitivityAnalysisCardPluginTest extends ExRateSensTestBase {

    @Test
    void chartShowsTheCurrencyOfLargestExposure() {
        save(504);
        // USD has the largest absolute net exposure: |7171| > |-4000|.
        String out = run("tab tabAp tabPageChart", "show");
        // USD net 7171 outweighs EUR -4000: current 7171, P&L 358.55 / -717.1, balance 7529.55 / 6453.9
        assertTrue(out.contains("control chart: categories=[情景1, 情景2] | 当前余额=[7171, 7171] | 损益=[358.55, -717.1] | 余额=[7529.55, 6453.9]"), out);
        assertEquals("USD", text(value("chartcurrencyfilter")));
        // Only two scenarios were calculated, so the third P&L series is hidden.
        assertTrue(out.contains("hidden: pl3"), out);
    }

    @Test
    void directionFilterChartsThatDirectionsRows() {
        save(504);
        run("tab tabAp tabPageChart", "set gapdirectfilter in");
        // the charted currency stays: USD in 9301, at +5% 9766.05
        assertTrue(run("show").contains("当前余额=[9301, 9301] | 损益=[465.05, -930.1] | 余额=[9766.05, 8370.9]"));
        // without a chosen currency the outflows rank EUR -4000 ahead of USD -2130
        run("set chartcurrencyfilter", "set gapdirectfilter out");
        // EUR -4000 at +5% is -4200 with P&L -200, and at -10% it is -3600 with P&L 400.
        assertTrue(run("show").contains("当前余额=[-4000, -4000] | 损益=[-200, 400] | 余额=[-4200, -3600]"));
        assertEquals("EUR", text(value("chartcurrencyfilter")));
        // orgs without rows hide the chart
        run("set orgs [53]");
        assertTrue(run("show").matches("(?s).*\nhidden: [^\n]*chartpanel.*"));
    }
}
