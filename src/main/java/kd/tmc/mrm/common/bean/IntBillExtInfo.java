/*
 * Holds one interest settlement: its sequence, settlement date, total interest and the segment
 * details that make it up. Each nested detail is a span with constant principal and rate, fixed at
 * construction. Its compound-interest and look-back fields stay null until setCompound or
 * setConfirm fills them. The outer object stores the detail list reference as passed and returns
 * that same list, so the caller and any reader share it.
 */
package kd.tmc.mrm.common.bean;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.tmc.mrm.common.enums.CalcIntWayEnum;

/**
 * 结息单：一个结息日的利息及其分段计息明细
 */
public class IntBillExtInfo {
    /**
     * Sequence of the settlement; DepositHelper copies it into the seq column of each interest
     * cash-flow row.
     */
    private final int seq;
    private final Date bizDate;
    private final BigDecimal amount;
    /**
     * The same list object given to the constructor, so later additions by the caller show through
     * getExtDetails.
     */
    private final List<IntBillDetailExtInfo> extDetails;

    public IntBillExtInfo(int seq, Date bizDate, BigDecimal amount, List<IntBillDetailExtInfo> extDetails) {
        this.seq = seq;
        this.bizDate = bizDate;
        this.amount = amount;
        this.extDetails = extDetails;
    }

    public int getSeq() {
        return seq;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public List<IntBillDetailExtInfo> getExtDetails() {
        return extDetails;
    }

    /**
     * 计息明细：本金与利率不变的一段
     */
    public static class IntBillDetailExtInfo {
        private final int seq;
        private final Date beginDate;
        private final Date endDate;
        /**
         * Day count as supplied by the caller; nothing here derives it from beginDate and endDate
         * or checks that they agree.
         */
        private final int days;
        private final BigDecimal principle;
        private final BigDecimal rate;
        private final BigDecimal amount;
        /**
         * Whether this segment is priced forward or postposition; see CalcIntWayEnum.
         */
        private final CalcIntWayEnum intType;
        // 复利：期内已计利息（lasttotalint）按本段利率再计息（floatint）
        private BigDecimal floatInt;
        /**
         * The four compound fields are set only together, through setCompound.
         */
        private BigDecimal floatRate;
        private BigDecimal lastTotalInt;
        private BigDecimal curTotalInt;
        // 回溯：利率观察期及回溯天数
        private Date beginConfirmDate;
        private Date endConfirmDate;
        /**
         * Boxed so that null can mean no look-back data, unlike the primitive days above.
         */
        private Integer confirmDays;

        public IntBillDetailExtInfo(int seq, Date beginDate, Date endDate, int days, BigDecimal principle, BigDecimal rate,
                BigDecimal amount, CalcIntWayEnum intType) {
            this.seq = seq;
            this.beginDate = beginDate;
            this.endDate = endDate;
            this.days = days;
            this.principle = principle;
            this.rate = rate;
            this.amount = amount;
            this.intType = intType;
        }

        public int getSeq() {
            return seq;
        }

        public Date getBeginDate() {
            return beginDate;
        }

        public Date getEndDate() {
            return endDate;
        }

        public int getDays() {
            return days;
        }

        public BigDecimal getPrinciple() {
            return principle;
        }

        public BigDecimal getRate() {
            return rate;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public CalcIntWayEnum getIntType() {
            return intType;
        }

        public BigDecimal getFloatInt() {
            return floatInt;
        }

        public BigDecimal getFloatRate() {
            return floatRate;
        }

        public BigDecimal getLastTotalInt() {
            return lastTotalInt;
        }

        public BigDecimal getCurTotalInt() {
            return curTotalInt;
        }

        /**
         * Sets all four compound values in one call; until then every compound getter returns
         * null.
         */
        public void setCompound(BigDecimal floatInt, BigDecimal floatRate, BigDecimal lastTotalInt, BigDecimal curTotalInt) {
            this.floatInt = floatInt;
            this.floatRate = floatRate;
            this.lastTotalInt = lastTotalInt;
            this.curTotalInt = curTotalInt;
        }

        public Date getBeginConfirmDate() {
            return beginConfirmDate;
        }

        public Date getEndConfirmDate() {
            return endConfirmDate;
        }

        public Integer getConfirmDays() {
            return confirmDays;
        }

        /**
         * Sets the look-back window and its day count together; before this call all three getters
         * return null.
         */
        public void setConfirm(Date beginConfirmDate, Date endConfirmDate, Integer confirmDays) {
            this.beginConfirmDate = beginConfirmDate;
            this.endConfirmDate = endConfirmDate;
            this.confirmDays = confirmDays;
        }
    }
}
