/*
 * Rebuilds the sensitivity detail rows for each bill in the save transaction. calculate gathers
 * foreign exposures, drops those it cannot price, then converts and simulates the rest and adds
 * one subtotal per org and currency. It then replaces the bill's stored rows and stamps the bill.
 * Exposures are merged by org, currency, direction and section, so several subjects of a stored
 * gap collapse into one row. Missing quotes abort the save with one message that lists every
 * unquoted pair.
 */
package kd.tmc.mrm.business.opservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.mrm.business.service.exrateopen.ExRateGapAnalysisModel;
import kd.tmc.mrm.business.service.scenariosimulation.ExScenarioSimulationService;
import kd.tmc.mrm.common.enums.ExScenarioMethodEnum;
import kd.tmc.mrm.common.helper.GapAnalysisHelper;
import kd.tmc.mrm.common.model.section.SectionCfgModel;

/**
 * 汇率敏感性分析保存服务：计算敏感性明细（mrm_exrate_sens_detail）并记录各输入的修改时间
 * Exposure: the stored details of the chosen FX gap analysis (use existing gap), or those the gap
 * model computes from the analysis object, subject system and sections; foreign amounts, outflows
 * negative, summed per org, currency, direction and gap section. Current exposure = amount x rate
 * of the bill's forex quote to the base currency; balance k = amount x simulated rate k of the
 * scenario at the section's start; P&L k = balance k - current exposure (2 dp each). One "sum" row
 * per org and currency adds up its rows. A define-method scenario covers only its currencies.
 */
