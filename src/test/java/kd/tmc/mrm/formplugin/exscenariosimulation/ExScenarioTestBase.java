package kd.tmc.mrm.formplugin.exscenariosimulation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import host.ScriptTestBase;
import kd.bos.dataentity.entity.DynamicObject;

/** Currencies CNY 11, USD 12, EUR 13, HKD 14; orgs 1 (CNY) and 2 (HKD); quote 31 with USD/CNY and CNY/EUR. */
abstract class ExScenarioTestBase extends ScriptTestBase {
    /**
     * Runs before each test, so every test starts with the same four currencies, two orgs and
     * quote 31.
     */
    @BeforeEach
    void seed() {
        // USD/CNY is quoted in CNY and CNY/EUR the other way round, so tests cover both
        // directions. No pair includes HKD.
        run("data bd_currency {\"id\": 11, \"number\": \"CNY\"}", "data bd_currency {\"id\": 12, \"number\": \"USD\"}",
                "data bd_currency {\"id\": 13, \"number\": \"EUR\"}", "data bd_currency {\"id\": 14, \"number\": \"HKD\"}",
                "data bos_org {\"id\": 1, \"number\": \"HQ\", \"basecurrency\": 11}",
                "data bos_org {\"id\": 2, \"number\": \"HK\", \"basecurrency\": 14}",
                "data md_forexquote {\"id\": 31, \"number\": \"FX1\", \"entryentity\": [{\"fxquote\": \"USD/CNY\", \"buyprice\": 7.1, "
                        + "\"sellprice\": 7.2}, {\"fxquote\": \"CNY/EUR\", \"buyprice\": 0.125, \"sellprice\": 0.128}]}");
    }

    /** Currencies C0, C1, ... with ids from 40. */
    protected void currencies(int count) {
        for (int i = 0; i < count; i++) {
            // Ids from 40 keep clear of the seeded currency ids 11 to 14.
            run("data bd_currency {\"id\": " + (40 + i) + ", \"number\": \"C" + i + "\"}");
        }
    }

    /** A stored scenario of org 1; rows is the JSON of its simulateentry rows. */
    protected void scenario(long id, String method, String form, int num, String rows) {
        // Every scenario here belongs to org 1 with currency 11, rank count 3 and no sections.
        // rows must be a JSON array.
        run("data mrm_ex_scenario_sim {\"id\": " + id + ", \"number\": \"S" + id + "\", \"name\": \"S\", \"org\": 1, \"currency\": 11, "
                + "\"scenariomethod\": \"" + method + "\", \"rankcount\": 3, \"sectiontype\": \"none\", \"simulateform\": \""
                + form + "\", \"simulatenum\": " + num + ", \"simulateentry\": " + rows + "}");
    }

    /** The values of a field in every row of an entry (of the focused section, for a sub-entry). */
    protected List<String> column(String entry, String field) {
        List<String> values = new ArrayList<>();
        for (DynamicObject row : host.view().getModel().getEntryEntity(entry)) {
            Object v = row.get(field);
            // Base-data values read as their number, and amounts lose trailing zeros, so 7.1000 is
            // listed as "7.1".
            values.add(v instanceof DynamicObject ? ((DynamicObject) v).getString("number")
                    : v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v));
        }
        return values;
    }

    protected static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so "7.1" matches 7.1000 where equals would not. A value that is
        // not a BigDecimal fails the cast.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " != " + actual);
    }
}
