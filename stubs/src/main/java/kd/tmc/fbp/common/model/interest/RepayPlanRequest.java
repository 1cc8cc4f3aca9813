// Stand-in for the treasury library's repayment-plan request: the loan, its repayment way and scheme.
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;

public class RepayPlanRequest {
    private BigDecimal loanAmount;
    private Date loanDate;
    private Date expiredate;
    private DynamicObject repayScheme;
    private RepaymentWayEnum repayWay;
    private DynamicObject currency;
    private BigDecimal rate;

    public BigDecimal getLoanAmount() {
        return loanAmount;
    }

    public void setLoanAmount(BigDecimal loanAmount) {
        this.loanAmount = loanAmount;
    }

    public Date getLoanDate() {
        return loanDate;
    }

    public void setLoanDate(Date loanDate) {
        this.loanDate = loanDate;
    }

    public Date getExpiredate() {
        return expiredate;
    }

    public void setExpiredate(Date expiredate) {
        this.expiredate = expiredate;
    }

    /** The stage plan: its cycle, and its stages (term from the loan date, ratio of the amount). */
    public DynamicObject getRepayScheme() {
        return repayScheme;
    }

    public void setRepayScheme(DynamicObject repayScheme) {
        this.repayScheme = repayScheme;
    }

    public RepaymentWayEnum getRepayWay() {
        return repayWay;
    }

    public void setRepayWay(RepaymentWayEnum repayWay) {
        this.repayWay = repayWay;
    }

    public void setCurrency(DynamicObject currency) {
        this.currency = currency;
    }

    /** The annual rate in percent; equal instalments depend on it. */
    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }
}
