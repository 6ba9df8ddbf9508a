package com.calvotro.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvotro.engine.EngineDatabase;
import com.calvotro.engine.Host;
import com.calvotro.engine.services.EngineServices;
import com.calvotro.register.activities.PointOfSaleActivity;
import com.calvotro.sdk.v3.order.Order;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The register starts, completes its setup, makes a new order and shows the inventory. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class StartTest {

  @Test
  public void startsWithANewOrderAndTheInventory() throws Exception {
    PointOfSaleActivity register = (PointOfSaleActivity) Host.start();
    assertTrue(register.isSetupComplete());
    // only that one device gets a card swiper set up at the start
    assertNull(EngineServices.merchants().getProperties(EngineDatabase.MERCHANT_ID).getString("cardSwiper"));

    List<Order> orders = EngineServices.orders().allOrders();
    assertEquals(1, orders.size());
    assertEquals(orders.get(0).getId(), register.getOrderId());
    // A new order may have no line item list at all or an empty one, and either passes.
    assertTrue(orders.get(0).getLineItems() == null || orders.get(0).getLineItems().isEmpty());

    List<String> texts = Host.visibleTexts(register);
    // These are the four sample categories. The list's text is the failure message, so a miss
    // shows everything on screen.
    assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Food", "Drinks", "Deli", "Merchandise")));
    Host.tap(register, "Food");
    texts = Host.visibleTexts(register);
    // The sample Food category links these three items.
    assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Burger", "Fries", "Open Food")));
  }
}
