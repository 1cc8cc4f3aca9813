/*
 * Seeds one shared fixture through the script host before each test of the subclasses: an
 * organisation, two currencies, a bank, three bank accounts, object types, draft data sources,
 * three conversion rules, an enabled rate draft configuration, loan and balance source bills, and
 * one finished rate draft and one finished foreign-exchange draft dated in the past. Subclasses
 * drive forms with run scripts, then read stored records back with load to check what a form or
 * operation saved. update changes a stored record outside any form the script has open, so a test
 * can alter data between two steps of a script.
 */
package kd.tmc.mrm.formplugin.draft;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;

import host.ScriptTestBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Base data, data sources, conversion rules, the rate draft configuration and source bills. */
abstract class DraftTestBase extends ScriptTestBase {
    /**
     * Field maps shared by rules R1 and R3 that copy the source id, bill number, org, currency and
     * drawn amount into a draft row; the text has no surrounding brackets because it is spliced
     * into a JSON array, and R1 appends further maps after a comma.
     */
    static final String LOAN_MAPS = "{\"targetfield\": \"sourcebillid\", \"sourcefield\": \"id\"}, {\"targetfield\": \"bizbillno\", \"sourcefield\": \"billno\"}, "
            + "{\"targetfield\": \"org\", \"sourcefield\": \"org\"}, {\"targetfield\": \"currency\", \"sourcefield\": \"currency\"}, {\"targetfield\": \"amount\", \"sourcefield\": \"drawamount\"}";

