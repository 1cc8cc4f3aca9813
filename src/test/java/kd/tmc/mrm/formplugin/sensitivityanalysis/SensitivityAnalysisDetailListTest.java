/*
 * Checks the detail list of an interest rate sensitivity bill calculated on the repricing gap. It
 * covers the gap link, the section captions and the before and after column captions. It also
 * covers the links from a detail row to its draft row, to its source bill and to the forecast, as
 * well as the bill-type filter choices. A change-only scenario drops the before and after columns
 * and shows the rate change and its effect instead.
 */
package kd.tmc.mrm.formplugin.sensitivityanalysis;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SensitivityAnalysisDetailListTest extends SensTestBase {

    @Test
    void sectionCaptionsAndLinksToTheGapTheDraftRowTheForecastAndTheSourceBill() {
        calc("[601]");
        String out = run("detail gapanalysis", "show");
        assertTrue(out.contains("shown: mrm_gap_analysis id=" + gapId + " [VIEW, Modal]"), out);
        out = run("op querydetail", "child", "show");
        assertTrue(out.contains("column section choices: [0d,30d,[)=【0，30d）, 30d,90d,[)=【30d，90d）]"), out);
        assertTrue(out.contains("beforeamount(变动前利息收支), afteramount(变动后利息收支)"), out);
        // rows: 存款 01-20, 存款 02-15, 借款 02-15, forecast 借款 03-10
        assertTrue(out.contains("[2] id="), out);
        assertTrue(out.contains("section=【30d，90d） subject.name=借款 subjecttype=out datatype=current draftdata.bizbillno=LOAN-1"), out);
        // Row 2 is loan draft 403, whose source bill is 9003. Row 3 is forecast 501, so the same
        // bizbillno link opens the predict data instead.
        out = run("link list viewdraftdata 2", "link list draftdata_bizbillno 2", "link list draftdata_bizbillno 3", "show");
        assertTrue(out.contains("shown: mrm_rate_draft_data id=403 [VIEW, MainNewTabPage]\nshown: cfm_loanbill_b_l id=9003 [VIEW, MainNewTabPage]\n"
                + "shown: mrm_rate_predict_data id=501 [VIEW, MainNewTabPage]"), out);
        out = run("f7 filtercontainerap draftdata.billtype.name");
        // The filter offers only the bill types of the gap's rows: the deposit and the loan.
        assertTrue(out.contains("f7 bos_objecttype: [cim_deposit, cfm_loanbill_b_l]"), out);
    }

    @Test
    void changeOnlyScenariosHideTheBeforeAndAfterColumns() {
        calc("[603]");
        String out = run("op querydetail", "child", "show");
        assertFalse(out.contains("beforeamount"), out);
        assertTrue(out.contains("ratechange(利率变动(BP)), changeamt(利息变动值)"), out);
    }
}
