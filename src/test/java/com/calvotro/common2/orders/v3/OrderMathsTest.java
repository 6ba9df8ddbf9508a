/*
 * Tests the order money maths in three parts. The first covers the tax still owed on an order and
 * the per-rate taxable amounts that one payment carries. The second covers how line items group
 * and what they total after modifiers and discounts. The third covers the legacy ClientOrder
 * records. The v3 orders are built in memory. The legacy test first runs EngineInstaller.install,
 * so the inventory has entries that the LineItem constructor can find and take its tax rate from.
 */
package com.calvotro.common2.orders.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.calvotro.common.base.Adjustment;
import com.calvotro.common.base.ClientItem;
import com.calvotro.common.base.ClientOrder;
import com.calvotro.common.base.Modification;
import com.calvotro.core.PriceType;
import com.calvotro.core.api.payments.Payment;
import com.calvotro.core.api.payments.PaymentRecord;
import com.calvotro.core.api.taxrates.TaxRates;
import com.calvotro.core.api.taxrates.TaxableAmountRate;
import com.calvotro.engine.EngineDatabase;
import com.calvotro.engine.EngineInstaller;
import com.calvotro.sdk.Currency;
import com.calvotro.sdk.v3.base.Reference;
import com.calvotro.sdk.v3.inventory.TaxRate;
import com.calvotro.sdk.v3.order.Discount;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.Order;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The money maths of orders, line items and the legacy order records. */
@RunWith(RobolectricTestRunner.class)
public class OrderMathsTest {

  /**
   * Uses the item id as the line's name and gives the line exactly one tax rate. Lines made with
   * the same itemId share an item reference id, which grouping compares.
   */
  private static LineItem line(String id, String itemId, long price, TaxRate rate) {
    return new LineItem().setId(id).setName(itemId).setItem(new Reference().setId(itemId)).setPrice(price)
        .setTaxRates(Collections.singletonList(rate));
  }

  @Test
  public void paymentForSomeLinesCarriesTheirTaxOnly() {
    // The expected total of 1593 is the 1500 of prices plus 83 of sales tax (1000 × 825000 /
    // 10,000,000 = 82.5, counted as 83) and 10 of drink tax (500 × 200000 / 10,000,000).
    TaxRate sales = new TaxRate().setId("SALES").setName("Sales").setRate(825000L);
    TaxRate drink = new TaxRate().setId("DRINK").setName("Drink").setRate(200000L);
    LineItem burger = line("L1", "ITEM-BURGER", 1000, sales);
    LineItem coffee = line("L2", "ITEM-COFFEE", 500, drink);
    Order order = new Order().setId("O").setIsVat(false).setLineItems(Arrays.asList(burger, coffee));
    assertEquals(1593, OrderUtils.getAmountLeftToPay(order));

    // paying for the coffee alone: its 2% and nothing of the burger's tax
    List<TaxableAmountRate> rates = OrderUtils.getPaymentTaxableAmounts(order, 510, Collections.singletonList(coffee));
    // The 510 paid is the coffee's 500 plus its 10 of tax, so exactly one rate comes back, and it
    // belongs to the coffee line.
    assertEquals(1, rates.size());
    assertEquals("DRINK", rates.get(0).id);
    assertEquals(Long.valueOf(500), rates.get(0).taxableAmount);
    assertEquals(Long.valueOf(10), rates.get(0).taxAmount);

    // paying everything takes the tax left over the whole order
    long tax = 0;
    // This overload takes no list of lines, so the full 1593 is spread over both rates, and their
    // tax sums to 83 + 10 = 93.
    for (TaxableAmountRate r : OrderUtils.getPaymentTaxableAmounts(order, 1593)) {
      tax += r.taxAmount;
    }
    assertEquals(93, tax);
  }

