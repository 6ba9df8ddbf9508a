/*
 * Static helpers that work out payment, tax, service-charge and refund figures for an order. They
 * do it by summing its payments and refunds or by asking OrderCalc for the order's totals, and
 * they also format receipt amounts, build card labels and copy customers onto orders. The amount
 * left to pay (total minus payments, plus refunds net of tips) decides each payment's share: a
 * payment that reaches it takes all the remaining tax or service charge, and a smaller one gets
 * the share OrderCalc computes for its amount. No state is shared between calls, and every
 * calculation builds a fresh OrderCalc from the order as it currently stands.
 */
package com.calvotro.common2.orders.v3;

import android.content.Context;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.message.SendReceipt;
import com.calvotro.common.orders.OrderManager;
import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common.util.EmailValidator;
import com.calvotro.core.api.taxrates.TaxableAmountRate;
import com.calvotro.core.internal.Lists;
import com.calvotro.core.internal.calc.Calc;
import com.calvotro.core.internal.calc.Decimal;
import com.calvotro.core.internal.calc.Price;
import com.calvotro.sdk.v3.base.Tender;
import com.calvotro.sdk.v3.base.TenderConstants;
import com.calvotro.sdk.v3.customers.Address;
import com.calvotro.sdk.v3.customers.Customer;
import com.calvotro.sdk.v3.customers.EmailAddress;
import com.calvotro.sdk.v3.customers.PhoneNumber;
import com.calvotro.sdk.v3.inventory.TaxRate;
import com.calvotro.sdk.v3.order.Discount;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.LineItemPercent;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.order.OrderCalc;
import com.calvotro.sdk.v3.payments.CardTransaction;
import com.calvotro.sdk.v3.payments.Credit;
import com.calvotro.sdk.v3.payments.Payment;
import com.calvotro.sdk.v3.payments.PaymentTaxRate;
import com.calvotro.sdk.v3.payments.Refund;
import com.calvotro.sdk.v3.payments.ServiceChargeAmount;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class OrderUtils {
  private static final String TAG = OrderUtils.class.getSimpleName();

  /**
   * Negates the share of the subtotal in calcAmount, so percentage discounts come out as negative
   * amounts.
   */
  private static final Decimal MINUS1 = new Decimal("-1");
  /**
   * Divisor that turns a whole-number percentage into a fraction.
   */
  private static final Decimal HUNDRED = new Decimal("100");

  private OrderUtils() {
  }

  /**
   * Sum the refunds, subtracting out any tip amounts
   *
   * @return the amount refunded without the tip
   */
  public static long amountRefundedWithoutTip(Order order) {
    // Each refund with an amount adds that amount, then subtracts the tip of every order payment
    // whose id matches the refund's payment id; e.g. a 1000 refund of a payment with a 150 tip
    // contributes 850. A refund with a null amount adds nothing and subtracts no tip.
    long amountRefundedWithoutTip = 0;
    if (order.isNotNullRefunds()) {
      for (Refund r : order.getRefunds()) {
        if (r.getAmount() != null) {
          amountRefundedWithoutTip += r.getAmount();
          for (Payment p : order.getPayments()) {
            if (p.getId().equals(r.getPayment().getId())) {
              amountRefundedWithoutTip -= calcTipAmount(p);
            }
          }
        }
      }
    }
    return amountRefundedWithoutTip;
  }

  /**
   * When both are set, the percentage wins over the amount. A percentage discount is the negated
   * share of the subtotal, rounded half up to whole cents: subtotal 1999 at 10 percent gives -1999
   * × 0.10 = -199.9, which rounds to -200. A null subtotal counts as 0, giving 0. A fixed amount
   * is returned as stored, with its sign unchanged.
   */
  public static long calcAmount(Discount discount, Long subtotal) {
    long amount = 0;
    if (discount.getPercentage() == null && discount.getAmount() == null) {
      // "Null" discount
      amount = 0;
    } else if (discount.getPercentage() != null) {
      Long subtotalValue = (subtotal != null) ? subtotal : 0;
      Decimal subDec = new Decimal(subtotalValue);
      Decimal per = Calc.divideFixedScale(new Decimal(discount.getPercentage()), HUNDRED);
      Decimal value = MINUS1.multiply(subDec).multiply(per).setScale(0, RoundingMode.HALF_UP);
      amount = value.longValue();
    } else {
      amount = discount.getAmount();
    }
    return amount;
  }

  /**
   * Payments are summed without tips and refunds are added back net of tips, so tips sit on
   * neither side. Example: total 5000, payments of 3000 and 2000, and one untipped refund of 1000
   * give 5000 - 5000 + 1000 = 1000. A result of 0 or below counts as fully paid in isComplete.
   */
  public static long getAmountLeftToPay(Order order) {
    long paymentTotal = 0;
    if (order.isNotNullPayments()) {
      for (Payment p : order.getPayments()) {
        paymentTotal += p.getAmount();
      }
    }
    return total(order) - paymentTotal + amountRefundedWithoutTip(order);
  }
  
  /**
   * Tax already collected is the payments' tax amounts minus the refunds' tax amounts, with each
   * null counted as 0. Example: order tax 500, payments carrying 300 and a refund returning 100
   * leave 500 - 200 = 300 to pay.
   */
  public static long getTaxLeftToPay(Order order) {
    long taxTotal = 0;
    if (order.isNotNullPayments()) {
      for (Payment p : order.getPayments()) {
        taxTotal += p.getTaxAmount() != null ? p.getTaxAmount() : 0;
      }
    }
    if (order.isNotEmptyRefunds()) {
      for (Refund r : order.getRefunds()) {
        taxTotal -= r.getTaxAmount() != null ? r.getTaxAmount() : 0;
      }
    }
    return tax(order) - taxTotal;
  }

  /**
   * Only the first customer is returned; the result is null when the list is null or empty.
   */
  public static Customer getCustomer(Order order) {
    List<Customer> customers = order.getCustomers();
    Customer customer = null;
    if(customers != null && !customers.isEmpty()) {
      customer = customers.get(0);
    }
    return customer;
  }

  /**
   * Returns the order discounts adjusted for a different subtotal.
   */
  public static List<Discount> getDiscountAdjustments(Order order, Long subtotal) {
    List<Discount> discounts = new ArrayList<Discount>();
    // Fixed-amount discounts are scaled by subtotal over the whole subtotal before refunds; e.g.
    // whole 4000, subtotal 1000 turns a -400 discount into about -100. The scale stays at one
    // hundred percent when subtotal is null, equals the whole subtotal, or the whole subtotal is
    // 0, which also avoids dividing by zero.
    long wholeSubtotal = subtotalBeforeRefunds(order);
    LineItemPercent percent = LineItemPercent.ONE_HUNDRED;
    if (subtotal != null && (subtotal.longValue() != wholeSubtotal) && (wholeSubtotal != 0)) {
      percent = new LineItemPercent(subtotal, wholeSubtotal);
    }
    if (order.isNotNullDiscounts()) {
      for (Discount d : order.getDiscounts()) {
        // New Discount objects are built, so setting the adjusted amount leaves the order's own
        // discounts unchanged.
        Discount newDiscount = new Discount();
        newDiscount.setAmount(d.getAmount());
        newDiscount.setPercentage(d.getPercentage());
        newDiscount.setName(d.getName());
        newDiscount.setId(d.getId());
        long amount = 0;
        if(d.getAmount() != null) {
          amount = percent.multiply(d.getAmount());
        } else {
          // newDiscount still carries the original percentage, so calcAmount recomputes the share
          // against the given subtotal. A discount with neither a percentage nor an amount yields
          // 0.
          amount = OrderUtils.calcAmount(newDiscount, subtotal);
        }
        newDiscount.setAmount(amount);
        discounts.add(newDiscount);
      }
    }
    return discounts;
  }

  /**
   * Returns the first payment with the given id. The result is null when the order or its payments
   * are null, when the id is null or empty, or when no id matches.
   */
  public static Payment getPaymentById(Order order, String paymentId) {
    Payment result = null;

    if (order != null) {
      List<Payment> payments = order.getPayments();
      if (payments != null && (!TextUtils.isEmpty(paymentId))) {
        for (Payment payment : payments) {
          if (payment.getId().equals(paymentId)) {
            result = payment;
            break;
          }
        }
      }
    }

    return result;
  }

  /**
   * A payment reaching the amount left to pay takes all service charge still outstanding, so any
   * difference between earlier proportional shares and the full charge falls on that final
   * payment.
   */
  public static ServiceChargeAmount getPaymentOrRemainingServiceChargeAmount(Order order, long amount) {
    return amount >= getAmountLeftToPay(order) ? getServiceChargeLeftToPay(order) : getPaymentServiceChargeAmount(order,amount);
  }

  /**
   * Given an amount obtains the amount the order would calculate for it as a serviceChargeAmount,
   * or null if the order has no service charge.
   */
  public static ServiceChargeAmount getPaymentServiceChargeAmount(Order order, long paymentAmount) {
    // Keeps only the service-charge part of OrderCalc's breakdown for this amount, tagged with the
    // order's service-charge id.
    ServiceChargeAmount serviceChargeAmount = null;

    if(order.getServiceCharge() != null) {
      OrderCalc orderCalc = new OrderCalc(order);
      Calc.PaymentDetails paymentDetails = orderCalc.getPaymentDetails(paymentAmount);
      serviceChargeAmount = new ServiceChargeAmount();
      serviceChargeAmount.setId(order.getServiceCharge().getId());
      serviceChargeAmount.setAmount(paymentDetails.serviceCharge.getCents());
    }

    return serviceChargeAmount;
  }

  /**
   * Outstanding charge is OrderCalc's full service charge minus what payments carried plus what
   * refunds returned. Example: a charge of 300, payments carrying 200 and a refund returning 50
   * leave 300 - 150 = 150. The result is null when the order has no service charge.
   */
  public static ServiceChargeAmount getServiceChargeLeftToPay(Order order) {
    ServiceChargeAmount serviceChargeAmount = null;

    if(order.getServiceCharge() != null) {
      long serviceChargePaid = 0;
      if(order.isNotEmptyPayments()) {
        for(Payment payment : order.getPayments()) {
          serviceChargePaid += payment.hasServiceCharge() ? payment.getServiceCharge().getAmount() : 0;
        }
      }

      if(order.isNotEmptyRefunds()) {
        for(Refund refund : order.getRefunds()) {
          serviceChargePaid -= refund.hasServiceChargeAmount() ? refund.getServiceChargeAmount().getAmount() : 0;
        }
      }

      long totalServiceCharge = new OrderCalc(order).getServiceCharge();

      serviceChargeAmount = new ServiceChargeAmount();
      serviceChargeAmount.setId(order.getServiceCharge().getId());
      serviceChargeAmount.setAmount(totalServiceCharge - serviceChargePaid);
    }

    return serviceChargeAmount;
  }



  /**
   * Adds the tax of every tax summary that OrderCalc produces for this amount over the given line
   * items, returning the total in cents.
   */
  public static long getPaymentTaxAmount(Order order, long amount, List<LineItem> lineItems) {
    Calc.PaymentDetails details = new OrderCalc(order).getPaymentDetails(amount, lineItems);
    Price totalTax = Price.ZERO;

    for (Calc.TaxSummary taxSummary : details.taxSummaries) {
      totalTax = totalTax.add(taxSummary.tax);
    }

    return totalTax.getCents();
  }

  public static long getPaymentOrRemainingTaxAmount(Order order, long amount) {
    return getPaymentOrRemainingTaxAmount(order, amount, order.getLineItems() );

  }

  /**
   * Uses the same split as getPaymentOrRemainingServiceChargeAmount: a payment that covers the
   * amount left to pay takes all remaining tax, and otherwise it gets the tax OrderCalc apportions
   * to the amount.
   */
  public static long getPaymentOrRemainingTaxAmount(Order order, long amount, List<LineItem> lineItems) {
    return amount >= getAmountLeftToPay(order) ? getTaxLeftToPay(order) : getPaymentTaxAmount(order, amount, lineItems);
  }

  public static List<TaxableAmountRate> getPaymentTaxableAmounts(Order order, long paymentAmount) {
    return getPaymentTaxableAmounts(order, paymentAmount, order.getLineItems());
  }

  public static List<TaxableAmountRate> getPaymentTaxableAmounts(Order order, long paymentAmount, List<LineItem> lineItems) {
    //Add calculated taxable rates from paymentAmount
    List<TaxableAmountRate> ta = getTaxableAmounts(order, paymentAmount, lineItems);
    //There is some aspect which is not included on taxAmounts. Corresponding tax amount should be included.
    long taxAdjustments = OrderUtils.getPaymentOrRemainingTaxAmount(order, paymentAmount, lineItems);
    // Check if the taxAdjustments is missing in any of taxAmounts, If so adjust it in one of taxAmounts,
    //which has taxableAmount greater than taxAdjustment.
    for (TaxableAmountRate t : ta) {
      // After this loop, taxAdjustments holds the expected tax not covered by the summaries; e.g.
      // expected 101 against summary taxes of 60 and 40 leaves 1.
      taxAdjustments -= t.taxAmount;
    }
    for (TaxableAmountRate t : ta) {
      // Applies only to orders explicitly flagged as non-VAT. The leftover moves into the first
      // rate whose taxable amount exceeds it: taxable drops and tax rises by the same amount, so
      // their sum stays the same. With a leftover of 1, taxable 600 and tax 60 become 599 and 61.
      // A negative leftover shifts the other way, and 0 changes nothing.
      if (order.isNotNullIsVat() && !order.getIsVat() && t.taxableAmount > taxAdjustments) {
        // Adjust taxableAmounts,taxAmounts and break to make sure tax and taxable is same but taxable is decreased
        // and tax is increased.
        t.taxableAmount = t.taxableAmount - taxAdjustments;
        t.taxAmount = t.taxAmount + taxAdjustments;
        // Stopping here means only one rate absorbs the leftover.
        break;
      }
    }
    return ta;
  }

  public static List<TaxableAmountRate> getTaxableAmounts(Order order, long paymentAmount, List<LineItem> lineItems) {
    // Each tax summary for the payment is matched by id to a TaxRate found among the given line
    // items. Summaries with no match are logged and left out of the result. VAT orders use the
    // gross amount, which includes tax, as the taxable base, and all other orders use the net
    // amount.
    Calc.PaymentDetails details = new OrderCalc(order).getPaymentDetails(paymentAmount, lineItems);
    List<TaxableAmountRate> taxableAmounts = Lists.newArrayList();
    for (Calc.TaxSummary taxSummary : details.taxSummaries) {
      TaxRate tr = LineItemUtils.findTaxRate(lineItems, taxSummary.taxRate.getId());
      if (tr != null) {
        long taxableAmount;
        long tax = taxSummary.tax.getCents();
        if (order.isNotNullIsVat() && order.getIsVat()) {
          taxableAmount = taxSummary.gross.getCents();
        } else {
          taxableAmount = taxSummary.net.getCents();
        }
        TaxableAmountRate taxRate = new TaxableAmountRate(tr.getId(), tr.getName(), tr.getRate(), taxableAmount);
        taxRate.isVat = order.getIsVat();
        taxRate.taxAmount = tax;
        taxableAmounts.add(taxRate);
      } else {
        ALog.w(OrderUtils.class, "Could not find TaxRate object for rate %s", taxSummary.taxRate.getId());
      }
    }
    return taxableAmounts;
  }


  public static String getTypeAndLastFour(Credit credit) {
    return getTypeAndLastFour(credit.getTender(), credit.getCardTransaction());
  }

  public static String getTypeAndLastFour(Payment payment) {
    return getTypeAndLastFour(payment.getTender(), payment.getCardTransaction());
  }

  /**
   * The label is the tender's own label, or an empty string when there is no tender. Credit or
   * debit tenders whose card has a type and last four digits get the form "<card type> <last4>
   * (<tender label>)".
   */
  private static String getTypeAndLastFour(Tender tender, CardTransaction card) {
    String label = "";
    if (tender != null) {
      label = tender.getLabel();
      if (TenderConstants.isCreditOrDebit(tender.getLabelKey())) {
        if (card != null) {
          if (card.getCardType() != null
              && !TextUtils.isEmpty(card.getLast4())) {
            label = String.format("%s %s (%s)", card.getCardType().name(), card.getLast4(), tender.getLabel());
          }
        }
      }
    }
    return label;
  }

  /**
   * Returns true as soon as any line item has a non-empty bin name.
   */
  public static boolean isBins(Order order) {
    if (order.isNotNullLineItems()) {
      for (LineItem lineItem : order.getLineItems()) {
        if (!TextUtils.isEmpty(lineItem.getBinName())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * An order is complete only with at least one line item, at least one payment or credit, and an
   * amount left to pay of 0 or below.
   */
  public static boolean isComplete(Order order) {
    return order.isNotNullLineItems() && order.getLineItems().size() > 0
        && (order.isNotEmptyPayments() || order.isNotEmptyCredits()) && OrderUtils.getAmountLeftToPay(order) <= 0;
  }

  public static boolean isLocked(Order order) {
    boolean isLocked = false;
    boolean credits = order.isNotEmptyCredits();
    boolean payments = order.isNotEmptyPayments();
    boolean refunds = order.isNotEmptyRefunds();
    boolean auths = order.isNotEmptyAuthorizations();
    // Any payment, authorization, credit or refund locks the order; an order with none of these is
    // not locked.
    isLocked = (payments || auths || credits || refunds);
    return isLocked;
  }

  public static boolean isQuickRefund(Order order) {
    // A quick refund is a manual-transaction order whose total is negative.
    return order.isNotNullManualTransaction()
        && order.getManualTransaction() && order.getTotal()<0;
  }

  /**
   * Given a list of line item ids, finds if all line items are printed or not
   *
   * @param order    The order holding the line items
   * @param itemIds  The list of line item ids to check if printed, or null to check all line items
   * @return          True if all of the line items in itemIds list have their printed flag set
   */
  public static boolean isAllItemsPrinted(Order order, List<String> itemIds) {
    // The result starts false, so an order without line items never counts as printed. Line items
    // whose id is not in itemIds are skipped, so an itemIds list that matches no line item yields
    // true.
    boolean allPrinted = false;
    List<LineItem> items = order.getLineItems();
    if (items != null && !items.isEmpty()) {
      allPrinted = true;
      for (LineItem li : order.getLineItems()) {
        if (itemIds != null && !itemIds.contains(li.getId())) {
          continue;
        }
        if (!li.getPrinted()) {
          allPrinted = false;
          break;
        }
      }
    }
    return allPrinted;
  }

  public static void sendSMSReceipt(Context context, Order order, String phoneNumber, boolean marketingAllowed, String paymentId, String refundId, String creditId) {
    // The request carries the phone number in place of an email address and is queued through
    // OrderManager.
    SendReceipt.SendReceiptRequest req = SendReceipt.createRequest(order.getId(), null, phoneNumber, marketingAllowed, paymentId, refundId, creditId);
    OrderManager.queueSendReceipt(context, req);
  }

  /**
   * Queues an email receipt if the address is valid.
   *
   * @return true if the receipt was queued
   */
  public static boolean validateAndSendEmailReceipt(Context context, Order order, String email, boolean marketingAllowed, String paymentId, String refundId, String creditId) {
    boolean sent = false;
    // An address the validator rejects queues nothing and returns false.
    if (EmailValidator.getInstance().isValid(email)) {
      SendReceipt.SendReceiptRequest req = SendReceipt.createRequest(order.getId(), email, null, marketingAllowed, paymentId, refundId, creditId);
      OrderManager.queueSendReceipt(context, req);
      sent = true;
    }
    return sent;
  }

  public static long subtotal(Order order) {
    return subtotal(order, order.getLineItems());
  }

  public static long subtotal(Order order, List<LineItem> lineItems) {
    return new OrderCalc(order).getLineSubtotal(lineItems);
  }

  public static long subtotalBeforeRefunds(Order order) {
    // Subtotal of all line items as it stood before refunds; getDiscountAdjustments uses it as the
    // base for scaling discounts.
    return new OrderCalc(order).getLineSubtotalBeforeRefunds(order.getLineItems());
  }

  public static long tax(Order order) {
    // These one-line getters each build a new OrderCalc, so every call recomputes from the order's
    // current state.
    return new OrderCalc(order).getTax();
  }

  public static long tip(Order order) {
    return new OrderCalc(order).getTip();
  }

  public static long total(Order order) {
    return total(order, order.getLineItems());
  }

  public static long total(Order order, List<LineItem> lineItems) {
    return new OrderCalc(order).getTotal(lineItems);
  }

  public static String totalString(Order order) {
    // Currency.getInstance throws IllegalArgumentException for a currency code it does not
    // recognise.
    return CurrencyUtils.longToAmountString(Currency.getInstance(order.getCurrency()), total(order));
  }

  public static long calcTipAmount(Payment p) {
    // A null tip counts as 0.
    return p.isNotNullTipAmount() ? p.getTipAmount() : 0;
  }

  public static long amountWithTip(Payment p) {
    // Returns the amount plus the tip; e.g. 1000 with a 150 tip gives 1150.
    return p.getAmount() + calcTipAmount(p);
  }

  public static void setCustomer(Order order, com.calvotro.common.base.Customer customer) {
    // Appends a v3 copy of the given customer unless the order already holds a customer with the
    // same id. The existing list is copied and the new list is set back on the order. Only the
    // first address, phone number and email address are carried over. A customer with a null id is
    // always appended, because a null id never matches.
    List<Customer> customers;
    if(order.isNotNullCustomers()) {
     customers = new ArrayList<>(order.getCustomers());
    } else {
      customers = new ArrayList<>();
    }
    for(Customer customerV3 : customers) {
      if (customerV3.getId() != null && customerV3.getId().equals(customer.id)) {
        // Duplicate id: the order is left untouched.
        return;
      }
    }
    Customer customerV3 = new Customer();
    customerV3.setId(customer.id);
    customerV3.setFirstName(customer.firstName);
    customerV3.setLastName(customer.lastName);
    customerV3.setMarketingAllowed(customer.marketingAllowed);
    if (customer.addresses != null && !customer.addresses.isEmpty()) {
      com.calvotro.common.base.Customer.Address address = customer.addresses.get(0);
      List<Address> addresses = new ArrayList<>();
      Address addressV3 = new Address();
      addressV3.setAddress1(address.address1);
      addressV3.setAddress2(address.address2);
      addressV3.setAddress3(address.address3);
      addressV3.setCity(address.city);
      addressV3.setState(address.state);
      addressV3.setCountry(address.country);
      addressV3.setZip(address.zip);
      addresses.add(addressV3);
      customerV3.setAddresses(addresses);
    }
    if (customer.phoneNumbers != null && !customer.phoneNumbers.isEmpty()) {
      com.calvotro.common.base.Customer.PhoneNumber phone = customer.phoneNumbers.get(0);
      List<PhoneNumber> phoneNumbers = new ArrayList<>();
      PhoneNumber phoneNumberV3 = new PhoneNumber();
      phoneNumberV3.setPhoneNumber(phone.phoneNumber);
      phoneNumbers.add(phoneNumberV3);
      customerV3.setPhoneNumbers(phoneNumbers);
    }
    if (customer.emailAddresses != null && !customer.emailAddresses.isEmpty()) {
      com.calvotro.common.base.Customer.EmailAddress email = customer.emailAddresses.get(0);
      List<EmailAddress> emailAddresses = new ArrayList<>();
      EmailAddress emailAddressV3 = new EmailAddress();
      emailAddressV3.setEmailAddress(email.emailAddress);
      emailAddresses.add(emailAddressV3);
      customerV3.setEmailAddresses(emailAddresses);
    }
    customers.add(customerV3);
    order.setCustomers(customers);
  }

  public static long amountRefunded(Payment payment) {
    List<Refund> refunds = payment.getRefunds();
    // Refunds with a null amount are skipped, and a payment without refunds gives 0.
    long amountRefunded = 0;
    if (refunds != null && !refunds.isEmpty()) {
      for (Refund refund : refunds) {
        if (refund.isNotNullAmount()) {
          amountRefunded += refund.getAmount();
        }
      }
    }
    return amountRefunded;
  }

  public static long amountAfterRefunds(Payment payment) {
    // Returns the payment amount minus the sum of its refunds' amounts.
    return payment.getAmount() - amountRefunded(payment);
  }

  public static ServiceChargeAmount calcualteRefundServiceChargeAmount(Order order, long amountBeingRefunded, long totalAmount) {
    // The refund's share is the service charge for totalAmount scaled by amountBeingRefunded /
    // totalAmount. The ratio is rounded half up to two decimals first: refunding 333 of 1000 gives
    // 0.33, and a 150 charge yields 49.5, which rounds to 50. The result is null when there is no
    // charge, the charge is unset or zero, or totalAmount is 0, which also keeps the division from
    // failing.
    ServiceChargeAmount paymentServiceChargeAmount = getPaymentServiceChargeAmount(order, totalAmount);
    ServiceChargeAmount refundServiceChargeAmount = null;

    if(paymentServiceChargeAmount != null && paymentServiceChargeAmount.isNotNullAmount() && paymentServiceChargeAmount.getAmount() != 0 && totalAmount != 0) {
      Decimal serviceChargeInDec = new Decimal(paymentServiceChargeAmount.getAmount());
      Decimal subInDec           = new Decimal(amountBeingRefunded);
      Decimal totalInDec         = new Decimal(totalAmount);
      Decimal per                = subInDec.divide(totalInDec, 2, RoundingMode.HALF_UP);
      Decimal value              = serviceChargeInDec.multiply(per).setScale(0, RoundingMode.HALF_UP);

      refundServiceChargeAmount = new ServiceChargeAmount();
      refundServiceChargeAmount.setId(paymentServiceChargeAmount.getId());
      refundServiceChargeAmount.setAmount(value.longValue());
    }

    return refundServiceChargeAmount;
  }

  public static List<com.calvotro.sdk.v3.payments.TaxableAmountRate> remainingTaxableAmounts(Payment payment) {
    // Copies each of the payment's tax rates, then subtracts every refund's taxable and tax
    // amounts for the matching id, clamping each at 0. Several refunds of one rate subtract in
    // turn; e.g. 1000/80 less refunds of 400/32 and 700/56 leaves 0/0. The result is null when the
    // payment has no tax-rate list.
    List<com.calvotro.sdk.v3.payments.TaxableAmountRate> newTaxableAmounts = null;

    if (payment.getTaxRates() != null) {
      List<com.calvotro.sdk.v3.payments.TaxableAmountRate> taxableAmountRefunds = getTaxableAmountRefunds(payment);

      // Convert the original PaymentTaxRate's to TaxableAmountRate's
      newTaxableAmounts = new ArrayList<com.calvotro.sdk.v3.payments.TaxableAmountRate>(payment.getTaxRates().size());
      for (PaymentTaxRate paymentTaxRate : payment.getTaxRates()) {
        com.calvotro.sdk.v3.payments.TaxableAmountRate taxableAmountRate = new com.calvotro.sdk.v3.payments.TaxableAmountRate();
        taxableAmountRate.setId(paymentTaxRate.getId());
        // isVat and taxAmount are copied only when set on the source rate.
        if (paymentTaxRate.isNotNullIsVat()) {
          taxableAmountRate.setIsVat(paymentTaxRate.getIsVat());
        }
        taxableAmountRate.setTaxableAmount(paymentTaxRate.getTaxableAmount());
        taxableAmountRate.setRate(paymentTaxRate.getRate());
        if (paymentTaxRate.isNotNullTaxAmount()) {
          taxableAmountRate.setTaxAmount(paymentTaxRate.getTaxAmount());
        }
        taxableAmountRate.setName(paymentTaxRate.getName());
        newTaxableAmounts.add(taxableAmountRate);
      }

      // Now update the new ones with the changes from the refunds.
      for (com.calvotro.sdk.v3.payments.TaxableAmountRate refundRate : taxableAmountRefunds) {
        for (com.calvotro.sdk.v3.payments.TaxableAmountRate newAmount : newTaxableAmounts) {
          if (refundRate.getId().equals(newAmount.getId())) {
            long remainingTaxableAmount = newAmount.getTaxableAmount() - refundRate.getTaxableAmount();
            long remainingTaxAmount = newAmount.getTaxAmount() - refundRate.getTaxAmount();
            newAmount.setTaxableAmount(Math.max(remainingTaxableAmount, 0L));
            newAmount.setTaxAmount(Math.max(remainingTaxAmount, 0L));
          }
        }
      }
    }

    return newTaxableAmounts;
  }

  public static List<com.calvotro.sdk.v3.payments.TaxableAmountRate> getTaxableAmountRefunds(Payment payment) {
    // Collects the taxable-amount rates of all the payment's refunds into one new list, which is
    // empty when there are no refunds.
    List<com.calvotro.sdk.v3.payments.TaxableAmountRate> taxableAmountRates = new ArrayList<com.calvotro.sdk.v3.payments.TaxableAmountRate>();
    if (payment.isNotNullRefunds()) {
      for (Refund r : payment.getRefunds()) {
        if (r.isNotNullTaxableAmountRates()) {
          taxableAmountRates.addAll(r.getTaxableAmountRates());
        }
      }
    }

    return taxableAmountRates;
  }

  /** The card verification result kept in the card transaction's extra "cvmResult", or null. */
  public static com.calvotro.sdk.v3.payments.CvmResult getCvmResultEnum(CardTransaction cardTransaction) {
    if (cardTransaction == null || !cardTransaction.isNotNullExtra()) {
      return null;
    }
    String cvm = cardTransaction.getExtra().get("cvmResult");
    try {
      // A value that names no CvmResult constant makes valueOf throw IllegalArgumentException,
      // which is turned into null here.
      return cvm != null ? com.calvotro.sdk.v3.payments.CvmResult.valueOf(cvm) : null;
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  public static boolean isCash(Payment payment) {
    // A payment counts as cash only through its tender's label key.
    return payment != null && payment.getTender() != null
        && "com.calvotro.tender.cash".equals(payment.getTender().getLabelKey());
  }

  /**
   * Change given back on the order: for each payment with cash tendered, what was tendered above
   * the amount and tip.
   */
  public static long change(Order order) {
    // Each payment with both cash tendered and an amount adds the tendered cash minus amount and
    // tip, floored at 0. Example: tendering 2000 for 1500 plus a 100 tip gives 400.
    long change = 0;
    if (order.isNotNullPayments()) {
      for (Payment p : order.getPayments()) {
        if (p.getCashTendered() != null && p.getAmount() != null) {
          change += Math.max(0, p.getCashTendered() - amountWithTip(p));
        }
      }
    }
    return change;
  }

  /** The amount and tip of the payment, formatted. */
  public static String getAmountForReceipt(Payment payment, Currency currency) {
    return CurrencyUtils.longToAmountString(currency, amountWithTip(payment));
  }

  /** The amounts and tips of all the payments together, formatted. */
  public static String getAmountsForReceipt(List<Payment> payments, Currency currency) {
    // A null list formats as zero.
    long total = 0;
    if (payments != null) {
      for (Payment p : payments) {
        total += amountWithTip(p);
      }
    }
    return CurrencyUtils.longToAmountString(currency, total);
  }

  /** All the payment moved: amount, tip and cash back, formatted. */
  public static String getFullTxnAmountString(Payment payment, Currency currency) {
    // A null cash-back amount counts as 0.
    long cashback = payment.getCashbackAmount() != null ? payment.getCashbackAmount() : 0;
    return CurrencyUtils.longToAmountString(currency, amountWithTip(payment) + cashback);
  }

  /** True when the amount was converted to the card's currency (DCC) and the converted amount is known. */
  public static boolean isValidDcc(com.calvotro.sdk.v3.payments.DCCInfo dccInfo) {
    // dccApplied must be exactly TRUE; a null value counts as not applied.
    return dccInfo != null && Boolean.TRUE.equals(dccInfo.getDccApplied())
        && dccInfo.getForeignAmount() != null && !TextUtils.isEmpty(dccInfo.getForeignCurrencyCode());
  }

  /** The payment's converted (card currency) amount, formatted in that currency. */
  public static String getPaymentDccBaseAmountString(Payment payment) {
    return dccAmountString(payment.getDccInfo());
  }

  /** The credit's converted (card currency) amount, formatted in that currency. */
  public static String getCreditDccAmountString(Credit credit) {
    return dccAmountString(credit.getDccInfo());
  }

  private static String dccAmountString(com.calvotro.sdk.v3.payments.DCCInfo dccInfo) {
    // Returns an empty string when the DCC info is not valid.
    if (!isValidDcc(dccInfo)) {
      return "";
    }
    try {
      return CurrencyUtils.longToAmountString(Currency.getInstance(dccInfo.getForeignCurrencyCode()), dccInfo.getForeignAmount());
    } catch (IllegalArgumentException e) {
      return dccInfo.getForeignAmount() + " " + dccInfo.getForeignCurrencyCode();
    }
  }

  /**
   * A card credit failed when its card transaction carries neither an authorization code nor a
   * reference id, i.e. the processor never approved it. Credits without a card never fail.
   */
  public static boolean isCreditFailed(Credit credit) {
    // A null credit, or a credit without a card transaction, counts as not failed.
    CardTransaction card = credit != null ? credit.getCardTransaction() : null;
    return card != null && TextUtils.isEmpty(card.getAuthCode()) && TextUtils.isEmpty(card.getReferenceId());
  }
}
