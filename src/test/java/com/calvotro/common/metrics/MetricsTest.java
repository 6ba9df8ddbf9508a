/*
 * Checks that Counters and Timers keep increments and recordings in memory and write them to the
 * engine's counter and metric tables only after a flush delay. It also checks that a Reporter
 * report reaches the analytics table through Analytics. Static singletons are reset by reflection
 * before use, so they bind to the freshly installed engine. Writes land from background work, so
 * the rows helper polls the database until enough rows appear.
 */
package com.calvotro.common.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;
import com.calvotro.common.analytics.Analytics;
import com.calvotro.common2.crash.Reporter;
import com.calvotro.engine.Engine;
import com.calvotro.engine.EngineDatabase;
import com.calvotro.engine.EngineInstaller;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Counters, timers and error reports are batched and land as rows of the engine's providers. */
@RunWith(RobolectricTestRunner.class)
public class MetricsTest {

  /** The rows of the engine table (columns joined with "|"), once count of them are there. */
  private static List<String> rows(String sql, int count) throws InterruptedException {
    // Polls up to 200 times, 10 ms apart (about two seconds), rebuilding the list each pass. The
    // last list is returned even if short, so callers assert on it themselves; a count of 0
    // returns after the first query.
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < 200; i++) {
      rows.clear();
      try (Cursor c = Engine.db().rawQuery(sql, null)) {
        while (c.moveToNext()) {
          StringBuilder row = new StringBuilder();
          for (int col = 0; col < c.getColumnCount(); col++) {
            row.append(col > 0 ? "|" : "").append(c.getString(col));
          }
          rows.add(row.toString());
        }
      }
      if (rows.size() >= count) {
        break;
      }
      Thread.sleep(10);
    }
    return rows;
  }

  private static void afterTheFlushDelay() {
    // Advances the main looper clock by 200 seconds, running any delayed flush posted to it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(200));
  }

  @Test
  public void metricsAndReportsLandInTheProviders() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    EngineInstaller.install(app);

    // these singletons live as long as the process; each test is a fresh process here
    ReflectionHelpers.setStaticField(Counters.class, "REFERENCE", new WeakReference<Counters>(null));
    ReflectionHelpers.setStaticField(Timers.class, "REFERENCE", new WeakReference<Timers>(null));
    ReflectionHelpers.setStaticField(Reporter.class, "sInstance", null);
    ReflectionHelpers.setStaticField(Analytics.class, "instance", null);

    Counters counters = Counters.instance(app);
    counters.increment("limpmode.dialog.show");
    counters.increment("limpmode.dialog.show", 2);
    counters.increment("OrderConnectorAsyncTask.exception.BindingException");
    Timers.instance(app).record("inventory.item.click.time", 120);
    Timers.instance(app).record("inventory.item.click.time", 80);
    // nothing is written before the delay
    assertEquals(0, rows("SELECT name FROM counter", 0).size());
    afterTheFlushDelay();
    // Names get "app.", then the package name with its leading prefix cut by replaceFirst, then a
    // dot.
    String prefix = "app." + app.getPackageName().replaceFirst("^com.calvotro.", "") + ".";
    // The increments of 1 and 2 merge into one row with value 3. ORDER BY name puts the name
    // starting with an uppercase letter first, since uppercase sorts before lowercase.
    assertEquals(List.of(prefix + "OrderConnectorAsyncTask.exception.BindingException|1", prefix + "limpmode.dialog.show|3"),
        rows("SELECT name, value FROM counter ORDER BY name", 2));
    // Timer values are not summed: each record becomes its own row, kept in insertion order by
    // _id.
    assertEquals(List.of(prefix + "inventory.item.click.time|120", prefix + "inventory.item.click.time|80"),
        rows("SELECT name, value FROM metric ORDER BY _id", 2));
    // a later increment is a new batch, added to the stored count; the rows carry the standard tags
    counters.increment("limpmode.dialog.show", 4);
    afterTheFlushDelay();
    // The query waits for value 7, the stored 3 plus the new batch of 4, not just for any row.
    List<String> shown = rows("SELECT value FROM counter WHERE name = '" + prefix + "limpmode.dialog.show' AND value = 7", 1);
    assertEquals(List.of("7"), shown);
    String tags = rows("SELECT tags FROM metric", 1).get(0);
    // Tags are matched as substrings of the stored JSON text, so their order there does not
    // matter.
    assertTrue(tags, tags.contains("{\"key\":\"merchantId\",\"value\":\"" + EngineDatabase.MERCHANT_ID + "\"}"));
    assertTrue(tags, tags.contains("{\"key\":\"appVersion\",\"value\":\"1\"}"));

    // a debug report goes through Analytics into the analytics provider
    Reporter.getInstance(app).report("cash drawer did not open");
    List<String> reports = rows("SELECT uuid, json FROM analytics", 1);
    assertEquals(1, reports.size());
    // A row reads uuid|json, so the JSON starts after the first bar.
    JSONObject report = new JSONObject(reports.get(0).substring(reports.get(0).indexOf('|') + 1));
    assertEquals("cash drawer did not open", report.getString("message"));
    assertEquals(Reporter.class.getName(), report.getString("cls"));
    assertEquals("ERROR", report.getString("type"));
  }
}
