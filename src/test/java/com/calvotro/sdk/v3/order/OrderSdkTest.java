/*
 * Checks OrderCalc's totals on one fixed three-line order, first plain, then with an order
 * discount, a service charge and tax removal, and again as a VAT order. It then checks that the
 * order survives a Parcel and a JSON round trip, and that getOrder on an OrderConnector whose bind
 * fails ends in a BindingException.
 */
package com.calvotro.sdk.v3.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Parcel;
import com.calvotro.sdk.v1.BindingException;
import com.calvotro.sdk.v3.base.ServiceCharge;
import com.calvotro.sdk.v3.inventory.TaxRate;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OrderSdkTest {

  /**
   * Rates are scaled by 10^7, so 825000 is 8.25% and 200000 is 2%.
   */
  private static TaxRate rate(String id, long rate) {
    return new TaxRate().setId(id).setRate(rate);
  }

  /** A 1000 line at 8.25%; a per-unit 399 x 1.5 line with a 50 modifier and 10% off, at 8.25% + 2%; a refunded line. */
  private static Order order() {
    TaxRate state = rate("STATE", 825000L);
    LineItem a = new LineItem().setId("A").setPrice(1000L).setTaxRates(Collections.singletonList(state));
    LineItem b = new LineItem().setId("B").setPrice(399L).setUnitQty(1500)
        .setModifications(Collections.singletonList(new Modification().setAmount(50L)))
        .setDiscounts(Collections.singletonList(new Discount().setPercentage(10L)))
        .setTaxRates(Arrays.asList(state, rate("CITY", 200000L)));
    LineItem c = new LineItem().setId("C").setPrice(500L).setRefunded(true);
    return new Order().setId("O").setLineItems(Arrays.asList(a, b, c));
  }

  @Test
  public void orderCalcAddsLinesTaxDiscountsAndServiceCharge() {
    Order order = order();
    OrderCalc calc = new OrderCalc(order);
    // The expected 1584 works out as 1000 for A plus 584 for B. For B, 399 x 1.5 is 598.5, taken
    // as 599; adding the 50 modifier gives 649, and 10% off (65) leaves 584.
    assertEquals(1584, calc.getLineSubtotal(order.getLineItems()));
    // Adding back the refunded line C's 500 gives 2084.
    assertEquals(2084, calc.getLineSubtotalBeforeRefunds(order.getLineItems()));
    assertEquals(143, calc.getTax());
    // 1727 is the 1584 subtotal plus 143 tax.
    assertEquals(1727, calc.getTotal(order.getLineItems()));

    // The setters change the same Order the calc was built on, so the next calls see the discount
    // and service charge without a new OrderCalc.
    order.setDiscounts(Collections.singletonList(new Discount().setPercentage(10L)));
    // Here 180000 is 18%. Taking 10% off 1584 leaves 1426, and 18% of 1426 is 256.68, expected as
    // 257. The total 1812 is 1426 + 129 tax + 257.
    order.setServiceCharge(new ServiceCharge().setPercentageDecimal(180000L));
    assertEquals(129, calc.getTax());
    assertEquals(257, calc.getServiceCharge());
    assertEquals(1812, calc.getTotal(order.getLineItems()));

    // With tax removed, only the discounted 1426 and the 257 charge remain.
    order.setTaxRemoved(true);
    assertEquals(0, calc.getTax());
    assertEquals(1426 + 257, calc.getTotal(order.getLineItems()));
  }

  @Test
  public void vatOrderKeepsTaxInsideThePrice() {
    Order order = order().setIsVat(true);
    OrderCalc calc = new OrderCalc(order);
    // In a VAT order the tax is inside the prices, so the total stays at the 1584 subtotal, and
    // 131 is the part of it that is tax.
    assertEquals(1584, calc.getTotal(order.getLineItems()));
    assertEquals(131, calc.getTax());
  }

  @Test
  public void recordSurvivesJsonAndParcel() throws Exception {
    Order order = order().setNote("table 4");
    Parcel parcel = Parcel.obtain();
    order.writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    Order back = Order.CREATOR.createFromParcel(parcel);
    parcel.recycle();
    // Comparing the whole JSON form checks that every field came back from the Parcel, not only
    // the ones asserted below.
    assertEquals(order.getJSONObject().toString(), back.getJSONObject().toString());
    assertEquals("table 4", back.getNote());
    assertEquals(Integer.valueOf(1500), back.getLineItems().get(1).getUnitQty());
    assertEquals(Long.valueOf(200000L), back.getLineItems().get(1).getTaxRates().get(1).getRate());

    // Parsing a new JSONObject from the string shares nothing with the original order, and the
    // rebuilt order must still total 1727.
    Order fromJson = Order.JSON_CREATOR.create(new org.json.JSONObject(order.getJSONObject().toString()));
    assertEquals(1727, new OrderCalc(fromJson).getTotal(fromJson.getLineItems()));
  }

  @Test
  public void connectorWhoseBindFailsReportsIt() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Robolectric then fails any bind to this action, so connect() is expected to return false.
    shadowOf(app).declareActionUnbindable("com.calvotro.intent.action.ORDER_SERVICE");
    final OrderConnector connector = new OrderConnector(app, null, null);
    assertFalse(connector.connect());
    // getOrder runs on another thread, so its BindingException comes back wrapped in an
    // ExecutionException; hence the getCause check.
    Future<Object> call = Executors.newSingleThreadExecutor().submit(new Callable<Object>() {
      @Override
      public Object call() throws Exception {
        return connector.getOrder("O");
      }
    });
    try {
      call.get();
      fail("expected a BindingException");
    } catch (java.util.concurrent.ExecutionException e) {
      assertTrue(e.getCause() instanceof BindingException);
    }
  }
}
