/*
 * Connects an app to the card reader engine over broadcasts. CardReader starts the engine service
 * and registers subclasses of CardReadReceiver or OpenReaderReceiver for fixed action sets guarded
 * by the engine permission. Each receiver maps an incoming action to one callback and posts that
 * call to its own Handler. Plain CARD_SWIPED broadcasts are turned into a ReadCardResult by
 * translateSecureBoardSwipe, and each register should be paired with unregister on the same
 * Context.
 */
package com.calvotro.common.cardreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.calvotro.common.util.Hex;
import com.calvotro.common.util.Utils;
import com.calvotro.sdk.v1.ServiceConnector;

import java.security.MessageDigest;
import java.util.UUID;

public class CardReader {

  public static abstract class CardReadReceiver extends BroadcastReceiver {

    /**
     * The Handler is bound in the constructor to the Looper of the creating thread, so callbacks
     * run on that thread; the receiver must be built on a thread that has a Looper, such as the
     * main thread.
     */
    private final Handler handler;

    public CardReadReceiver() {
      handler = new Handler();
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.calvotro.intent.READ_CARD_SUCCESS".equals(action)) {
        final ReadCardResult result = (ReadCardResult) intent
            .getSerializableExtra("cardReadResult");
        handler.post(new Runnable() {
          @Override
          public void run() {
            // canReceive is checked when the posted task runs, not when the broadcast arrives, so
            // a subclass that stops receiving in between drops the result.
            if (canReceive())
              onReadCardSuccess(result);
          }
        });
      } else if ("com.calvotro.intent.READ_CARD_INSECURE".equals(action)) {
        final ReadCardResult result = (ReadCardResult) intent
            .getSerializableExtra("cardReadResult");
        handler.post(new Runnable() {
          @Override
          public void run() {
            if (canReceive())
              onReadCardInsecure(result);
          }
        });
      } else if ("com.calvotro.intent.READ_CARD_QR_MODE".equals(action)) {
        final ReadCardResult result = (ReadCardResult) intent
            .getSerializableExtra("cardReadResult");
        handler.post(new Runnable() {
          @Override
          public void run() {
            if (canReceive())
              onReadCardQRMode(result);
          }
        });
      } else if ("com.calvotro.intent.READ_CARD_EMPTY".equals(action)) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            if (canReceive())
              onReadCardEmpty();
          }
        });
      } else if ("com.calvotro.intent.READ_CARD_FAILURE".equals(action)) {
        // A missing failure extra yields reason 5, and the message may be null.
        final int reason = intent.getIntExtra("failure", 5);
        final String message = intent.getStringExtra("failureMessage");
        handler.post(new Runnable() {
          @Override
          public void run() {
            if (canReceive())
              onReadCardFailure(reason, message);
          }
        });
      } else if ("com.calvotro.intent.action.broadcast.CARD_SWIPED".equals(action)) {
        // The result is built before the check, so a fresh UUID is made even for a swipe that is
        // then dropped.
        final ReadCardResult result = translateSecureBoardSwipe(intent);

        if (!Utils.nullOrEmpty(result.track1) || !Utils.nullOrEmpty(result.track2) || !Utils.nullOrEmpty(result.track3)) { //If all 3 are empty, nothing was read.
          handler.post(new Runnable() {
            @Override
            public void run() {
              // Swipe results go to onReadCardInsecure, never to onReadCardSuccess.
              if (canReceive())
                onReadCardInsecure(result);
            }
          });
        }
      }
    }

    /**
     * Hook for subclasses to refuse queued results; the default accepts every one.
     */
    protected boolean canReceive() {
      return true;
    }

    /**
     * These two callbacks have empty defaults; only the three abstract ones must be implemented.
     */
    protected void onReadCardQRMode(ReadCardResult result) {
    }

    protected void onReadCardInsecure(ReadCardResult result) {
    }

    protected abstract void onReadCardEmpty();

    protected abstract void onReadCardFailure(int reason, String message);

    protected abstract void onReadCardSuccess(ReadCardResult result);

  }

  public static abstract class OpenReaderReceiver extends BroadcastReceiver {

    private final Handler handler;

    public OpenReaderReceiver() {
      handler = new Handler();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.calvotro.intent.READER_OPEN_SUCCESS".equals(action)) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            onOpenReaderSuccess();
          }
        });
      } else if ("com.calvotro.intent.READER_OPEN_FAILURE".equals(action)) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            onOpenReaderFailure();
          }
        });
      } else {
        // Any action other than the two open results is reported as onReaderClose; the filter
        // limits this to READER_CLOSE.
        handler.post(new Runnable() {
          @Override
          public void run() {
            onReaderClose();
          }
        });
      }
    }

    protected abstract void onReaderClose();

    protected abstract void onOpenReaderFailure();

    protected abstract void onOpenReaderSuccess();

  }

  /**
   * Card read and reader state actions, built once and shared by all CardReader instances.
   */
  private static final IntentFilter CARD_READ_FILTER;
  private static final IntentFilter OPEN_READER_FILTER;

  static {
    CARD_READ_FILTER = new IntentFilter();
    CARD_READ_FILTER.addAction("com.calvotro.intent.READ_CARD_SUCCESS");
    CARD_READ_FILTER.addAction("com.calvotro.intent.READ_CARD_INSECURE");
    CARD_READ_FILTER.addAction("com.calvotro.intent.READ_CARD_QR_MODE");
    CARD_READ_FILTER.addAction("com.calvotro.intent.READ_CARD_EMPTY");
    CARD_READ_FILTER.addAction("com.calvotro.intent.READ_CARD_FAILURE");
    CARD_READ_FILTER.addAction("com.calvotro.intent.action.broadcast.CARD_SWIPED");

    OPEN_READER_FILTER = new IntentFilter();
    OPEN_READER_FILTER.addAction("com.calvotro.intent.READER_OPEN_SUCCESS");
    OPEN_READER_FILTER.addAction("com.calvotro.intent.READER_OPEN_FAILURE");
    OPEN_READER_FILTER.addAction("com.calvotro.intent.READER_CLOSE");
  }

  private final Context context;

  public CardReader(Context context) {
    this.context = context;
  }

  public void start() {
    context.startService(new Intent("com.calvotro.intent.action.CARDREADER_START")
        .setPackage("com.calvotro.engine"));
  }

  public void register(CardReadReceiver receiver) {
    // Only broadcasters holding ServiceConnector.ENGINE_PERMISSION reach the receiver, and the
    // null scheduler means onReceive runs on the main thread before posting to the receiver's
    // Handler.
    context.registerReceiver(receiver, CARD_READ_FILTER, ServiceConnector.ENGINE_PERMISSION, null);
  }

  public void register(OpenReaderReceiver receiver) {
    // registerReceiver returns the current sticky broadcast matching the filter, if any;
    // delivering it at once tells a new receiver whether the reader is already open or closed.
    Intent readerOpen = context.registerReceiver(receiver, OPEN_READER_FILTER, ServiceConnector.ENGINE_PERMISSION, null);
    if (readerOpen != null)
      receiver.onReceive(context, readerOpen);
  }

  public void unregister(CardReadReceiver receiver) {
    // Throws IllegalArgumentException if the receiver was not registered with this Context.
    context.unregisterReceiver(receiver);
  }

  public void unregister(OpenReaderReceiver receiver) {
    context.unregisterReceiver(receiver);
  }

  /**
   * Builds a secure result from raw track extras. The token starts as an empty string and, when
   * track2 is present, becomes the SHA-256 digest of its UTF-8 bytes written through Hex in lower
   * case. Absent tracks stay null, status is empty, and each call gets a new random UUID.
   */
  public static ReadCardResult translateSecureBoardSwipe(Intent intent) {
    ReadCardResult.Builder resultBuilder = new ReadCardResult.Builder();
    resultBuilder.token("");
    if (intent.hasExtra("track1")) {
      resultBuilder.track1(intent.getStringExtra("track1"));
    }
    if (intent.hasExtra("track2")) {
      String track2 = intent.getStringExtra("track2");
      resultBuilder.track2(track2);
      // Any exception here, including one from a null track2 extra, leaves the token as the empty
      // string set above.
      try {
        MessageDigest digest =  MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(track2.getBytes("UTF-8"));
        resultBuilder.token(new Hex(hash).toString(null, Hex.Case.LOWER));
      } catch (Exception e) {
        // ignore
      }
    }
    if (intent.hasExtra("track3")) {
      resultBuilder.track3(intent.getStringExtra("track3"));
    }
    resultBuilder.status("");
    resultBuilder.uuid(UUID.randomUUID());
    // Setting secure to true keeps track1 and track2 in build(); false would null them.
    resultBuilder.secure(true);

    return resultBuilder.build();
  }

}
