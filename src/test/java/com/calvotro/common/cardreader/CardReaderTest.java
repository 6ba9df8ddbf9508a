/*
 * Checks under Robolectric that a CardReader sends a start intent to the engine package, and that
 * card-read broadcasts reach a registered receiver's four callbacks only once the app holds the
 * engine permission. It also checks that CardRead marks a stored read processed at most once. The
 * first test uses real broadcasts and idles the main looper after each send, so the receiver has
 * run before the assertions. The second writes a cardread row straight into the engine database
 * and reads its processed flag back.
 */
package com.calvotro.common.cardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.calvotro.engine.Engine;
import com.calvotro.engine.EngineInstaller;
import com.calvotro.sdk.v1.ServiceConnector;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The reader's broadcasts reach a registered receiver's callbacks; CardRead takes each read once. */
@RunWith(RobolectricTestRunner.class)
public class CardReaderTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /** What a receiver heard, one entry per callback. */
  private static final class Heard extends CardReader.CardReadReceiver {
    /**
     * Entries are kept in the order the callbacks ran, so the test checks both which callback
     * fired and the sequence.
     */
    final List<Object> calls = new ArrayList<Object>();

    @Override protected void onReadCardSuccess(ReadCardResult result) {
      calls.add(result);
    }

    @Override protected void onReadCardInsecure(ReadCardResult result) {
      // Track 2 and the token go into one string, so the test can compare it with a SHA-256 hex it
      // computes itself.
      calls.add("insecure " + result.track2 + " " + result.token);
    }

    @Override protected void onReadCardEmpty() {
      calls.add("empty");
    }

    @Override protected void onReadCardFailure(int reason, String message) {
      calls.add("failure " + reason + " " + message);
    }
  }

  @Test
  public void readerBroadcastsReachTheCallbacks() throws Exception {
    CardReader reader = new CardReader(app);
    Heard heard = new Heard();
    reader.register(heard);
    reader.start();
    Intent started;
    // Other services may start before the reader's, so started services are drained until the
    // start action appears. If none matches, the queue runs out, started becomes null and the test
    // ends with an exception.
    do {
      started = shadowOf(app).getNextStartedService();
    } while (!"com.calvotro.intent.action.CARDREADER_START".equals(started.getAction()));
    assertEquals("com.calvotro.engine", started.getPackage());

    ReadCardResult card = new ReadCardResult.Builder().uuid(UUID.randomUUID()).track2(";4111111111111111=2912?").build();
    // A sender without the engine's permission is not heard; the engine holds it.
    send(new Intent("com.calvotro.intent.READ_CARD_SUCCESS").putExtra("cardReadResult", card));
    // Nothing is heard because the permission is not yet granted; granting it next lets the
    // identical broadcast through.
    assertTrue(heard.calls.isEmpty());
    shadowOf(app).grantPermissions(ServiceConnector.ENGINE_PERMISSION);
    send(new Intent("com.calvotro.intent.READ_CARD_SUCCESS").putExtra("cardReadResult", card));
    send(new Intent("com.calvotro.intent.READ_CARD_EMPTY"));
    send(new Intent("com.calvotro.intent.READ_CARD_FAILURE").putExtra("failure", 1).putExtra("failureMessage", "expired"));
    // A secure-board swipe is read insecurely, its token the SHA-256 of track 2; one without tracks is no read.
    send(new Intent("com.calvotro.intent.action.broadcast.CARD_SWIPED").putExtra("track2", ";5555=29?"));
    // Both swipes are sent, but only the one with track2 produces a callback, which is why four
    // entries are expected, not five.
    send(new Intent("com.calvotro.intent.action.broadcast.CARD_SWIPED"));

    // Token worked here: SHA-256 of the UTF-8 track bytes, read as an unsigned BigInteger and
    // zero-padded to 64 hex digits, so leading zero bytes survive.
    String token = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(";5555=29?".getBytes("UTF-8"))));
    assertEquals(4, heard.calls.size());
    assertSame(card, heard.calls.get(0));
    assertEquals("empty", heard.calls.get(1));
    assertEquals("failure 1 expired", heard.calls.get(2));
    assertEquals("insecure ;5555=29? " + token, heard.calls.get(3));

    // Once unregistered, the receiver hears nothing, so the count stays at four.
    reader.unregister(heard);
    send(new Intent("com.calvotro.intent.READ_CARD_EMPTY"));
    assertEquals(4, heard.calls.size());
  }

  @Test
  public void aCardReadIsProcessedOnce() {
    EngineInstaller.install(app);
    UUID uuid = UUID.randomUUID();
    ContentValues row = new ContentValues();
    row.put("uuid", uuid.toString());
    row.put("time", System.currentTimeMillis());
    Engine.db().insert("cardread", null, row);

    CardRead cardRead = new CardRead(app);
    // The row was inserted without a processed value, and the first setProcessed succeeds on it.
    assertTrue(cardRead.setProcessed(uuid));
    assertFalse("a read already processed", cardRead.setProcessed(uuid));
    assertFalse("a read the device never saw", cardRead.setProcessed(UUID.randomUUID()));
    try (Cursor c = Engine.db().rawQuery("SELECT processed FROM cardread WHERE uuid=?", new String[] {uuid.toString()})) {
      assertTrue(c.moveToFirst());
      assertEquals(1, c.getInt(0));
    }
  }

  /**
   * Idling the main looper runs onReceive before send returns, so every following assertion sees
   * the recorded callback.
   */
  private void send(Intent intent) {
    app.sendBroadcast(intent);
    shadowOf(Looper.getMainLooper()).idle();
  }
}
