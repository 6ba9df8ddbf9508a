/*
 * Plain data holder for merchant settings, with public fields and no behavior: tax, tips,
 * closeout, receipts, tenders, order types, address, locale and currency. The nested
 * MerchantGateway groups the payment-gateway and auth-server settings. Boxed Boolean, Integer and
 * Double fields can be null, while primitive fields default to false or 0, so readers must
 * null-check the boxed ones before unboxing.
 */
package com.calvotro.common.base;

import com.calvotro.core.api.order_types.OrderType;
import com.calvotro.core.api.tenders.MerchantTender;
import com.calvotro.core.api.tip_suggestions.TipSuggestion;
import com.calvotro.sdk.Currency;
import com.calvotro.sdk.Levelup;
import com.calvotro.sdk.OrderTitle;
import com.calvotro.sdk.api.CustomDiscount;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MerchantProperties {
  public Boolean removeTaxEnabled;

  public List<TipSuggestion> tipSuggestions;

  public Boolean showCloseoutOrders;
  public Boolean manualCloseout;
  public Boolean allowLocations;
  public Boolean tipsEnabled;
  public Boolean sendCloseoutEmail;
  public Integer summaryHour;
  public String name;
  /**
   * An Integer here, whereas LineItem keeps its summed tax rate as a Long.
   */
  public Integer taxRate;
  public Integer tipRateDefault;
  public String timeZone;
  public String id;
  public String receiptProperties;
  public String[] modules;
  public List<CustomDiscount> customDiscounts;
  public Boolean autoPrint;
  public Integer orderTitleMax;
  public OrderTitle orderTitle;
  public Double longitude;
  public String merchantPlanId;
  /**
   * Keyed by the sdk Currency type, not java.util.Currency.
   */
  public Map<Currency, Long> signatureThreshold;
  public Boolean paidAppsFree;
  public String vatTaxName;
  /**
   * Primitive, so it reads false when unset; vatTaxName holds the name to go with it.
   */
  public boolean isVat;
  public Locale locale;
  public Boolean cardNotPresentEnabled;
  public List<MerchantTender> tenders;
  public String abaAccountNumber;
  public String ddaAccountNumber;
  public String website;
  public String accountType;
  public boolean autoLogout;
  public String hardwareProfile;
  public Boolean hasDefaultEmployee;
  public Boolean cashBackEnabled;
  public String cashBackOptions;
  public Boolean groupLineItems;
  /**
   * Static nested type, so it can be built without a MerchantProperties instance; its gatewayInfo
   * and keyInfo maps hold free-form string pairs.
   */
  public static class MerchantGateway {
    public String authServerPrimary;
    public String authServerSecondary;
    public boolean authServerEnabled;
    public String paymentGatewayApi;
    public String closingTime;
    public String accountName;
    public String paymentProcessorName;
    public String resellerName;
    public String binWhitelist;
    public String mid;
    public String keyPrefix;
    public Boolean supportsTipping;
    public Boolean supportsTipAdjust;
    public String newBatchCloseEnabled;
    public Boolean supportsNakedCredit;
    public Boolean supportsMultiPayToken;
    public Map<String, String> gatewayInfo;
    public Map<String, String> keyInfo;
  }

  public MerchantGateway merchantGateway;

  public List<OrderType> orderTypes;

  public Double latitude;
  public Levelup levelUp;
  public String receiptLogoUrl;
  public String logoUrl;
  public String phoneNumber;
  public String supportEmail;
  public String supportPhone;
  public String appBillingSystem;
  public boolean resetOnReportingTime;
  public String marketingPreferenceText;
  public boolean stayInCategory;
  public Boolean alternateInventoryNames;
  public boolean marketingEnabled;
  /**
   * Kept alongside the split address1..address3, city, state and zip fields.
   */
  @Deprecated
  public String address;
  public String city;
  public String state;
  public String zip;
  public String address1;
  public String address2;
  public String address3;
  public boolean deleteOrders;
  public boolean notesOnOrders;
  /**
   * Primitive int, so it reads 0 when never set.
   */
  public int pinLength;
  public Currency defaultCurrency;
  public String country;
  public boolean onPaperTipSignatures;
  public Boolean updateStock;
  public Boolean trackStock;
  public Boolean isBillable;
  public Boolean allowClockOutWithOpenOrders;
  public Boolean logInClockInPrompt;
  public Boolean cashManagementEnabled;
}
