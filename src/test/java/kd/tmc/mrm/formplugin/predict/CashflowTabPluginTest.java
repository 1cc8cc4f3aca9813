/*
 * Checks the cash flows that the calcashflow operation of the rate prediction form builds. Each
 * test fills a deal's fields on mrm_rate_predict_data, runs the operation and reads the capital
 * and interest entries as "date amount" strings. The interest rows also carry sub-rows with the
 * period detail. The seeded currency, bill types, bank, reference rate and plans in SEED are
 * shared with PredictDataEditTest. Later steps in a test reuse the open form, so fields set
 * earlier stay in force unless overwritten.
 */
package kd.tmc.mrm.formplugin.predict;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.ScriptHost;
import host.ScriptTestBase;
import kd.bos.dataentity.entity.DynamicObject;

class CashflowTabPluginTest extends ScriptTestBase {
    /**
     * Plan 71 settles every 3 months and plan 81 repays monthly. Plan 82 repays 40% at 6 months
     * and 60% at a year. Reference rate 51 is 3.45%.
     */
    static final String[] SEED = {
            "data bd_currency {\"id\": 1, \"number\": \"CNY\", \"name\": \"人民币\"}",
            "data bos_objecttype {\"id\": \"cfm_loanbill_b_l\", \"number\": \"cfm_loanbill_b_l\", \"name\": \"银行借款\"}",
            "data bos_objecttype {\"id\": \"cfm_loanbill_bond\", \"number\": \"cfm_loanbill_bond\", \"name\": \"债券发行\"}",
            "data bos_objecttype {\"id\": \"cim_deposit\", \"number\": \"cim_deposit\", \"name\": \"定期存款\"}",
            "data bos_objecttype {\"id\": \"cim_finsubscribe\", \"number\": \"cim_finsubscribe\", \"name\": \"理财申购\"}",
            "data bd_finorginfo {\"id\": 41, \"number\": \"BANK01\", \"name\": \"甲银行\"}",
            "data md_referencerate {\"id\": 51, \"number\": \"LPR1Y\", \"name\": \"一年期LPR\", \"rate\": 3.45}",
            "data bd_intsettleplan {\"id\": 71, \"number\": \"Q\", \"name\": \"按季结息\", \"cycle\": \"3m\"}",
            "data bd_stageplan {\"id\": 81, \"number\": \"M\", \"name\": \"按月还款\", \"cycle\": \"1m\"}",
            "data bd_stageplan {\"id\": 82, \"number\": \"S2\", \"name\": \"两期还本\", \"entryentity\": [{\"term\": \"6m\", \"ratio\": 40}, {\"term\": \"1y\", \"ratio\": 60}]}"};

    @BeforeEach
    void seed() {
        run(SEED);
    }

    /** A one-year loan of 1,000,000 from 2026-01-15 (to 2027-01-15) at a fixed 3.6%, actual/360. */
    private void loan(String repaymentWay, String... more) {
        // The repayment way goes last among the base fields. This lets the commands in more set
        // plans that depend on it and then trigger the operation.
        run("open mrm_rate_predict_data", "set billtype cfm_loanbill_b_l", "set currency 1", "set amount 1000000",
                "set startdate 2026-01-15", "set interestdate 2026-01-15", "set term 1y", "set fixrate 3.6",
                "set repaymentway " + repaymentWay);
        // With no extra commands, only the base fields are set.
        run(more);
    }

