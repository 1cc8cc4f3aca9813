/*
 * Checks the currency and unit label on the home pane. When gap analyses exist, the label shows
 * the report currency name and amount unit of the one with the latest modify time. Otherwise it
 * keeps its designed text.
 */
package kd.tmc.mrm.formplugin.home;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import host.ScriptTestBase;
import kd.bos.form.control.Label;

class HomePanePluginTest extends ScriptTestBase {
    private String label() {
        return ((Label) host.view().getControl("currencyunitlabel")).getText();
    }

    @Test
    void labelShowsCurrencyAndUnitOfTheNewestGapAnalysis() {
        // Analysis 31 was modified later than 32, so its USD (美元) and unit 1000 (千元) win even
        // though its id is smaller.
        run("data bd_currency {\"id\": 1, \"number\": \"CNY\", \"name\": \"人民币\"}",
                "data bd_currency {\"id\": 2, \"number\": \"USD\", \"name\": \"美元\"}",
                "data mrm_gap_analysis {\"id\": 31, \"amtunit\": \"1000\", \"reportcurrency\": 2, \"modifytime\": \"2026-01-09\"}",
                "data mrm_gap_analysis {\"id\": 32, \"amtunit\": \"10000\", \"reportcurrency\": 1, \"modifytime\": \"2026-01-05\"}",
                "open mrm_homepane");
        assertEquals("币种：美元　|　货币单位：千元", label());
    }

    @Test
    void labelKeepsItsDesignedTextWithNoGapAnalysis() {
        // With no gap analysis seeded, the label keeps CNY and yuan.
        run("open mrm_homepane");
        assertEquals("币种：人民币　|　货币单位：元", label());
    }
}
