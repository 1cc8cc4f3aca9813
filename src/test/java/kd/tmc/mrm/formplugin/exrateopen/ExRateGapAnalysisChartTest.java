/*
 * Tests the exchange-rate gap analysis charts and grid. Each test seeds data with
 * ExRateGapScript.SEED, opens the analysis with ExRateGapScript.BILL and runs bar_repricegap. The
 * expected series are checked by hand against the seeded flows. Changing the currency or the
 * amount unit rescales the output. Choosing orgs with no flows swaps the chart panel for the empty
 * panel. The second test adds four more currencies to check how currencies beyond the fifth are
 * grouped.
 */
package kd.tmc.mrm.formplugin.exrateopen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.ScriptTestBase;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class ExRateGapAnalysisChartTest extends ScriptTestBase {
    @BeforeEach
    void seed() {
        run(ExRateGapScript.SEED);
    }

    @Test
    void chartsAndGridShowTheHandCheckedExposure() {
        run(ExRateGapScript.BILL);
        // Keeps the analysis view so that its visibility states can still be read after later
        // script steps.
        FormView view = host.view();
        String out = run("op bar_repricegap", "show");
        // USD by section: in 7100 + 710, 71 + 1420; out -2130; net 5680, 1491, 0; cumulative 5680, 7171, 7171.
        assertTrue(out.contains("control histogramchart: categories=[【0，30d）, 【30d，90d）, 【90d，+∞）] | 流入=[7810, 1491, 0] | 流出=[-2130, 0, 0] | 净敞口=[5680, 1491, 0]"), out);
        assertTrue(out.contains("control pointlinechart: categories=[【0，30d）, 【30d，90d）, 【90d，+∞）] | 净敞口=[5680, 1491, 0] | 累计净敞口=[5680, 7171, 7171]"), out);
        assertTrue(out.contains("control singlecurrencynumber: text=美元敞口"), out);
        // Per currency, ranked by the size of the net exposure: USD 7171, EUR -500 × 8 = -4000.
        assertTrue(out.contains("control histogramchart2: categories=[USD, EUR] | 流入=[9301, 0] | 流出=[-2130, -4000] | 净敞口=[7171, -4000]"), out);
        assertTrue(out.contains("control datagrid: rows=[{rk=0, seq=1, sequence=1, currency=USD, inamount=9301.00, outamount=-2130.00, netamount=7171.00}, "
                + "{rk=1, seq=2, sequence=2, currency=EUR, inamount=0.00, outamount=-4000.00, netamount=-4000.00}]"), out);
        assertEquals(Boolean.TRUE, view.getVisibleStates().get("chartpanel"));
        // Currency 3 is shown as EUR; with an amount unit of 1000, EUR's -4000 appears as -4.
        out = run("set currency 3", "set amtunit 1000", "show");
        assertTrue(out.contains("流入=[0, 0, 0] | 流出=[0, 0, -4] | 净敞口=[0, 0, -4]"), out);
        assertTrue(out.contains("累计净敞口=[0, 0, -4]") && out.contains("text=欧元敞口"), out);
        assertTrue(out.contains("currency=EUR, inamount=0.00, outamount=-4.00, netamount=-4.00"), out);
        // HQ has no EUR flows: the empty chart panel replaces the charts drawn in earlier requests
        run("set orgs [51]");
        assertEquals(Boolean.FALSE, view.getVisibleStates().get("chartpanel"));
        assertEquals(Boolean.TRUE, view.getVisibleStates().get("emptychartpanel"));
    }

    @Test
    void currenciesBeyondTheFifthMakeTheOtherBar() {
        String[] numbers = {"JPY", "HKD", "AUD", "CAD"};
        // USD converts at 7.1, and CNY/EUR at 0.125 means 8 CNY per EUR, which gives the -500 × 8
        // in the first test.
        StringBuilder quotes = new StringBuilder("{\"fxquote\": \"USD/CNY\", \"buyprice\": 7.1}, {\"fxquote\": \"CNY/EUR\", \"sellprice\": 0.125}");
        for (int i = 0; i < numbers.length; i++) {
            // Currencies 5 to 8 each get one cash flow under org 51, with amounts 1 to 4, so JPY
            // is the smallest at 1.
            run("data bd_currency {\"id\": " + (5 + i) + ", \"number\": \"" + numbers[i] + "\"}",
                    "data mrm_exrate_draft_data {\"id\": " + (410 + i) + ", \"billstatus\": \"C\", \"exratedraft\": 41, \"billtype\": \"cim_deposit\", "
                    + "\"org\": 51, \"currency\": " + (5 + i) + ", \"capcashflowentry\": [{\"capdate\": \"2026-01-20\", \"capamount\": " + (i + 1) + "}]}");
            // A rate of 1 makes each new currency's converted value equal to its amount.
            quotes.append(", {\"fxquote\": \"").append(numbers[i]).append("/CNY\", \"buyprice\": 1}");
        }
        run("data md_forexquote {\"id\": 81, \"number\": \"FQ01\", \"entryentity\": [" + quotes + "]}");
        run(ExRateGapScript.BILL);
        String out = run("op bar_repricegap", "show");
        // Five currencies have a bar of their own; the smallest, JPY 1, makes "other", and its click lists the rest.
        assertTrue(out.contains("control histogramchart2: categories=[USD, EUR, CAD, AUD, HKD, 其他] | 流入=[9301, 0, 4, 3, 2, 1]"), out);
        run("chart histogramChart2 流入 其他", "child");
        // Clicking the inflow of the other bar opens a list with one row, whose currency is 5, the
        // id given to JPY.
        assertEquals(1, ((ListView) host.view()).getRows().size());
        assertEquals(5L, ((ListView) host.view()).getRows().get(0).get("cashflowcurrency"));
    }
}