    /** "date amount" of each row of an entry. */
    private List<String> rows(String entry, String date, String amount) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : host.view().getModel().getEntryEntity(entry)) {
            // ScriptHost.text renders dates as yyyy-MM-dd and amounts without trailing zeros,
            // matching the expected strings.
            rows.add(ScriptHost.text(row.get(date)) + " " + ScriptHost.text(row.get(amount)));
        }
        return rows;
    }

    private List<String> capital() {
        return rows("capcashflowentry", "capdate", "capamount");
    }

    private List<String> interest() {
        return rows("incashflowtentry", "indate", "inamount");
    }

    private DynamicObject detail(int row, int sub) {
        // Both indexes are zero-based: row picks the interest row, sub picks its detail sub-row.
        return host.view().getModel().getEntryEntity("incashflowtentry").get(row).getDynamicObjectCollection("incashflowtsubentry").get(sub);
    }

    @Test
    void fixedBulletLoanRepaysAtExpiryAndPaysInterestEachQuarter() {
        // Principal comes back once at expiry, and plan 71 sets quarterly interest dates.
        loan("bqhbdqhx", "set interestsettledplan 71", "op calcashflow");
        assertEquals("[2027-01-15 1000000]", capital().toString());
        // 1,000,000 x 3.6% / 360 = 100 a day: 90, 91, 92 and 92 days.
        assertEquals("[2026-04-15 9000, 2026-07-15 9100, 2026-10-15 9200, 2027-01-15 9200]", interest().toString());
        // Detail of the second quarter: 04-15 to 07-15 is 91 days on a 360-day basis.
        DynamicObject d = detail(1, 0);
        assertEquals("2026-04-15 2026-07-15 91 360 1000000 3.6 forward", ScriptHost.text(d.get("intereststartdate")) + " "
                + ScriptHost.text(d.get("interestenddate")) + " " + d.get("interestdates") + " " + d.get("interestdays") + " "
                + ScriptHost.text(d.get("interestbalance")) + " " + ScriptHost.text(d.get("interestrate")) + " " + d.get("interestway"));
    }

    @Test
    void equalInstalmentLoanPaysTheSameSumEachMonth() {
        // The 30_360 basis counts every month as 30 days, so each month's interest is exactly
        // balance x 0.5%.
        run("open mrm_rate_predict_data", "set billtype cfm_loanbill_b_l", "set currency 1", "set amount 120000",
                "set startdate 2026-01-15", "set interestdate 2026-01-15", "set term 1y", "set fixrate 6", "set basis 30_360",
                "set repaymentway debx", "set stageplan 81", "op calcashflow");
        // r = 6% / 12 = 0.5%, A = 120000 r / (1 - 1.005^-12) = 10327.97; principal = A - balance x r.
        List<String> capital = capital();
        assertEquals(12, capital.size());
        assertEquals("2026-02-15 9727.97", capital.get(0));
        assertEquals("2026-03-15 9776.61", capital.get(1));
        assertEquals("2027-01-15 10276.59", capital.get(11));
        // Interest on 30-day months = balance x 0.5%: 600, 110272.03 x 0.5% = 551.36, ..., 10276.59 x 0.5% = 51.38.
        List<String> interest = interest();
        assertEquals("2026-02-15 600", interest.get(0));
        assertEquals("2026-03-15 551.36", interest.get(1));
        assertEquals("2027-01-15 51.38", interest.get(11));
        BigDecimal principal = BigDecimal.ZERO;
        for (int i = 0; i < 12; i++) {
            BigDecimal p = (BigDecimal) value("capamount", i);
            BigDecimal sum = p.add((BigDecimal) value("inamount", i));
            principal = principal.add(p);
            // Each instalment is within a cent of 10327.97, since every amount is rounded to
            // cents.
            assertTrue(sum.subtract(new BigDecimal("10327.97")).abs().compareTo(new BigDecimal("0.01")) <= 0, "instalment " + i + ": " + sum);
        }
        // The principal rows add up exactly to the 120,000 lent.
        assertEquals(0, principal.compareTo(new BigDecimal(120000)));
    }

    @Test
    void depositRepaysAtEndAndPaysInterestEachQuarter() {
        // Basis act_365 divides by 365. Plan 71 sets quarterly interest from 03-01, and the
        // one-year term repays on 2027-03-01.
        run("open mrm_rate_predict_data", "set billtype cim_deposit", "set currency 1", "set amount 500000",
                "set startdate 2026-03-01", "set interestdate 2026-03-01", "set term 1y", "set fixrate 2", "set basis act_365",
                "set interestsettledplan 71", "op calcashflow");
        assertEquals("[2027-03-01 500000]", capital().toString());
        // 500000 x 2% / 365 a day: 92 days = 2520.55, 92 = 2520.55, 91 = 2493.15, 90 = 2465.75.
        assertEquals("[2026-06-01 2520.55, 2026-09-01 2520.55, 2026-12-01 2493.15, 2027-03-01 2465.75]", interest().toString());
    }

    @Test
    void financialSubscriptionEarnsItsPlannedRevenue() {
        // With ratetype float, the planned revenue of 3% gives the interest. The 6m term ends on
        // 07-01, giving two quarters.
        run("open mrm_rate_predict_data", "set billtype cim_finsubscribe", "set currency 1", "set amount 100000",
                "set startdate 2026-01-01", "set interestdate 2026-01-01", "set term 6m", "set ratetype float",
                "set planrevenue 3", "set basis act_365", "set interestsettledplan 71", "op calcashflow");
        assertEquals("[2026-07-01 100000]", capital().toString());
        // 100000 x 3% x 90 / 365 = 739.73; x 91 / 365 = 747.95.
        assertEquals("[2026-04-01 739.73, 2026-07-01 747.95]", interest().toString());
    }

    @Test
    void principalAndInterestFollowEachRepaymentWay() {
        // A single payment at expiry: 365 days x 100 a day = 36500.
        loan("bqhblsbq", "op calcashflow");
        assertEquals("[2027-01-15 1000000]", capital().toString());
        assertEquals("[2027-01-15 36500]", interest().toString());

        // Stages of 40% after 6 months and 60% after a year; interest with each repayment: 181 days on
        // 1,000,000 = 18100, then 184 days on 600,000 = 11040.
        loan("dqhblsbq", "set stageplan 82", "op calcashflow");
        assertEquals("[2026-07-15 400000, 2027-01-15 600000]", capital().toString());
        assertEquals("[2026-07-15 18100, 2027-01-15 11040]", interest().toString());

        // The same stages, interest each quarter: 92 days on 600,000 = 5520.
        loan("dqhbdqhx", "set stageplan 82", "set interestsettledplan 71", "op calcashflow");
        assertEquals("[2026-04-15 9000, 2026-07-15 9100, 2026-10-15 5520, 2027-01-15 5520]", interest().toString());

        // A monthly plan without stages: equal parts. Equal principal: interest on the balance.
        run("set term 3m", "set basis 30_360", "set repaymentway debj", "set stageplan 81", "op calcashflow");
        assertEquals("[2026-02-15 333333.33, 2026-03-15 333333.33, 2026-04-15 333333.34]", capital().toString());
        assertEquals("[2026-02-15 3000, 2026-03-15 2000, 2026-04-15 1000]", interest().toString());

        // Equal principal, equal interest: interest on the original amount each month.
        run("set repaymentway dbdx", "set stageplan 81", "op calcashflow");
        assertEquals("[2026-02-15 3000, 2026-03-15 3000, 2026-04-15 3000]", interest().toString());
    }

    @Test
    void customRepaymentKeepsTheUserRows() {
        loan("zdyhk", "set interestsettledplan 71", "addrow capcashflowentry", "set capcashflowentry.capdate[0] 2026-07-15",
                "set capcashflowentry.capamount[0] 500000", "addrow capcashflowentry", "set capcashflowentry.capdate[1] 2027-01-15",
                "set capcashflowentry.capamount[1] 500000", "op calcashflow");
        // The two user rows are kept as typed. Quarterly interest runs on 1,000,000 until the
        // 07-15 repayment and on 500,000 after it.
        assertEquals("[2026-07-15 500000, 2027-01-15 500000]", capital().toString());
        // 92 days on 500,000 at 3.6% / 360 = 4600.
        assertEquals("[2026-04-15 9000, 2026-07-15 9100, 2026-10-15 4600, 2027-01-15 4600]", interest().toString());
    }

    @Test
    void repaymentDatesMoveOffNonWorkingDaysByTheRule() {
        // The calendar marks 2026-07-31 with datetype 2; a six-month term from 01-31 falls due
        // that day.
        run("data bd_workcalendar {\"id\": 61, \"number\": \"CAL\", \"name\": \"日历\", \"entryentity\": [{\"dateday\": \"2026-07-31\", \"datetype\": \"2\"}]}",
                "open mrm_rate_predict_data", "set billtype cfm_loanbill_b_l", "set currency 1", "set amount 1000000",
                "set startdate 2026-01-31", "set interestdate 2026-01-31", "set term 6m", "set fixrate 3.6",
                "set repaymentway bqhblsbq", "set workcalendar [61]");
        // 2026-07-31 is a Friday holiday; 2026-08-01 and -02 are a weekend.
        run("set loanexpireadjustrule next", "op calcashflow");
        // Next moves the due date past the holiday and weekend to Monday 08-03. That is 181 days
        // to 07-31 plus 3.
        assertEquals("[2026-08-03 1000000]", capital().toString());
        // 184 days x 100 a day.
        assertEquals("[2026-08-03 18400]", interest().toString());
        // Modifiednext and previous both land on Thursday 07-30, the working day before the
        // holiday. Rule none keeps 07-31.
        run("set loanexpireadjustrule modifiednext", "op calcashflow");
        assertEquals("[2026-07-30 1000000]", capital().toString());
        run("set loanexpireadjustrule previous", "op calcashflow");
        assertEquals("[2026-07-30 1000000]", capital().toString());
        run("set loanexpireadjustrule none", "op calcashflow");
        assertEquals("[2026-07-31 1000000]", capital().toString());
    }

    @Test
    void floatingRateResetsSplitThePeriodsUnlessCalculatedOnce() {
        // The rate resets monthly from 02-15 and each reset moves off a non-working day to the
        // next one. With periodcallint, the interest is computed per part.
        loan("bqhbdqhx", "set term 6m", "set ratetype float", "set referencerate 51", "set basepoint 55",
                "set rateadjustdate 2026-02-15", "set rateadjustcycletype m", "set rateadjustcycle 1", "set rateresetadjustrule next",
                "set interestsettledplan 71", "set intcalmethod periodcallint", "op calcashflow");
        // 3.45% + 55bp = 4%; 2026-02-15 and 2026-03-15 are Sundays.
        assertEquals("[2026-02-16 4, 2026-03-16 4, 2026-04-15 4, 2026-05-15 4, 2026-06-15 4]",
                rows("rateadjustentry", "adjustdate", "adjustrate").toString());
        // Split at the resets, each part rounded: 32, 28 and 30 days on 1,000,000 x 4% / 360 = 3555.56 + 3111.11
        // + 3333.33 = 10000; then 30, 31 and 30 days = 3333.33 + 3444.44 + 3333.33 = 10111.10.
        assertEquals(3, host.view().getModel().getEntryEntity("incashflowtentry").get(0).getDynamicObjectCollection("incashflowtsubentry").size());
        assertEquals("[2026-04-15 10000, 2026-07-15 10111.1]", interest().toString());
        assertEquals("3111.11", ScriptHost.text(detail(0, 1).get("interestamount")));
        // With onecallint, each interest period keeps a single sub-row.
        run("set intcalmethod onecallint", "op calcashflow");
        assertEquals(1, host.view().getModel().getEntryEntity("incashflowtentry").get(0).getDynamicObjectCollection("incashflowtsubentry").size());
        // One part of 91 days: 1,000,000 x 4% x 91 / 360 = 10111.11.
        assertEquals("[2026-04-15 10000, 2026-07-15 10111.11]", interest().toString());
    }

    @Test
    void interestCardListsTheRowsOfTheChosenInterestRow() {
        // Row 2 is the third quarter. The checkinterest operation opens the detail card as a
        // modal.
        loan("bqhbdqhx", "set interestsettledplan 71", "op calcashflow", "select incashflowtentry 2", "op checkinterest");
        String out = run("show");
        assertTrue(out.contains("shown: mrm_intcaldetailcard [ADDNEW, Modal]"), out);
        // After moving to the card, its entry holds the one detail row of that quarter.
        out = run("child", "show");
        assertTrue(out.contains("entryentity: 1 rows"), out);
        assertTrue(out.contains("intereststartdate=2026-07-15 interestenddate=2026-10-15 interestdates=92 interestbalance=1000000 "
                + "interestrate=3.6 interestdays=360 interestamount=9200 interestway=forward currency=CNY"), out);
    }

    @Test
    void sofrCardAddsTheCompoundInterestOfLookBackPeriods() {
        // Adds SOFR and compound interest to the floating loan, then opens the card for row 1, the
        // second quarter.
        loan("bqhbdqhx", "set term 6m", "set ratetype float", "set referencerate 51", "set basepoint 55",
                "set rateadjustdate 2026-02-15", "set rateadjustcycletype m", "set rateadjustcycle 1", "set rateresetadjustrule next",
                "set issofrrate true", "set iscallcompint true", "set interestsettledplan 71", "op calcashflow",
                "select incashflowtentry 1", "op checkinterest", "child");
        // A SOFR deal opens a different card form.
        assertEquals("mrm_intcaldetailsofrcard", host.view().getFormShowParameter().getFormId());
        // 2026-05-15 to 06-15: 31 days on 1,000,000 x 4% / 360 = 3444.44, plus the 3333.33 accrued in the
        // quarter x 4% x 31 / 360 = 11.48; rate observed 5 working days before the start.
        String out = run("show");
        // 2026-05-15 is a Friday, so five working days back is Friday 05-08. The total 3455.92 is
        // 3444.44 + 11.48.
        assertTrue(out.contains("intereststartdate=2026-05-15 interestenddate=2026-06-15 interestdates=31 interestbalance=1000000 "
                + "interestrate=4 interestdays=360 interestamount=3444.44 interestway=postposition currency=CNY floatint=11.48 floatrate=4 "
                + "lasttotalint=3333.33 curtotalint=6789.26 confirmratedate=2026-05-08 lookdays=5 totalint=3455.92"), out);
    }
}