  @Test
  public void linesGroupAndTotalWithModifiersAndDiscounts() {
    TaxRate sales = new TaxRate().setId("SALES").setRate(825000L);
    LineItem a = line("A", "ITEM-BURGER", 899, sales);
    LineItem b = line("B", "ITEM-BURGER", 899, sales);
    LineItem c = line("C", "ITEM-BURGER", 899, sales)
        .setDiscounts(Collections.singletonList(new Discount().setName("10% off").setPercentage(10L)));
    // With grouping on, a and b share an item id and have no discount, so they form one group with
    // a quantity of "2". The discount on c keeps c in a second group.
    List<LineItemGroup> groups = LineItemUtils.getGroupedLineItems(true, Arrays.asList(a, b, c));
    assertEquals(2, groups.size());
    assertEquals("2", groups.get(0).qtyString());
    // c's price of 899 less 10% (89.9) comes to 809.
    assertEquals(809, LineItemUtils.totalAfterDiscountAndModifiers(c));
    // With grouping off, each of the three lines stands alone.
    assertEquals(3, LineItemUtils.getGroupedLineItems(false, Arrays.asList(a, b, c)).size());

    // An item reference without an id groups by name.
    LineItem open = new LineItem().setId("D").setName("Open").setItem(new Reference()).setPrice(500L);
    // Both lines have a Reference with no id, so the name "Open" is what puts them into one group
    // of 2.
    LineItem open2 = new LineItem().setId("E").setName("Open").setItem(new Reference()).setPrice(500L);
    assertEquals("2", LineItemUtils.getGroupedLineItems(true, Arrays.asList(open, open2)).get(0).qtyString());
  }

  @Test
  public void legacyRecordsTakeTaxRatesFromTheInventoryAndCopyTips() {
    Application app = RuntimeEnvironment.getApplication();
    // Must run before the legacy LineItems are built, because their tax rates are looked up in the
    // inventory that install sets up.
    EngineInstaller.install(app);
    com.calvotro.common.base.LineItem burger = new com.calvotro.common.base.LineItem(new ClientItem(
        EngineDatabase.ITEM_BURGER, "Burger", 899L, true, null, null, PriceType.FIXED, null, null, true), app);
    com.calvotro.common.base.LineItem water = new com.calvotro.common.base.LineItem(new ClientItem(
        EngineDatabase.ITEM_WATER, "Water", 150L, false, null, null, PriceType.FIXED, null, null, false), app);
    // The two ClientItems differ in their fourth and last arguments (true for the burger, false
    // for the water). The burger ends up with the 825000 rate, and the water with the
    // NO_TAX_APPLIED entry at a rate of 0.
    assertEquals(Long.valueOf(825000), burger.taxRate);
    assertEquals(TaxRates.NO_TAX_APPLIED, water.taxRates.get(0).id);
    assertEquals(Long.valueOf(0), water.taxRate);

    burger.modifications.add(new Modification("MOD-CHEESE", 100L, "Cheese", null));
    burger.adjustments.add(new Adjustment(Adjustment.AdjustmentType.DISCOUNT, null, 10L));
    assertEquals("1", burger.qtyString());
    // The subtotal of 999 is the 899 price plus the 100 cheese modification. The 10 percent
    // discount then takes 99.9 off, which leaves 899.
    assertEquals(999, burger.subtotal());
    assertEquals(899, burger.totalAfterDiscountAndModifiers());

    ClientOrder order = new ClientOrder(Currency.USD);
    order.lineItems.add(burger);
    order.payments.add(payment(150L, Payment.State.PAID));
    order.payments.add(payment(50L, Payment.State.REFUNDED));
    order.payments.add(payment(70L, Payment.State.INITIATED));
    // The copy gathers the tips of the PAID and REFUNDED payments, 150 + 50 = 200, into one TIP
    // adjustment. The INITIATED payment's 70 is not counted. The source order's own adjustments
    // stay empty.
    ClientOrder copy = order.copy();
    assertTrue(order.adjustments.isEmpty());
    assertEquals(1, copy.adjustments.size());
    assertEquals(Adjustment.AdjustmentType.TIP, copy.adjustments.get(0).type);
    assertEquals(Long.valueOf(200), copy.adjustments.get(0).amount);
    // Copying a copy still yields a single tip of 200, so the tip is not added a second time.
    ClientOrder again = copy.copy();
    assertEquals(1, again.adjustments.size());
    assertEquals(Long.valueOf(200), again.adjustments.get(0).amount);
    // The copy's grouped lines hold the one burger line as one group.
    assertEquals(1, copy.groupedLineItems.size());
  }

  /**
   * Builds a bare payment record holding just the tip and state that copy() reads when it totals
   * tips.
   */
  private static PaymentRecord payment(Long tip, Payment.State state) {
    PaymentRecord p = new PaymentRecord();
    p.tipAmount = tip;
    p.state = state;
    return p;
  }
}
