/*
 * Fills the tree entry "gapanalysisentity" with an exchange-rate gap report taken from a
 * precomputed analysis model. generateReport walks the subject system's tree rows and adds one row
 * per distinct subject. Under each one it adds child rows for that tree row's sub-subjects, each
 * with per-column amounts scaled by a unit plus their sum. The subject column first holds id
 * strings so parents can be found by id, and those are then rewritten to display names. A
 * net-exposure row is appended last, the top-level rows are expanded and tinted, and the amount
 * columns are captioned and shown or hidden to match the titles.
 */
package kd.tmc.mrm.formplugin.exrateopen;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.field.AmountEdit;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.mrm.business.service.exrateopen.ExRateGapAnalysisModel;
import kd.tmc.mrm.common.model.section.SectionCfgModel;

public class AbstractExRateGapAnalysisEdit extends AbstractTmcBillEdit {

    protected static final String AMOUNT = "amount";
    /**
     * Upper bound of the amount1..amountN columns handled by dealColumns; columns past the title
     * count, up to this bound, are hidden.
     */
    protected static final int MAX_AMT_ROW_COUNT = 50;

    /**
     * 生成报告
     * @param gapAnalysisModel ExRateGapAnalysisModel
     * @param subjectSystem DynamicObject
     * @param amtUnit 金额单位
     * @param titles 金额列的标题
     */
    protected void generateReport(ExRateGapAnalysisModel gapAnalysisModel, DynamicObject subjectSystem,
                                  BigDecimal amtUnit, String[] titles) {
        // 存放 subjectId 对应的 subjectName
        Map<Long, String> subjectId2SubjectName = new HashMap<>(10);
        // The localized name falls back to the default item when the current-locale value is
        // empty.
        for (DynamicObject subjectTreeEntryRow : subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
            String subjectName = ((OrmLocaleValue) subjectTreeEntryRow.getDynamicObject("subject").get("name")).getLocaleValue();
            if (EmptyUtil.isEmpty(subjectName)) {
                subjectName = ((OrmLocaleValue) subjectTreeEntryRow.getDynamicObject("subject").get("name")).getDefaultItem();
            }
            Long subjectId = subjectTreeEntryRow.getDynamicObject("subject").getLong("id");
            subjectId2SubjectName.put(subjectId, subjectName);
        }

        // 分录汇总行 index 的缓存 List
        List<Integer> totalRowIndexList = new ArrayList<>(8);

        DynamicObjectCollection treeEntryRows = subjectSystem.getDynamicObjectCollection("subjecttreeentry");

        getModel().deleteEntryData("gapanalysisentity");
        // Tracks subjects that already have a row, so a subject repeated in the tree, or listed
        // under several parents, appears only once.
        Set<Long> processedSubjects = new HashSet<>(8);
        for (DynamicObject row : treeEntryRows) {
            //处理科目
            Long subjectId = row.getDynamicObject("subject").getLong("id");
            String subjectIdStr = String.valueOf(subjectId);
            if (!processedSubjects.contains(subjectId)) {
                // Indexes of top-level rows are kept so they can be expanded and tinted later.
                int index = getModel().createNewEntryRow("gapanalysisentity");
                totalRowIndexList.add(index);
                // The id string is stored in the name column for now; both the parent search below
                // and the renaming loop after the main loop rely on it.
                getModel().setValue("subjectname",subjectIdStr, index);
                BigDecimal[] amounts = gapAnalysisModel.getResultData().get(subjectId);
                // 设置金额
                for (int i = 0; i < amounts.length; i++) {
                    this.getModel().setValue( AMOUNT + (i + 1), this.divide(amounts[i],amtUnit), index);
                }
                // Sums only non-null amounts: [100, null, 50] gives 150, and when every amount is
                // null the total stays null.
                BigDecimal totalAmt = Arrays.stream(amounts).filter(Objects::nonNull).reduce(BigDecimal::add).orElse(null);
                getModel().setValue("totalamt", this.divide(totalAmt, amtUnit), index);
                processedSubjects.add(subjectId);
            }
            //处理子科目
            List<Long> subSubjectIds = gapAnalysisModel.getSubSubjectsMap().get(row.getLong("id"));
            if (subSubjectIds != null) {
                int parentIndex = -1;
                // The parent row is found by scanning for its id string; if no row matches, this
                // row's children are skipped.
                for (int i = 0; i < getModel().getEntryEntity("gapanalysisentity").size(); i++) {
                    if (subjectIdStr.equals(getModel().getValue("subjectname", i))) {
                        parentIndex = i;
                        break;
                    }
                }

                if (parentIndex != -1) {
                    for (Long subSubjectId : subSubjectIds) {
                        if (processedSubjects.contains(subSubjectId)) {
                            continue;
                        }
                        // Each child is inserted under the parent row; a sub-subject that was
                        // already processed, as a top-level subject or under another parent, is
                        // skipped.
                        int childIndex = getModel().insertEntryRow("gapanalysisentity", parentIndex);
                        String subSubjectIdStr = String.valueOf(subSubjectId);
                        getModel().setValue("subjectname", subSubjectIdStr, childIndex);
                        BigDecimal[] amounts = gapAnalysisModel.getResultData().get(subSubjectId);
                        // 设置金额
                        for (int i = 0; i < amounts.length; i++) {
                            this.getModel().setValue( AMOUNT + (i + 1), this.divide(amounts[i],amtUnit), childIndex);
                        }
                        BigDecimal totalAmt = Arrays.stream(amounts).filter(Objects::nonNull).reduce(BigDecimal::add).orElse(null);
                        getModel().setValue("totalamt", this.divide(totalAmt, amtUnit), childIndex);

                        processedSubjects.add(subSubjectId);
                    }
                }
            }
        }

        // Replaces each stored id string with its name from the map built at the start. This runs
        // before the net-exposure row is added, since that row holds text rather than an id.
        for (int i = 0; i < this.getModel().getEntryRowCount("gapanalysisentity"); i++) {
            String subjectIdStr = (String) getModel().getValue("subjectname", i);
            String subjectName = subjectId2SubjectName.get(Long.valueOf(subjectIdStr));
            getModel().setValue("subjectname", subjectName, i);
        }

        //最后给 “净敞口” 行赋值
        this.setValue_totalRow(gapAnalysisModel.getResultData(), amtUnit, totalRowIndexList);

        // 展开表格
        TreeEntryGrid treeGrid = (TreeEntryGrid) this.getView().getControl("gapanalysisentity");
        int[] totalRowIndexArray = totalRowIndexList.stream().mapToInt(Integer::valueOf).toArray();
        treeGrid.expand(totalRowIndexArray);

        //缺口及净敞口底色 rgba(153,217,43,0.07)
        treeGrid.setRowBackcolor("rgba(153,217,43,0.07)", totalRowIndexArray);

        //处理列（标题、是否可见）
        this.dealColumns(titles);
    }

