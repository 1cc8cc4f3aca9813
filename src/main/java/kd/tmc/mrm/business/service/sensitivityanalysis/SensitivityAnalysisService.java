package kd.tmc.mrm.business.service.sensitivityanalysis;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.mrm.business.service.scenariosimulation.ScenarioSimulationService;
import kd.tmc.mrm.common.enums.AnalysisObjTypeEnum;
import kd.tmc.mrm.common.enums.ScenarioTypeEnum;
import kd.tmc.mrm.common.helper.GapAnalysisHelper;

/**
 * <p> 利率敏感性分析服务 </p>
 * Per cash flow of the repricing gap: the flow reprices on its gap date; when that date falls in
 * the horizon (from the draft date to the evaluation end, the end itself when isContains) its
 * amount in the report currency (signed: inflow +, outflow -) earns interest from that date to the
 * end, actual/365. Before the scenario at the rate it reprices at, after it at that rate plus the
 * scenario's change for its reference rate and date. The change-only scenario type computes the
 * change alone: the rate before is 0, so before = 0 and after = change.
 */
public class SensitivityAnalysisService {
    private static final String OUT = "out";
    private static final BigDecimal DAYS_OF_YEAR = new BigDecimal(365);
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * 计算一个情景下各缺口明细的利息变动，填入对应的敏感性分析明细（同下标）；
     * 货币对无报价时记入 tipPairs。所有明细的利息变动都为0时返回true
     */
    public static boolean analysis(Set<String> tipPairs, Date draftDate, Date evaluateEndDate, boolean isContains,
                                   DynamicObject[] gapAnalysisDetails, DynamicObject[] senAnalysisDetails,
                                   ScenarioSimulationService scenarioSimulationService, long scenarioSimulationId, String scenarioType,
                                   DynamicObject reportCurrency, DynamicObject forexQuote) {
        // Change-only scenarios skip the curve lookup, so the base rate stays 0.
        boolean onlyChange = ScenarioTypeEnum.INTEREST_CHANGE.getValue().equals(scenarioType);
        // Rates are cached per currency for this call and shared across all details.
        Map<Long, BigDecimal> exRates = new HashMap<>();
        boolean isEmpty = true;
        // senAnalysisDetails is index-aligned with gapAnalysisDetails and must be at least as
        // long.
        for (int i = 0; i < gapAnalysisDetails.length; i++) {
            DynamicObject gapDetail = gapAnalysisDetails[i];
            DynamicObject senDetail = senAnalysisDetails[i];
            senDetail.set("scenariosimulationf7", scenarioSimulationId);
            boolean future = AnalysisObjTypeEnum.FUTURE.getValue().equals(gapDetail.getString("datatype"));
            DynamicObject data = gapDetail.getDynamicObject(future ? "predictdata" : "draftdata");
            // Each call appends a new row to the detail's entry.
            DynamicObject row = senDetail.getDynamicObjectCollection("entryentity").addNew();
            row.set("datatype", gapDetail.get("datatype"));
            row.set("draftdatatype", future ? "mrm_rate_predict_data" : "mrm_rate_draft_data");
            row.set("draftdata", data);
            row.set("entrycurrency", gapDetail.get("currency"));
            Date date = gapDetail.getDate("gapdate");
            row.set("gapdate", date);
            BigDecimal exRate = GapAnalysisHelper.getExRate(forexQuote, gapDetail.getDynamicObject("currency"), reportCurrency, exRates, tipPairs);
            BigDecimal amount = gapDetail.getBigDecimal("amount");
            // A null date counts as after the end. The check below then short-circuits before
            // date.before is reached.
            int toEnd = date == null ? 1 : date.compareTo(evaluateEndDate);
            // Out-of-horizon or unpriceable flows get all-zero amounts and leave isEmpty
            // unchanged.
            if (exRate == null || amount == null || toEnd > 0 || toEnd == 0 && !isContains || date.before(draftDate)) {
                setAmounts(row, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
                continue;
            }
            // Rounded to cents before the sign is applied, so an outflow of 100.005 gives -100.01.
            BigDecimal gapAmount = amount.multiply(exRate).setScale(2, RoundingMode.HALF_UP);
            if (OUT.equals(gapDetail.getString("subjecttype"))) {
                gapAmount = gapAmount.negate();
            }
            // Rounded to whole days so a daylight-saving hour cannot drop a day: 30 days less one
            // hour is 29.96, giving 30.
            long days = Math.round((evaluateEndDate.getTime() - date.getTime()) / 86400000d);
            DynamicObject referenceRate = data == null ? null : data.getDynamicObject("referencerate");
            Long referenceRateId = referenceRate == null ? null : referenceRate.getLong("id");
            BigDecimal change = scenarioSimulationService.getRateChange(referenceRateId, date);
            BigDecimal baseRate = onlyChange ? null : scenarioSimulationService.getBaseRate(referenceRateId, date);
            baseRate = baseRate == null ? BigDecimal.ZERO : baseRate;
            BigDecimal before = interest(gapAmount, baseRate, days);
            BigDecimal after = interest(gapAmount, baseRate.add(change), days);
            // Stored in basis points: a change of 0.25 percent gives 25.
            row.set("ratechange", change.movePointRight(2));
            setAmounts(row, gapAmount, before, after, after.subtract(before));
            // isEmpty stays true only if no row's interest changes.
            if (after.compareTo(before) != 0) {
                isEmpty = false;
            }
        }
        return isEmpty;
    }

    private static void setAmounts(DynamicObject row, BigDecimal gapAmount, BigDecimal before, BigDecimal after, BigDecimal change) {
        row.set("gapamount", gapAmount);
        row.set("beforeamount", before);
        row.set("afteramount", after);
        row.set("changeamt", change);
    }

    /** 金额 × 年利率(%) × 天数/365，保留两位 */
    private static BigDecimal interest(BigDecimal amount, BigDecimal ratePercent, long days) {
        // Example: 1,000,000 × 2.5 × 90 / 36,500 = 6164.38.
        return amount.multiply(ratePercent).multiply(new BigDecimal(days))
                .divide(HUNDRED.multiply(DAYS_OF_YEAR), 2, RoundingMode.HALF_UP);
    }
}