    /**
     * Gives today shifted by offset whole days as yyyy-MM-dd, so day(0) is today and day(1)
     * tomorrow; the long constant makes the product a long, so the multiplication cannot overflow
     * int.
     */
    static String day(int offset) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + offset * 86400000L));
    }

    @BeforeEach
    void seed() {
        // A1 holds only CNY, A2 holds CNY and USD with USD as its default, and A3 is closed; the
        // tests rely on this spread to check account look-up filters and the currency each account
        // fills in.
        run("data bos_org {\"id\": 1, \"number\": \"HQ\", \"name\": \"总部\"}",
                "data bd_currency {\"id\": 11, \"number\": \"CNY\", \"name\": \"人民币\"}",
                "data bd_currency {\"id\": 12, \"number\": \"USD\", \"name\": \"美元\"}",
                "data bd_finorginfo {\"id\": 21, \"number\": \"ICBC\", \"name\": \"工商银行\"}",
                "data am_accountbank {\"id\": 31, \"number\": \"A1\", \"openorg\": 1, \"bank\": 21, \"currency\": [11], \"defaultcurrency\": 11}",
                "data am_accountbank {\"id\": 32, \"number\": \"A2\", \"openorg\": 1, \"bank\": 21, \"currency\": [11, 12], \"defaultcurrency\": 12}",
                "data am_accountbank {\"id\": 33, \"number\": \"A3\", \"openorg\": 1, \"bank\": 21, \"currency\": [11], \"acctstatus\": \"closed\"}");
        // Registers each bill type as an object type so that bill type look-ups can offer it;
        // tm_forex and lc_present get data sources only in the test that adds them.
        for (String type : new String[]{"cfm_loanbill", "cfm_loanbill_b_l", "bei_bankbalance", "tm_forex", "lc_present"}) {
            run("data bos_objecttype {\"id\": \"" + type + "\", \"number\": \"" + type + "\", \"name\": \"" + type + "\"}");
        }
        // Sources 41, 42 and 49 are rate sources, and 49 is disabled; 43 and 44 are exchange-rate
        // sources. R1 keeps only loans with status C, so LN001 and LN003 pass and LN002 does not.
        // R3 keeps only loans not in CNY, so only LN003 passes. RC01 lists 41 with R1, and both 42
        // and the disabled 49 with R2. Drafts 900 and 901 serve as the parents of rows that the
        // tests add by hand.
        run("data mrm_draft_datasource {\"id\": 41, \"number\": \"DS01\", \"name\": \"银行借款\", \"type\": \"rate\", \"sourcebill\": \"cfm_loanbill_b_l\", \"botpbill\": \"cfm_loanbill\"}",
                "data mrm_draft_datasource {\"id\": 42, \"number\": \"DS02\", \"name\": \"银行余额\", \"type\": \"rate\", \"sourcebill\": \"bei_bankbalance\"}",
                "data mrm_draft_datasource {\"id\": 43, \"number\": \"DS03\", \"name\": \"外币借款\", \"type\": \"exrate\", \"sourcebill\": \"cfm_loanbill_b_l\", \"botpbill\": \"cfm_loanbill\"}",
                "data mrm_draft_datasource {\"id\": 44, \"number\": \"DS04\", \"name\": \"外币余额\", \"type\": \"exrate\", \"sourcebill\": \"bei_bankbalance\"}",
                "data mrm_draft_datasource {\"id\": 49, \"number\": \"DS09\", \"name\": \"停用\", \"type\": \"rate\", \"sourcebill\": \"bei_bankbalance\", \"enable\": \"0\"}",
                "data botp_convertrule {\"id\": \"R1\", \"number\": \"R1\", \"name\": \"借款取数\", \"source\": \"cfm_loanbill\", \"sourcelayout\": \"cfm_loanbill_b_l\", \"target\": \"mrm_rate_draft_data\", "
                        + "\"conditions\": [{\"field\": \"billstatus\", \"cp\": \"=\", \"value\": \"C\"}], \"fieldmaps\": [" + LOAN_MAPS
                        + ", {\"targetfield\": \"counterpartytype\", \"constvalue\": \"bd_finorginfo\"}, {\"targetfield\": \"counterparty\", \"sourcefield\": \"creditor\"}"
                        + ", {\"targetfield\": \"capcashflowentry.capdate\", \"sourcefield\": \"repayplan.repaydate\"}, {\"targetfield\": \"capcashflowentry.capamount\", \"sourcefield\": \"repayplan.repayamount\"}]}",
                "data botp_convertrule {\"id\": \"R2\", \"number\": \"R2\", \"name\": \"余额取数\", \"source\": \"bei_bankbalance\", \"target\": \"mrm_rate_draft_data\", \"fieldmaps\": ["
                        + "{\"targetfield\": \"sourcebillid\", \"sourcefield\": \"id\"}, {\"targetfield\": \"org\", \"sourcefield\": \"org\"}, {\"targetfield\": \"amount\", \"sourcefield\": \"amount\"}, "
                        + "{\"targetfield\": \"bankaccount\", \"sourcefield\": \"accountbank\"}, {\"targetfield\": \"counterparty\", \"sourcefield\": \"accountbank.bank\"}]}",
                "data botp_convertrule {\"id\": \"R3\", \"number\": \"R3\", \"name\": \"外币借款\", \"source\": \"cfm_loanbill\", \"sourcelayout\": \"cfm_loanbill_b_l\", \"target\": \"mrm_exrate_draft_data\", "
                        + "\"conditions\": [{\"field\": \"currency.number\", \"cp\": \"!=\", \"value\": \"CNY\"}], \"fieldmaps\": [" + LOAN_MAPS + "]}",
                "data mrm_rate_draft_cfg {\"number\": \"RC01\", \"entryentity\": [{\"sourcebill\": 41, \"ruleid\": \"R1\"}, {\"sourcebill\": 42, \"ruleid\": \"R2\"}, {\"sourcebill\": 49, \"ruleid\": \"R2\"}]}",
                "data cfm_loanbill_b_l {\"id\": 51, \"billno\": \"LN001\", \"billstatus\": \"C\", \"org\": 1, \"creditor\": 21, \"currency\": 11, \"drawamount\": 1000000, "
                        + "\"repayplan\": [{\"repaydate\": \"2026-01-10\", \"repayamount\": 400000}, {\"repaydate\": \"2027-01-10\", \"repayamount\": 600000}]}",
                "data cfm_loanbill_b_l {\"id\": 52, \"billno\": \"LN002\", \"billstatus\": \"A\", \"org\": 1, \"currency\": 11, \"drawamount\": 500000}",
                "data cfm_loanbill_b_l {\"id\": 53, \"billno\": \"LN003\", \"billstatus\": \"C\", \"org\": 1, \"currency\": 12, \"drawamount\": 200000}",
                "data bei_bankbalance {\"id\": 61, \"org\": 1, \"accountbank\": 31, \"currency\": 11, \"amount\": 520000}",
                "data mrm_rate_draft {\"id\": 900, \"billno\": \"RD20250310\", \"draftcreatetime\": \"2025-03-10\", \"draftstatus\": \"finish\"}",
                "data mrm_exrate_draft {\"id\": 901, \"billno\": \"ED20250310\", \"draftcreatedate\": \"2025-03-10\", \"draftstatus\": \"finish\"}");
    }

    static DynamicObject[] load(String entity, String field, Object value) {
        // Returns every record whose field equals value, ordered by id; tests index into the
        // result, such as rows[0], and rely on that order.
        return BusinessDataServiceHelper.load(entity, null, new QFilter(field, "=", value).toArray(), "id");
    }

    /** Changes a stored record as another user or process would. */
    static void update(String entity, Object pk, String field, Object value) {
        // Loads the record by primary key, sets the single field and saves it with the service
        // helper, not through any view the script has open.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, entity);
        obj.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }
}