public class ExRateSensitivitySaveService extends AbstractOperationServicePlugIn {
    private static final String DETAIL = "mrm_exrate_sens_detail";
    /**
     * Direction value of the subtotal rows, which also carry section index -1 and no section
     * title; ExRateSensitivityAnalysisModel reads only in and out rows, so subtotals never enter
     * its per-section sums.
     */
    private static final String SUM = "sum";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            calculate(bill);
        }
    }

    private void calculate(DynamicObject bill) {
        // A new bill gets its id first because newDetail copies the bill's primary key into
        // srcbillid, and old rows are deleted by that key; with id 0 the rows would not point at
        // this bill.
        if (bill.getLong("id") == 0L) {
            bill.set("id", DBServiceHelper.genGlobalLongId());
        }
        // The stored gap counts only when useexsitgap is set; with the flag on and no gap chosen,
        // the save fails with a message naming the exrategap field by its display name.
        DynamicObject gap = bill.getBoolean("useexsitgap") ? bill.getDynamicObject("exrategap") : null;
        if (bill.getBoolean("useexsitgap") && gap == null) {
            throw new KDBizException(ResManager.loadKDString("请先录入“%s”。", "Validator_0", "tmc-mrm-formplugin",
                    displayName(bill, "exrategap")));
        }
        DynamicObject analysisObj = bill.getDynamicObject("currentanalysisobj");
        DynamicObject forexQuote = bill.getDynamicObject("forexquote");
        DynamicObject baseCurrency = bill.getDynamicObject("basecurrency");
        DynamicObject scenario = bill.getDynamicObject("scenariosimulation");
        // The section config is loaded in full from mrm_section_cfg; its sections are measured
        // from the creation date of the analysis object's draft, the same date given to the
        // scenario service.
        DynamicObject sectionCfg = BusinessDataServiceHelper.loadSingle(bill.getDynamicObject("sectioncfg").getPkValue(), "mrm_section_cfg");
        Date draftDate = analysisObj.getDynamicObject("draft").getDate("draftcreatedate");
        SectionCfgModel sections = new SectionCfgModel(sectionCfg, draftDate);
        String[] titles = sections.getTitles();

        Collection<DynamicObject> exposures;
        // Stored gap rows are read by srcbill; otherwise the gap model computes unsaved details,
        // also keyed by subject, so both paths yield rows with the fields read below.
        if (gap != null) {
            exposures = Arrays.asList(BusinessDataServiceHelper.load("mrm_exrate_gap_detail",
                    "sectionindex,org,cashflowcurrency,direct,capcashflow,lncashflow", new QFilter("srcbill", "=", gap.getPkValue()).toArray()));
        } else {
            DynamicObject subjectSystem = BusinessDataServiceHelper.loadSingleFromCache(bill.getDynamicObject("subjectsystem").getPkValue(), "mrm_subject_system");
            ExRateGapAnalysisModel model = new ExRateGapAnalysisModel(forexQuote, analysisObj, subjectSystem, sectionCfg, baseCurrency);
            model.analysis(EntityMetadataCache.getDataEntityType(bill.getDataEntityType().getName()).getAppId());
            exposures = model.getGapAnalysisDetails().values();
        }

        ExScenarioSimulationService service = new ExScenarioSimulationService(scenario.getLong("id"), draftDate);
        // For a define-method scenario only currencies in the scenario's currency set are
        // analysed; other methods take every foreign currency.
        boolean define = ExScenarioMethodEnum.isDefine(scenario.getString("scenariomethod"));
        Set<Long> currencies = service.getCurrencySet();
        // Number of simulated rates per currency, taken from the scenario's simulation names;
        // results go to balance1..balanceN and pl1..plN.
        int simulateCount = service.getSimulateNameArr().length;
        Map<Long, BigDecimal> exRates = new HashMap<>();
        Set<String> tipPairs = new LinkedHashSet<>();
        Map<String, DynamicObject> details = new LinkedHashMap<>();
        for (DynamicObject exposure : exposures) {
            DynamicObject currency = exposure.getDynamicObject("cashflowcurrency");
            int index = exposure.getInt("sectionindex");
            // Skipped here are exposures already in the base currency, currencies outside a
            // define-method scenario, and sections beyond the current titles, for example a stored
            // gap built with more sections than this bill's config.
            if (currency.getPkValue().equals(baseCurrency.getPkValue()) || define && !currencies.contains(currency.getLong("id"))
                    || index >= titles.length) {
                continue;
            }
            BigDecimal exRate = GapAnalysisHelper.getExRate(forexQuote, currency, baseCurrency, exRates, tipPairs);
            // A null rate skips the exposure; the unquoted pair is left in tipPairs and fails the
            // save after the loop.
            if (exRate == null) {
                continue;
            }
            long orgId = exposure.getDynamicObject("org").getLong("id");
            String direct = exposure.getString("direct");
            // Key example: org 100, currency 7, direction out and section 2 give 100_7_out_2; the
            // first exposure for a key creates the row with its rate and section title.
            DynamicObject detail = details.computeIfAbsent(orgId + "_" + currency.getPkValue() + "_" + direct + "_" + index,
                    k -> newDetail(bill, orgId, currency, exRate, direct, index, titles[index]));
            // Capital and interest flows arrive already signed, with outflows negative, so the row
            // holds the net foreign amount.
            detail.set("gapamount", detail.getBigDecimal("gapamount").add(exposure.getBigDecimal("capcashflow"))
                    .add(exposure.getBigDecimal("lncashflow")));
        }
        // Checked after the loop so every unquoted pair is reported at once, joined by 、, together
        // with the quote's number.
        if (!tipPairs.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("货币对“%1$s”在外汇报价“%2$s”中未设置报价方式，请先设置。",
                    "GapAnalysisModel_5", "tmc-mrm-business"), String.join("、", tipPairs), forexQuote.getString("number")));
        }

        Map<String, DynamicObject> sums = new LinkedHashMap<>();
        for (DynamicObject detail : details.values()) {
            BigDecimal amount = detail.getBigDecimal("gapamount");
            BigDecimal exRate = detail.getBigDecimal("exrate");
            Long currencyId = detail.getDynamicObject("cashflowcurrency").getLong("id");
            // Example: an amount of -1000 at rate 6.5 gives a current exposure of -6500.00.
            BigDecimal current = amount.multiply(exRate).setScale(2, RoundingMode.HALF_UP);
            detail.set("reportgapamount", current);
            // Each scenario rate is taken at the start date of the row's section.
            Date sectionStart = sections.getSection(detail.getInt("sectionindex")).getLeftDate();
            for (int i = 1; i <= simulateCount; i++) {
                // Example: simulated rate 6.8 on -1000 gives a balance of -6800.00 and a P&L of
                // -6800.00 - (-6500.00) = -300.00.
                BigDecimal balance = amount.multiply(service.getSimulateExRate(currencyId, exRate, sectionStart, i)).setScale(2, RoundingMode.HALF_UP);
                detail.set("balance" + i, balance);
                detail.set("pl" + i, balance.subtract(current));
            }
            // One subtotal per org and currency, created from the first detail met and carrying
            // that detail's rate.
            DynamicObject sum = sums.computeIfAbsent(detail.getDynamicObject("org").getPkValue() + "_" + currencyId,
                    k -> newDetail(bill, detail.getDynamicObject("org").getLong("id"), detail.getDynamicObject("cashflowcurrency"), exRate, SUM, -1, null));
            // All five balance and P&L pairs are summed, whatever simulateCount is.
            for (String key : new String[]{"gapamount", "reportgapamount", "balance1", "pl1", "balance2", "pl2", "balance3", "pl3", "balance4", "pl4", "balance5", "pl5"}) {
                sum.set(key, sum.getBigDecimal(key).add(detail.getBigDecimal(key)));
            }
        }
        List<DynamicObject> rows = new ArrayList<>(details.values());
        rows.addAll(sums.values());
        // Old rows of this bill are deleted before the new ones are saved, so a re-save replaces
        // its results instead of duplicating them; both steps run in the save transaction.
        DeleteServiceHelper.delete(DETAIL, new QFilter("srcbillid", "=", bill.getPkValue()).toArray());
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));

        // Section titles are stored joined with _ and are split again by readers such as
        // ExRateSensitivityAnalysisModel.
        bill.set("amtcolumntitles", String.join("_", titles));
        // Each input's modifytime as stored at save time; gaptime stays null when exposures were
        // computed rather than read from a stored gap.
        bill.set("gaptime", gap == null ? null : modifyTime(gap));
        bill.set("currentanalysisobjtime", modifyTime(analysisObj));
        bill.set("forexquotetime", modifyTime(forexQuote));
        bill.set("scenariosimulationtime", modifyTime(scenario));
    }

    /**
     * Builds an unsaved detail row for this bill in the base currency; section rows pass their
     * direction and index, and subtotal rows pass sum, -1 and no title.
     */
    private static DynamicObject newDetail(DynamicObject bill, long orgId, DynamicObject currency, BigDecimal exRate, String inOrOut,
                                           int sectionIndex, String section) {
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(DETAIL);
        detail.set("srcbillid", bill.getPkValue());
        detail.set("org", orgId);
        detail.set("cashflowcurrency", currency.getPkValue());
        detail.set("entrycurrency", bill.getDynamicObject("basecurrency").getPkValue());
        detail.set("exrate", exRate);
        detail.set("inorout", inOrOut);
        detail.set("sectionindex", sectionIndex);
        detail.set("section", section);
        return detail;
    }

    /** 输入资料当前的修改时间 */
    private static Date modifyTime(DynamicObject input) {
        // Read from the database rather than from the in-memory object; null when no stored record
        // has that id.
        DynamicObject row = QueryServiceHelper.queryOne(input.getDataEntityType().getName(), "modifytime",
                new QFilter("id", "=", input.getPkValue()).toArray());
        return row == null ? null : row.getDate("modifytime");
    }

    private static String displayName(DynamicObject bill, String key) {
        return bill.getDataEntityType().getProperties().get(key).getDisplayName().getLocaleValue();
    }
}