    //最后给 “净敞口” 行赋值
    private void setValue_totalRow(Map<Long, BigDecimal[]> resultData, BigDecimal amtUnit, List<Integer> totalRowIndexList){
        int index = getModel().createNewEntryRow("gapanalysisentity");
        totalRowIndexList.add(index);
        getModel().setValue("subjectname",
                ResManager.loadKDString("净敞口", "ExRateGapAnalysisModel_3", "tmc-mrm-business", new Object[0]), index);
        // The entry under TOTAL_ENTRY_ROW_ID supplies the net-exposure amounts, which are scaled
        // and summed like the subject rows.
        BigDecimal[] amounts = resultData.get(ExRateGapAnalysisModel.TOTAL_ENTRY_ROW_ID);
        // 设置金额
        for (int i = 0; i < amounts.length; i++) {
            this.getModel().setValue( AMOUNT + (i + 1), this.divide(amounts[i],amtUnit), index);
        }
        BigDecimal totalAmt = Arrays.stream(amounts).filter(Objects::nonNull).reduce(BigDecimal::add).orElse(null);
        getModel().setValue("totalamt", this.divide(totalAmt, amtUnit), index);
    }

    /**
     * Scales an amount to the display unit with two decimals, rounding half up: 12345.678 with a
     * unit of 1000 gives 12.35. A null amount stays null. amtUnit must be non-zero, because
     * BigDecimal.divide throws ArithmeticException on zero.
     */
    private BigDecimal divide(BigDecimal amount, BigDecimal amtUnit){
        if(amount == null){
            return null;
        }
        return amount.divide(amtUnit, 2, RoundingMode.HALF_UP);
    }

    /**
     * Columns are 1-based, so titles[i - 1] captions amount i. With 3 titles, amount1 to amount3
     * are captioned and shown and amount4 to amount50 are hidden. The slot index i - titles.length
     * - 1 puts amount4 in slot 0.
     */
    private void dealColumns(String[] titles) {
        String[] showColumnKeys = new String[titles.length];

        for (int i = 1; i <= titles.length; i++) {
            ((AmountEdit)this.getView().getControl("amount" + i)).setCaption(new LocaleString(SectionCfgModel.generateTitlesName(titles[i - 1])));
            showColumnKeys[i - 1] = "amount" + i;
        }

        this.getView().setVisible(true, showColumnKeys);
        if (MAX_AMT_ROW_COUNT > titles.length) {
            String[] hiddenColumnKeys = new String[MAX_AMT_ROW_COUNT - titles.length];

            for (int i = titles.length + 1; i <= MAX_AMT_ROW_COUNT; ++i) {
                hiddenColumnKeys[i - titles.length - 1] = "amount" + i;
            }

            this.getView().setVisible(false, hiddenColumnKeys);
        }
    }

}
