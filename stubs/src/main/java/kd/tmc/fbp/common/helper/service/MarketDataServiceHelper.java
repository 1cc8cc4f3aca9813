// Stand-in for the treasury library's market data service: forex prices from the quote rows of a
// forex quote (md_forexquote), the latest quote on or before the date.
package kd.tmc.fbp.common.helper.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;

public class MarketDataServiceHelper {
    /**
     * The quote of the pair ("USD/CNY") or of its reverse ("CNY/USD") in the forex quote; null when
     * the quote has neither.
     */
    public static ForexQuoteInfo getForexQuoteInfoWithoutThrow(Long forexQuoteId, String pair, Date date, String quoteType) {
        DynamicObject quote = forexQuoteId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(forexQuoteId, "md_forexquote");
        if (quote == null || pair == null || !pair.contains("/")) {
            return null;
        }
        String[] currencies = pair.split("/");
        String reverse = currencies[1] + "/" + currencies[0];
        DynamicObject best = null;
        for (DynamicObject row : quote.getDynamicObjectCollection("entryentity")) {
            String fxquote = row.getString("fxquote");
            Date quoteDate = row.getDate("quotedate");
            if ((pair.equals(fxquote) || reverse.equals(fxquote)) && (date == null || quoteDate == null || !quoteDate.after(date))
                    && (best == null || quoteDate != null && (best.getDate("quotedate") == null || quoteDate.after(best.getDate("quotedate"))))) {
                best = row;
            }
        }
        return best == null ? null : new ForexQuoteInfo(best.getString("fxquote"), best.getBigDecimal("buyprice"),
                best.getBigDecimal("sellprice"), best.getDate("quotedate"));
    }
}
