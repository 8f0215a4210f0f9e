/*
 * Stores payment fields through plain setters; only the subtotal, which starts at zero, can be
 * read back.
 */
package com.paypal.android.MEP;

import java.math.BigDecimal;

/** Stand-in for the PayPal library's payment description (see PayPal). */
public class PayPalPayment {
	private BigDecimal subtotal = BigDecimal.ZERO;
	private String currencyType, recipient, merchantName, description, customID, ipnUrl, memo;
	private int paymentType;

	public BigDecimal getSubtotal() {
		return subtotal;
	}

	public void setSubtotal(BigDecimal subtotal) {
		this.subtotal = subtotal;
	}

	public void setCurrencyType(String currencyType) {
		this.currencyType = currencyType;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public void setPaymentType(int paymentType) {
		this.paymentType = paymentType;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setCustomID(String customID) {
		this.customID = customID;
	}

	public void setIpnUrl(String ipnUrl) {
		this.ipnUrl = ipnUrl;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}
}
