// Stand-in for the treasury library's forex quote of a currency pair: the pair as quoted and its prices.
package kd.tmc.fbp.common.model;

import java.math.BigDecimal;
import java.util.Date;

public class ForexQuoteInfo {
    private final String fxquote;
    private final BigDecimal buyPrice;
    private final BigDecimal sellPrice;
    private final Date quoteDate;

    public ForexQuoteInfo(String fxquote, BigDecimal buyPrice, BigDecimal sellPrice, Date quoteDate) {
        this.fxquote = fxquote;
        this.buyPrice = buyPrice;
        this.sellPrice = sellPrice;
        this.quoteDate = quoteDate;
    }

    /** The pair as the quote writes it, e.g. "USD/CNY"; the reverse of the asked pair for an indirect quote. */
    public String getFxquote() {
        return fxquote;
    }

    public BigDecimal getBuyPrice() {
        return buyPrice;
    }

    public BigDecimal getSellPrice() {
        return sellPrice;
    }
}
