/*
 * Holds shared script commands for the rate-open tests. SEED writes every base record the small
 * case needs, and BILL fills a new gap analysis bill with those inputs. Tests run SEED first,
 * because BILL and the calculation refer to the seeded ids: orgs 51/52, view 61, subject system
 * 31, objects 301/302, quote 81 and section config 201. Other tests add their own records or
 * commands after these to vary one input at a time.
 */
package kd.tmc.mrm.formplugin.rateopen;

/**
 * The small case the tests check by hand. Draft of 2026-01-01, sections [0,30d) [30d,90d) [90d,+∞):
 * 存款 (inflow): 1000 CNY on 01-20 → section 0; 100 USD on 02-15 at 7.1 → 710 in section 1.
 * 借款 (outflow): 500 CNY floating, reset 2025-11-15 every 3 months → repriced 02-15, section 1;
 * the forecast object's 300 CNY on 06-30 → section 2. Gap: 1000, 210, -300; total 910.
 */
public final class GapScript {
    /**
     * Format template for a subject's mapping_tag: a filterRow on billtype.name equal to the value
     * put in for %s. The quotes are escaped twice because the filter is itself a JSON string
     * nested inside a JSON command that sits in a Java literal.
     */
    static final String MAP = "\"{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"billtype.name\\\",\\\"compareType\\\":\\\"=\\\",\\\"baseDataIds\\\":[{\\\"value\\\":\\\"%s\\\"}]}]}\"";

    /**
     * Org 53 is disabled, and view 61 places BR under HQ. Quote 81 gives USD/CNY a buy price of
     * 7.1, which the case uses for 100 USD→710. Subject system 31 has an inflow parent and an
     * outflow parent, each with one leaf mapped to one bill type. Draft 41 holds data rows
     * 401–403, and current object 301 points at it. Forecast data 501 is not tied to a draft.
     */
    public static final String[] SEED = {
        "data bd_currency {\"id\": 1, \"number\": \"CNY\", \"name\": \"人民币\"}",
        "data bd_currency {\"id\": 2, \"number\": \"USD\", \"name\": \"美元\"}",
        "data bos_org {\"id\": 51, \"number\": \"HQ\", \"name\": \"总部\"}",
        "data bos_org {\"id\": 52, \"number\": \"BR\", \"name\": \"分公司\"}",
        "data bos_org {\"id\": 53, \"number\": \"OLD\", \"name\": \"停用\", \"enable\": \"0\"}",
        "data bos_org_viewschema {\"id\": 61, \"number\": \"V08\", \"name\": \"资金视图\", \"treetype\": \"08\"}",
        "data bos_org_structure {\"id\": 71, \"view\": 61, \"org\": 51}",
        "data bos_org_structure {\"id\": 72, \"view\": 61, \"org\": 52, \"parent\": 51}",
        "data bos_objecttype {\"id\": \"cim_deposit\", \"number\": \"cim_deposit\", \"name\": \"定期存款\"}",
        "data bos_objecttype {\"id\": \"cfm_loanbill_b_l\", \"number\": \"cfm_loanbill_b_l\", \"name\": \"银行借款\"}",
        "data md_forexquote {\"id\": 81, \"number\": \"FQ01\", \"entryentity\": [{\"fxquote\": \"USD/CNY\", \"buyprice\": 7.1, \"sellprice\": 7.2}]}",
        "data mrm_subject {\"id\": 21, \"number\": \"A\", \"name\": \"资产\"}",
        "data mrm_subject {\"id\": 22, \"number\": \"A01\", \"name\": \"存款\"}",
        "data mrm_subject {\"id\": 23, \"number\": \"L\", \"name\": \"负债\"}",
        "data mrm_subject {\"id\": 24, \"number\": \"L01\", \"name\": \"借款\"}",
        "data mrm_subject_system {\"id\": 31, \"number\": \"SYS\", \"name\": \"体系\", \"subjecttreeentry\": ["
            + "{\"id\": 311, \"subject\": 21, \"direct\": \"in\"},"
            + "{\"id\": 312, \"pid\": 311, \"subject\": 22, \"isleaf\": true, \"mapping_tag\": " + String.format(MAP, "cim_deposit") + "},"
            + "{\"id\": 313, \"subject\": 23, \"direct\": \"out\"},"
            + "{\"id\": 314, \"pid\": 313, \"subject\": 24, \"isleaf\": true, \"mapping_tag\": " + String.format(MAP, "cfm_loanbill_b_l") + "}]}",
        "data mrm_section_cfg {\"id\": 201, \"number\": \"SEC\", \"name\": \"区间\", \"sectionentry\": [{\"left\": 0, \"unit\": \"d\"}, {\"left\": 30, \"unit\": \"d\"}, {\"left\": 90, \"unit\": \"d\"}]}",
        "data mrm_rate_draft {\"id\": 41, \"billno\": \"D1\", \"draftcreatetime\": \"2026-01-01\"}",
        "data mrm_rate_draft_data {\"id\": 401, \"ratedraft\": 41, \"billtype\": \"cim_deposit\", \"org\": 51, \"currency\": 1, \"ratetype\": \"fixed\", "
            + "\"capcashflowentry\": [{\"capdate\": \"2026-01-20\", \"capamount\": 1000}]}",
        "data mrm_rate_draft_data {\"id\": 402, \"ratedraft\": 41, \"billtype\": \"cim_deposit\", \"org\": 52, \"currency\": 2, \"ratetype\": \"fixed\", "
            + "\"capcashflowentry\": [{\"capdate\": \"2026-02-15\", \"capamount\": 100}]}",
        "data mrm_rate_draft_data {\"id\": 403, \"ratedraft\": 41, \"billtype\": \"cfm_loanbill_b_l\", \"org\": 51, \"currency\": 1, \"ratetype\": \"float\", "
            + "\"rateadjustdate\": \"2025-11-15\", \"rateadjustcycle\": 3, \"rateadjustcycletype\": \"M\", \"capcashflowentry\": [{\"capdate\": \"2026-12-31\", \"capamount\": 500}]}",
        "data mrm_rate_predict_data {\"id\": 501, \"billtype\": \"cfm_loanbill_b_l\", \"org\": 51, \"currency\": 1, \"ratetype\": \"fixed\", "
            + "\"capcashflowentry\": [{\"capdate\": \"2026-06-30\", \"capamount\": 300}]}",
        "data mrm_analysisobj {\"id\": 301, \"number\": \"CUR\", \"org\": 51, \"objtype\": \"current\", \"draft\": 41}",
        "data mrm_analysisobj {\"id\": 302, \"number\": \"FUT\", \"org\": 51, \"objtype\": \"future\"}",
    };

    /** A new bill with every input of the small case. */
    public static final String[] BILL = {
        "open mrm_gap_analysis", "set billno GAP-1", "set org 51", "set orgview 61", "set subjectsystem 31",
        "set currentanalysisobj 301", "set futureanalysisobj [302]", "set forexquote 81", "set sectioncfg 201",
        "set reportcurrency 1", "set amtunit 1",
    };

    /**
     * Only the static arrays are used, so the class is never instantiated.
     */
    private GapScript() {
    }
}
