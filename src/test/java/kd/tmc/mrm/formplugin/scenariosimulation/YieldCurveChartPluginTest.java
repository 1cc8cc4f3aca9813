/*
 * Tests the yield curve chart drawn on the scenario editor. Series 0 is the base zero curve and
 * series 1 the shifted one; the x axis has a date point for each day. The checks cover parallel
 * shifts up and down, interpolation between terms, bootstrapping of longer terms, and sectioned
 * shifts that redraw only on refresh. Two curves are seeded: 51 with an unused 5y row and 53 with
 * 1y and 2y.
 */
package kd.tmc.mrm.formplugin.scenariosimulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.ScriptTestBase;
import kd.bos.form.chart.PointLineChart;

/**
 * Curve 51: 6m at 2% and 1y at 3%, simple rates, so the zero rates (annual compounding) are
 * (1 + 0.02 * 0.5)^2 - 1 = 2.01% and 3%; the longest term is 1y, so the axis has a point a day up to today + 2y.
 */
class YieldCurveChartPluginTest extends ScriptTestBase {
    /**
     * Every expected date is computed from the day this test instance is created.
     */
    private final LocalDate today = LocalDate.now();

    @BeforeEach
    void seed() {
        run("data md_yieldline {\"id\": 51, \"number\": \"GOV\", \"fintoolentry\": [{\"term_fin\": \"1y\", \"quote_fin\": 3, \"isforcurve_fin\": true},"
                        + " {\"term_fin\": \"6m\", \"quote_fin\": 2, \"isforcurve_fin\": true}, {\"term_fin\": \"5y\", \"quote_fin\": 9, \"isforcurve_fin\": false}]}",
                "data md_yieldline {\"id\": 53, \"number\": \"CDB\", \"fintoolentry\": [{\"term_fin\": \"1y\", \"quote_fin\": 3, \"isforcurve_fin\": true},"
                        + " {\"term_fin\": \"2y\", \"quote_fin\": 4, \"isforcurve_fin\": true}]}",
                "open mrm_scenario_simulation", "set scenariotype 2");
    }

    private PointLineChart chart() {
        return host.view().getControl("chartap");
    }

    /** The value of a series at a date of the x axis, as printed. */
    private String y(int series, LocalDate date) {
        // Looks up the date among the axis categories, then reads that series' point as a plain
        // number with trailing zeros stripped.
        int i = chart().categories().indexOf(date.toString());
        assertTrue(i >= 0, date + " not on the axis");
        return ((BigDecimal) chart().getSeries().get(series).getData().get(i)).stripTrailingZeros().toPlainString();
    }

    @Test
    void parallelShiftDrawnAgainstTheBaseCurve() {
        run("set yieldcurve 51", "set yieldcurvebp 25");
        // The axis runs from tomorrow to today + 2y.
        assertEquals(today.plusDays(1).toString(), chart().categories().get(0));
        assertEquals(today.plusYears(2).toString(), chart().categories().get(chart().categories().size() - 1));
        LocalDate six = today.plusMonths(6);
        assertEquals("2.01", y(0, six));
        // Raising by 25 bp: 2.01 + 0.25 = 2.26.
        assertEquals("2.26", y(1, six));
        // 30 days into the 6m..1y span: 2.01 + (3 - 2.01) * 30 / days of the span
        long span = ChronoUnit.DAYS.between(six, today.plusYears(1));
        BigDecimal mid = new BigDecimal("2.01").add(new BigDecimal("0.99").multiply(BigDecimal.valueOf(30))
                .divide(BigDecimal.valueOf(span), 4, RoundingMode.HALF_UP));
        assertEquals(mid.stripTrailingZeros().toPlainString(), y(0, six.plusDays(30)));
        assertEquals(mid.add(new BigDecimal("0.25")).stripTrailingZeros().toPlainString(), y(1, six.plusDays(30)));

        run("set yieldcurveupordown down", "set yieldcurvebp 12.5");
        assertEquals("3", y(0, today.plusYears(1)));
        // Lowering by 12.5 bp at 1y: 3 - 0.125 = 2.875.
        assertEquals("2.875", y(1, today.plusYears(1)));
    }

    @Test
    void longerInstrumentsAreBootstrappedAsParBonds() {
        run("set yieldcurve 53");
        // DF(1y) = 1/1.03; DF(2y) = (1 - 0.04 / 1.03) / 1.04 = 0.924197; zero = DF(2y)^(-1/2) - 1 = 4.0202%
        assertEquals("3", y(0, today.plusYears(1)));
        assertEquals("4.0202", y(0, today.plusYears(2)));
    }

    @Test
    void sectionsShiftTheCurvePieceByPieceFromToday() {
        run("set yieldcurve 51", "set ratechangemode 2", "set sectioncount 2", "set gap 6", "set gapunit m",
                "set rateslowlybp 10", "op section_fill", "set entryentity4.e_upordown4[1] down");
        LocalDate six = today.plusMonths(6);
        // Editing sections alone leaves series 1 equal to the base until the chart is refreshed.
        assertEquals("2.01", y(1, six), "not redrawn before the refresh");
        run("item advcontoolbarap2 refreshchart");
        // Section 0 is raised by 10 bp: 2.01 + 0.10 = 2.11 just before 6m.
        assertEquals("2.11", y(1, six.minusDays(1)));
        // At 6m, section 1 starts and is lowered by twice the step: 2.01 - 0.20 = 1.81.
        assertEquals("1.81", y(1, six));
        assertEquals("2.01", y(0, six));
        run("set entryentity4.iscontains[0] true", "item advcontoolbarap2 refreshchart");
        // With row 0 inclusive, day 6m belongs to section 0: 2.01 + 0.10 = 2.11.
        assertEquals("2.11", y(1, six));
        // At 2y the base is 3, and section 1's -20 bp gives 2.8.
        assertEquals("2.8", y(1, today.plusYears(2)));
    }

    @Test
    void clearingTheCurveEmptiesTheChart() {
        run("set yieldcurve 51");
        assertEquals(2, chart().getSeries().size());
        run("set yieldcurve ");
        // Clearing the curve removes both series.
        assertEquals(0, chart().getSeries().size());
    }
}
