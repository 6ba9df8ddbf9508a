/*
 * Converts stored v2 payment records and their parts (card, vaulted card, line items, tax rates,
 * tender, service charge, DCC info) into v3 SDK payment objects, plus one conversion of a service
 * charge back to v2. getV3PaymentFromV2 is the entry point: it copies the record's flat fields and
 * then calls the other static helpers for each nested part. Each helper builds a new target object
 * by copying fields one at a time. The only shared state is the constant key list used to filter
 * card extras. Null handling differs between helpers: some return null for null input, while the
 * tender and DCC helpers read their argument's fields directly, so it must be non-null.
 */
package com.calvotro.common2.orders.v3;

import com.calvotro.common.base.PaymentRecordWrapper;
import com.calvotro.core.TxType;
import com.calvotro.core.api.payments.Payment;
import com.calvotro.core.api.payments.PaymentRecord;
import com.calvotro.core.api.servicecharge.ServiceChargeAmount;
import com.calvotro.core.api.taxrates.TaxableAmountRate;
import com.calvotro.sdk.v3.base.Reference;
import com.calvotro.sdk.v3.base.Tender;
import com.calvotro.sdk.v3.payments.CardTransaction;
import com.calvotro.sdk.v3.payments.CashAdvanceExtra;
import com.calvotro.sdk.v3.payments.DCCInfo;
import com.calvotro.sdk.v3.payments.LineItemPayment;
import com.calvotro.sdk.v3.payments.PaymentTaxRate;
import com.calvotro.sdk.v3.payments.Refund;
import com.calvotro.sdk.v3.payments.VaultedCard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ObjectConverter {
  /* This class has utility methods to handle the conversion from v2 payment classes to v3 payment classes. */

  // v2 card extra keys that are copied into the v3 card transaction extra
  public static final String[] CARD_TRANSACTION_EXTRAS = {
    "cvmResult", "applicationIdentifier", "applicationLabel", "availableOfflineSpendingAmount",
    "authorizingNetworkName", "routingIndicator", "signatureIndicator",
    "gerReceiptType", "gerConfigProductLabel", "gerTransactionType", "gerReceiptNumber",
    "gerTraceNumber", "gerOldTraceNumber", "gerTxDate", "gerTxTime", "gerCardPan",
    "gerCardSeqNumber", "gerExpirationDate", "gerCustomerPaymentDOL", "gerMerchantPaymentDOL",
    "gerConfigMerchantId", "gerHostResponsePrintDataBM60", "gerHostResponseAidParBMP53",
    "gerTerminalID",
    "aliPayTransId", "buyerUserId", "cnyTransAmount", "exchangeRate", "mac", "macKsn",
    "ipgTxId"};

  /**
   * returns v2 ServiceChargeAmount for v3 ServiceChargeAmount
   * @param v3ServiceChargeAmount the v3 obj
   * @return the v2 obj
   */
  public static ServiceChargeAmount getV2ServiceChargeAmountFromV3(com.calvotro.sdk.v3.payments.ServiceChargeAmount v3ServiceChargeAmount) {
    // A null v3 input gives a null result, and only the id and amount are carried over.
    ServiceChargeAmount serviceChargeAmount = null;
    if(v3ServiceChargeAmount != null){
      serviceChargeAmount = new ServiceChargeAmount();
      serviceChargeAmount.id = v3ServiceChargeAmount.getId();
      serviceChargeAmount.amount = v3ServiceChargeAmount.getAmount();
    }
    return serviceChargeAmount;
  }

  /**
   * Returns null for a null card; otherwise the card's extra map is built in two stages,
   * verification data first and then the whitelisted v2 extras.
   */
  public static CardTransaction getV3CardTransactionFromV2(PaymentRecord.Card card) {
    CardTransaction v3CardTransaction = null;
    if (card != null) {
      v3CardTransaction = new CardTransaction();
      v3CardTransaction.setAuthCode(card.authCode);
      if (card.type != null) {
        // convertEnum matches constants by name, so a v2 card type with no v3 constant of the same
        // name makes Enum.valueOf throw IllegalArgumentException.
        v3CardTransaction.setCardType(convertEnum(card.type, com.calvotro.sdk.v3.payments.CardType.class));
      }
      if (card.maskedPan != null) {
        // Keeps only the last four characters, e.g. a 16-character masked PAN becomes
        // substring(12, 16); a value of four or fewer characters is copied whole.
        v3CardTransaction.setLast4(card.maskedPan.length() > 4 ?
          card.maskedPan.substring(card.maskedPan.length() - 4, card.maskedPan.length()) : card.maskedPan);
      }

      if (card.verificationResponses != null) {
        Map<String, String> newV3extra;
        // Reuses an extra map already on the transaction if there is one, so entries in it are
        // kept rather than replaced.
        if (v3CardTransaction.isNotNullExtra()) {
          newV3extra = v3CardTransaction.getExtra();
        } else {
          newV3extra = new HashMap();
        }

        // Map.get returns null when no "cvv" response exists, so the key can be stored with a null
        // value; the whole response map is also serialized to a JSON string under "verification".
        newV3extra.put("cvv", card.verificationResponses.get("cvv"));
        newV3extra.put("verification", new JSONObject(card.verificationResponses).toString());
        v3CardTransaction.setExtra(newV3extra);
      }

      // Looking the map up again picks up the one just set by the verification step, so the copied
      // extras land in the same map as "cvv" and "verification" instead of overwriting them.
      Map<String, String> newV3extra;
      if (v3CardTransaction.isNotNullExtra()) {
        newV3extra = v3CardTransaction.getExtra();
      } else {
        newV3extra = new HashMap();
      }

      if (card.extra != null) {
        String name;
        // Only keys listed in CARD_TRANSACTION_EXTRAS are copied; any other v2 extra is dropped,
        // and a listed key that is absent is skipped rather than stored as null.
        for (int i = 0; i < CARD_TRANSACTION_EXTRAS.length; i++) {
          name = CARD_TRANSACTION_EXTRAS[i];
          if (card.extra.containsKey(name)) {
            newV3extra.put(name, card.extra.get(name));
          }
        }
      }
      // The map is set even when no verification data or extras were added, in which case it is
      // empty.
      v3CardTransaction.setExtra(newV3extra);

      v3CardTransaction.setReferenceId(card.referenceId);
      v3CardTransaction.setTransactionNo(card.transactionNo);
      // a pre-auth stays pending, everything else is closed
      if (card.txType != null && card.txType == TxType.PREAUTH) {
        v3CardTransaction.setState(com.calvotro.sdk.v3.payments.CardTransactionState.PENDING);
      } else {
        v3CardTransaction.setState(com.calvotro.sdk.v3.payments.CardTransactionState.CLOSED);
      }

      // The v3 entry type is looked up by name, so a value with no matching constant makes valueOf
      // throw instead of yielding null.
      v3CardTransaction.setEntryType(card.entryType != null ? com.calvotro.sdk.v3.payments.CardEntryType.valueOf(card.entryType) : null);
      if (card.txType != null) {
        v3CardTransaction.setType(convertEnum(card.txType, com.calvotro.sdk.v3.payments.CardTransactionType.class));
      }

      if (card.avsResult != null) {
        v3CardTransaction.setAvsResult(convertEnum(card.avsResult, com.calvotro.sdk.v3.payments.AVSResult.class));
      }
      v3CardTransaction.setCardholderName(card.cardholderName);
      v3CardTransaction.setToken(card.token);
      // Ends up null when the v2 card has no vaulted card or it fails the v2 validity check.
      v3CardTransaction.setVaultedCard(ObjectConverter.getV3VaultedCardFromV2(card.vaultedCard));
    }
    return v3CardTransaction;
  }

  /**
   * Returns null unless the v2 card is non-null and passes isValid; the expiration date is not a
   * field of its own but the "exp" entry of the card's extra map.
   */
  public static VaultedCard getV3VaultedCardFromV2(com.calvotro.core.api.payments.VaultedCard vc) {
    VaultedCard v3VaultedCard = null;
    if (vc != null && com.calvotro.core.api.payments.VaultedCard.isValid(vc)) {
      String first6 = vc.first6;
      String last4 = vc.last4;
      String name = vc.cardholderName;
      String expiry = vc.extra.get("exp");
      String token = vc.token;
      v3VaultedCard = new VaultedCard()
        .setFirst6(first6)
        .setLast4(last4)
        .setCardholderName(name)
        .setExpirationDate(expiry)
        .setToken(token);
    }
    return v3VaultedCard;
  }

  public static List<LineItemPayment> getV3LineItemPaymentFromV2(
    List<Payment.LineItem> v2LineItemPayments) {
    List<LineItemPayment> v3LineItemPayments = null;
    LineItemPayment v3LineItemPayment;
    // A null or empty input both give null here, unlike the tax rate helpers, which return an
    // empty list for empty input.
    if (v2LineItemPayments != null && !v2LineItemPayments.isEmpty()) {
      v3LineItemPayments = new ArrayList<>();
      for (Payment.LineItem v2lineItemPayment : v2LineItemPayments) {
        v3LineItemPayment = new LineItemPayment();
        v3LineItemPayment.setId(v2lineItemPayment.id);
        v3LineItemPayment.setPercentage(v2lineItemPayment.percentage);
        v3LineItemPayment.setBinName(v2lineItemPayment.binName);
        v3LineItemPayments.add(v3LineItemPayment);
      }

    }
    return v3LineItemPayments;
  }

  /**
   * Needs a non-null wrapper holding a record with a non-null merchant tender, since neither is
   * checked before their fields are read.
   */
  public static com.calvotro.sdk.v3.payments.Payment getV3PaymentFromV2(String orderId, PaymentRecordWrapper paymentRecordWrapper) {
    PaymentRecord paymentRecord = paymentRecordWrapper.getPaymentRecord();
    com.calvotro.sdk.v3.payments.Payment payment = new com.calvotro.sdk.v3.payments.Payment();
    payment.setId(paymentRecord.id);
    if (paymentRecord.card != null) {
      // A card payment becomes AUTH when its isAuth flag is set and SUCCESS otherwise; a payment
      // without a card is always SUCCESS.
      payment.setResult(paymentRecord.card.isAuth ? com.calvotro.sdk.v3.payments.Result.AUTH : com.calvotro.sdk.v3.payments.Result.SUCCESS);
    } else {
      payment.setResult(com.calvotro.sdk.v3.payments.Result.SUCCESS);
    }
    if (paymentRecord.paymentExtraData != null && paymentRecord.paymentExtraData.containsKey("cashAdvanceExtra")) {
      // The cash advance extra is present only when the record's extra data has the
      // "cashAdvanceExtra" key, and it is built from that stored value.
      CashAdvanceExtra cashAdvanceExtra = new CashAdvanceExtra(paymentRecord.paymentExtraData.get("cashAdvanceExtra"));
      payment.setCashAdvanceExtra(cashAdvanceExtra);
    }
    // The order and the employee are linked by id only, through Reference objects carrying nothing
    // else.
    payment.setOrder(new Reference().setId(orderId));
    payment.setAmount(paymentRecord.amount);
    payment.setCashTendered(paymentRecord.cashTendered);
    payment.setTaxAmount(paymentRecord.taxAmount);
    payment.setTipAmount(paymentRecord.tipAmount);
    payment.setCashbackAmount(paymentRecord.cashbackAmount);
    payment.setEmployee(new Reference().setId(paymentRecord.employeeId));
    payment.setCreatedTime(paymentRecord.timestamp);
    // All refunds are folded into one Refund holding the total, e.g. amountRefunded 500 gives a
    // single refund of 500; a zero or negative amount leaves the refunds unset.
    if (paymentRecord.amountRefunded > 0) {
      Refund refund = new Refund();
      refund.setAmount(paymentRecord.amountRefunded);
      if (paymentRecord.taxableAmountRefunds != null) {
        refund.setTaxableAmountRates(ObjectConverter.getV3TaxableAmountRatesFromV2(paymentRecord.taxableAmountRefunds));
      }
      payment.setRefunds(Collections.singletonList(refund));
    }
    payment.setExternalPaymentId(paymentRecord.externalPaymentId);
    payment.setOffline(paymentRecord.offline);
    PaymentRecord.Card card = paymentRecord.card;
    if (card != null) {
      payment.setCardTransaction(ObjectConverter.getV3CardTransactionFromV2(card));
    }
    // Not null-guarded: a record without a merchant tender makes getV3TenderFromV2 throw a
    // NullPointerException.
    payment.setTender(ObjectConverter.getV3TenderFromV2(paymentRecord.merchantTender));
    payment.setLineItemPayments(ObjectConverter.getV3LineItemPaymentFromV2(paymentRecord.lineItems));
    // Passes null through as null and an empty v2 list as an empty list.
    payment.setTaxRates(ObjectConverter.getV3PaymentTaxRatesFromV2(paymentRecord.taxableAmounts));
    if (paymentRecord.serviceChargeAmount != null) {
      payment.setServiceCharge(ObjectConverter.getV3ServiceChargeAmountFromV2(paymentRecord.serviceChargeAmount));
    }
    if (paymentRecord.dccInfo != null) {
      payment.setDccInfo(getV3DccInfoFromV2(paymentRecord.dccInfo));
    }
    return payment;
  }

  /**
   * Three cases: null input gives null, an empty list gives Collections.emptyList(), and otherwise
   * one PaymentTaxRate is produced per v2 entry, in the same order.
   */
  public static List<PaymentTaxRate> getV3PaymentTaxRatesFromV2(List<TaxableAmountRate> v2TaxableAmounts) {
    List<PaymentTaxRate> v3PaymentTaxRates;
    if (v2TaxableAmounts == null) {
      v3PaymentTaxRates = null;
    } else if (v2TaxableAmounts.isEmpty()) {
      // Collections.emptyList() is immutable, so callers cannot add entries to this result.
      v3PaymentTaxRates = Collections.emptyList();
    } else {
      v3PaymentTaxRates = new ArrayList<>(v2TaxableAmounts.size());
      PaymentTaxRate v3PaymentTaxRate;
      for (TaxableAmountRate taxableAmountRate : v2TaxableAmounts) {
        v3PaymentTaxRate = new PaymentTaxRate();
        v3PaymentTaxRate.setId(taxableAmountRate.id);
        v3PaymentTaxRate.setName(taxableAmountRate.name);
        v3PaymentTaxRate.setRate(taxableAmountRate.rate);
        v3PaymentTaxRate.setTaxableAmount(taxableAmountRate.taxableAmount);
        // The tax amount is set only when the v2 value is non-null, so the v3 object keeps its own
        // default otherwise.
        if (taxableAmountRate.taxAmount != null) {
          v3PaymentTaxRate.setTaxAmount(taxableAmountRate.taxAmount);
        }
        v3PaymentTaxRate.setIsVat(taxableAmountRate.isVat);
        v3PaymentTaxRates.add(v3PaymentTaxRate);
      }
    }
    return v3PaymentTaxRates;
  }

  /**
   * Same mapping and null/empty rules as getV3PaymentTaxRatesFromV2, but producing the taxable
   * amount rate type that refunds take.
   */
  public static List<com.calvotro.sdk.v3.payments.TaxableAmountRate> getV3TaxableAmountRatesFromV2(List<TaxableAmountRate> v2TaxableAmounts) {
    List<com.calvotro.sdk.v3.payments.TaxableAmountRate> v3TaxableAmountRates;
    if (v2TaxableAmounts == null) {
      v3TaxableAmountRates = null;
    } else if (v2TaxableAmounts.isEmpty()) {
      v3TaxableAmountRates = Collections.emptyList();
    } else {
      v3TaxableAmountRates = new ArrayList<>(v2TaxableAmounts.size());
      com.calvotro.sdk.v3.payments.TaxableAmountRate v3TaxableAmountRate;
      for (TaxableAmountRate taxableAmountRate : v2TaxableAmounts) {
        v3TaxableAmountRate = new com.calvotro.sdk.v3.payments.TaxableAmountRate();
        v3TaxableAmountRate.setId(taxableAmountRate.id);
        v3TaxableAmountRate.setName(taxableAmountRate.name);
        v3TaxableAmountRate.setRate(taxableAmountRate.rate);
        v3TaxableAmountRate.setTaxableAmount(taxableAmountRate.taxableAmount);
        if (taxableAmountRate.taxAmount != null) {
          v3TaxableAmountRate.setTaxAmount(taxableAmountRate.taxAmount);
        }
        v3TaxableAmountRate.setIsVat(taxableAmountRate.isVat);
        v3TaxableAmountRates.add(v3TaxableAmountRate);
      }
    }
    return v3TaxableAmountRates;
  }

  /**
   * Reads the argument's fields without a null check, so the caller must pass a non-null tender.
   */
  public static Tender getV3TenderFromV2(com.calvotro.core.api.tenders.MerchantTender v2merchantTender) {
    Tender v3MerchantTender = new Tender();
    v3MerchantTender.setId(v2merchantTender.id);
    v3MerchantTender.setEditable(v2merchantTender.editable);
    v3MerchantTender.setEnabled(v2merchantTender.enabled);
    v3MerchantTender.setInstructions(v2merchantTender.instruction);
    v3MerchantTender.setLabel(v2merchantTender.label);
    v3MerchantTender.setLabelKey(v2merchantTender.labelKey);
    v3MerchantTender.setOpensCashDrawer(v2merchantTender.opensCashDrawer);
    v3MerchantTender.setVisible(v2merchantTender.visible);
    return v3MerchantTender;
  }

  public static com.calvotro.sdk.v3.payments.ServiceChargeAmount getV3ServiceChargeAmountFromV2(ServiceChargeAmount v2ServiceChargeAmount) {
    com.calvotro.sdk.v3.payments.ServiceChargeAmount serviceChargeAmount = null;
    if(v2ServiceChargeAmount != null){
      serviceChargeAmount = new com.calvotro.sdk.v3.payments.ServiceChargeAmount();
      serviceChargeAmount.setId(v2ServiceChargeAmount.id);
      serviceChargeAmount.setAmount(v2ServiceChargeAmount.amount);
    }
    return serviceChargeAmount;
  }

  /**
   *
   * @param from The enum to convert
   * @param to The class to which to convert the enum
   */
  @SuppressWarnings("unchecked")
  private static <T extends Enum<T>> T convertEnum(Enum from, Class<T> to) {
    // Conversion is by constant name: the v3 constant with the same name as the v2 one is
    // returned, and a missing name makes Enum.valueOf throw IllegalArgumentException.
    return (from == null) ? null : Enum.valueOf(to, from.name());
  }

  /**
   * Reads the argument's fields without a null check; getV3PaymentFromV2 calls it only after
   * checking dccInfo is non-null.
   */
  public static DCCInfo getV3DccInfoFromV2(com.calvotro.core.api.dcc.DCCInfo dccInfo) {
    DCCInfo v3DccInfo = new DCCInfo();
    v3DccInfo.setExchangeRate(dccInfo.exchangeRate);
    v3DccInfo.setForeignAmount(dccInfo.foreignAmount);
    v3DccInfo.setExchangeRateSourceName(dccInfo.exchangeRateSourceName);
    v3DccInfo.setDccApplied(dccInfo.dccApplied);
    v3DccInfo.setInquiryRateId(dccInfo.inquiryRateId);
    v3DccInfo.setForeignCurrencyCode(dccInfo.foreignCurrencyCode);
    v3DccInfo.setMarginRatePercentage(dccInfo.marginRatePercentage);
    v3DccInfo.setExchangeRateSourceTimeStamp(dccInfo.exchangeRateSourceTimeStamp);
    return v3DccInfo;
  }
}
