package com.adventnet.servicedesk.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;

/**
 * Currencies in use and the base currency's symbol. Costs are recorded in purchase orders; vendors
 * name the currency they bill in.
 */
public class CurrencyUtil {

	private static final Logger LOGGER = Logger.getLogger(CurrencyUtil.class.getName());

	/** Whether any cost has been recorded: any purchase order exists. */
	public boolean isCostEntryExist() throws DataAccessException {
		return !DataAccessUtil.getInstance().get("PurchaseOrder", null).isEmpty();
	}

	/** Whether the currency is the base currency or a vendor bills in it. */
	public boolean isCurrencyInUse(Long currencyId) throws DataAccessException {
		Criteria base = new Criteria(Column.getColumn("Currency", "CURRENCYID"), currencyId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("Currency", "ISBASECURRENCY"), Boolean.TRUE, QueryConstants.EQUAL));
		return !DataAccessUtil.getInstance().get("Currency", base).isEmpty() || !DataAccessUtil.getInstance()
				.get("VendorDefinition", new Criteria(Column.getColumn("VendorDefinition", "CURRENCYID"), currencyId, QueryConstants.EQUAL)).isEmpty();
	}

	/** Records the new base currency's symbol, in which costs are shown. */
	/** The id of the base currency. */
	public Long getBaseCurrencyID() throws DataAccessException {
		return (Long) DataAccessUtil.getInstance().get("Currency", new Criteria(Column.getColumn("Currency", "ISBASECURRENCY"), Boolean.TRUE, QueryConstants.EQUAL))
				.getFirstValue("Currency", "CURRENCYID");
	}

	public void updateBaseCurrency(String newSymbol, String oldSymbol) throws DataAccessException {
		if (newSymbol == null || newSymbol.isEmpty()) {
			return;
		}
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("BASE_CURRENCY_SYMBOL", "CURRENCY", newSymbol);
		LOGGER.log(Level.INFO, "Base currency symbol {0} replaces {1}", new Object[] { newSymbol, oldSymbol });
	}
}
