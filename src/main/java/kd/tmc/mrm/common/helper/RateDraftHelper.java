/*
 * Runs a data source's conversion rule to turn its source bill into unsaved draft business detail
 * rows. These rows are stamped as system data. For bank and account balances, they are reshaped
 * into a single principal cash flow. genExRateDraftDataExample applies this to every row of an
 * exchange-rate draft config. It replaces any previous example draft and saves a fresh one,
 * together with its detail rows numbered under the example bill number.
 */
package kd.tmc.mrm.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.mrm.common.enums.CounterPartyTypeEnum;

/**
 * 利率/汇率底稿取数帮助类：按数据源的转换规则把业务源单转为底稿业务明细
 */
public class RateDraftHelper {
    /** 系统取数生成的业务明细的数据来源 */
    public static final String BIZDATASOURCE_SYSTEM = "system";
    /** 汇率底稿配置预览生成的示例底稿编号 */
    private static final String EXAMPLE_BILLNO = "EXAMPLE";

    /**
     * 数据源的源单编码（number）及其转换规则所注册的源单编码（baseDataNumber）；数据源未指定规则源单时两者相同
     */
    public static Map<String, String> getSourceBillNumber(DynamicObject dataSource) {
        // sourcebill must be set. A null botpbill makes the rule source number equal to the source
        // bill number.
        String number = dataSource.getDynamicObject("sourcebill").getString("number");
        DynamicObject botpBill = dataSource.getDynamicObject("botpbill");
        Map<String, String> map = new HashMap<>(2);
        map.put("number", number);
        map.put("baseDataNumber", botpBill == null ? number : botpBill.getString("number"));
        return map;
    }

    /**
     * 用转换规则把数据源的源单转为未保存的底稿业务明细；规则不存在或已禁用时返回 null。
     * 活期存款/同业往来余额与手工录入一致：起息日取底稿日期，“投资”现金流为底稿日期加1天、金额为余额。
     */
    public static List<DynamicObject> convert(DynamicObject dataSource, String ruleId, Date draftDate) {
        // An empty rule id is treated the same as a missing rule.
        ConvertRuleElement rule = EmptyUtil.isEmpty(ruleId) ? null : ConvertMetaServiceHelper.loadRule(ruleId);
        if (rule == null || !rule.isEnabled()) {
            return null;
        }
        DynamicObject sourceBill = dataSource.getDynamicObject("sourcebill");
        String number = sourceBill.getString("number");
        // Converts by the source bill number with the loaded rule.
        List<DynamicObject> rows = ConvertServiceHelper.push(number, rule);
        for (DynamicObject row : rows) {
            row.set("billtype", sourceBill);
            // Converted rows are marked with status C and system as their data source.
            row.set("billstatus", "C");
            row.set("bizdatasource", BIZDATASOURCE_SYSTEM);
            // Only these two balance sources are reshaped. The other sources keep the cash flows
            // produced by the rule.
            if ("bei_bankbalance".equals(number) || "ifm_accountbalance".equals(number)) {
                row.set("startdate", draftDate);
                // bei_bankbalance counterparties are financial institutions. ifm_accountbalance
                // counterparties are organizations.
                row.set("counterpartytype", "bei_bankbalance".equals(number) ? CounterPartyTypeEnum.BD_FINORGINFO.getValue() : CounterPartyTypeEnum.BOS_ORG.getValue());
                DynamicObjectCollection capRows = row.getDynamicObjectCollection("capcashflowentry");
                // Replaces any converted cash flow rows with a single row. Its amount is the
                // converted balance, dated one day after the draft date.
                capRows.clear();
                DynamicObject capRow = capRows.addNew();
                capRow.set("capdate", DateUtils.getNextDay(draftDate, 1));
                capRow.set("capamount", row.get("amount"));
            }
        }
        return rows;
    }

    /**
     * 汇率底稿配置的取数预览：按配置各行的数据源及转换规则生成一张示例汇率底稿及其业务明细（替换上一次的示例）。
     * 返回 rateDraftId（示例底稿id），或 error（提示信息）。
     */
    public static Map<String, Object> genExRateDraftDataExample(DynamicObject cfg) {
        Map<String, Object> result = new HashMap<>(1);
        Date now = TcDateUtils.getCurrentTime();
        DynamicObject draft = BusinessDataServiceHelper.newDynamicObject("mrm_exrate_draft");
        draft.set("billno", EXAMPLE_BILLNO);
        draft.set("draftcreatedate", now);
        List<DynamicObject> dataRows = new ArrayList<>();
        DynamicObjectCollection rows = cfg.getDynamicObjectCollection("entryentity");
        // Row numbers in the error message are 1-based (i + 1).
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject dataSource = rows.get(i).getDynamicObject("sourcebill");
            List<DynamicObject> converted = dataSource == null ? null : convert(dataSource, rows.get(i).getString("ruleid"), now);
            // Returns before anything is deleted or saved, so a failed preview leaves the previous
            // example in place.
            if (converted == null) {
                result.put("error", ResManager.loadKDString("维度配置第%s行的数据源或转换规则不存在或已禁用。", "RateDraftHelper_0", "tmc-mrm-common", i + 1));
                return result;
            }
            // Each config row becomes one draft entry that records its data source and how many
            // rows it produced.
            DynamicObject entry = draft.getDynamicObjectCollection("entryentity").addNew();
            entry.set("datasource", dataSource);
            entry.set("count", converted.size());
            dataRows.addAll(converted);
        }
        // All drafts with the example bill number are replaced. Their detail rows are deleted
        // first, by draft id, and then the drafts themselves.
        QFilter exampleFilter = new QFilter("billno", "=", EXAMPLE_BILLNO);
        DynamicObjectCollection oldDrafts = QueryServiceHelper.query("mrm_exrate_draft", "id", exampleFilter.toArray());
        for (DynamicObject old : oldDrafts) {
            DeleteServiceHelper.delete("mrm_exrate_draft_data", new QFilter("exratedraft", "=", old.getLong("id")).toArray());
        }
        DeleteServiceHelper.delete("mrm_exrate_draft", exampleFilter.toArray());
        // The draft is saved before the detail rows so that they can refer to it. Its primary key
        // is returned afterwards.
        SaveServiceHelper.save(new DynamicObject[]{draft});
        for (int i = 0; i < dataRows.size(); i++) {
            dataRows.get(i).set("exratedraft", draft);
            // Detail bill numbers follow conversion order, e.g. EXAMPLE-1, EXAMPLE-2.
            dataRows.get(i).set("billno", EXAMPLE_BILLNO + "-" + (i + 1));
        }
        SaveServiceHelper.save(dataRows.toArray(new DynamicObject[0]));
        result.put("rateDraftId", draft.getPkValue());
        return result;
    }
}
