package com.calvotro.scale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Frames from the (stand-in) FTDI scale become ScaleWeight updates on the listener's thread. */
@RunWith(RobolectricTestRunner.class)
public class ScaleTest {

  private final List<ScaleWeight> updates = new ArrayList<>();
  private boolean connected;

  /** One 16-byte weight frame: weight at 1..6, unit at 7..8, status pair at 12..13, 0x03 last. */
  private static byte[] frame(String weight, String unit, String status) {
    return ("\n" + weight + unit + "\r\nS" + status + "\r\u0003").getBytes(StandardCharsets.US_ASCII);
  }

  private void waitForUpdates(int count) throws InterruptedException {
    waitFor(() -> updates.size() >= count);
    assertEquals(updates.toString(), count, updates.size());
  }

  private static void waitFor(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  @Test
  public void framesBecomeWeightUpdates() throws Exception {
    FT_Device device = new FT_Device("Clover Scale", 0x28F3, 0xD001);
    D2xxManager.attachDevice(device);
    Scale scale = new Scale(RuntimeEnvironment.getApplication());
    scale.setScaleListener(new ScaleListener() {
      @Override
      public void scaleUpdate(ScaleWeight weight) {
        updates.add(weight);
      }

      @Override
      public void scaleConnectionEstablished(boolean scaleConnected) {
        connected = scaleConnected;
      }
    });
    try {
      scale.start();
      byte[] stable = frame("001.25", "LB", "00");
      // a frame split across two reads is put back together
      device.feed(Arrays.copyOf(stable, 5));
      Thread.sleep(300);
      device.feed(Arrays.copyOfRange(stable, 5, 16));
      waitForUpdates(1);
      assertTrue(connected);
      assertEquals(1.25, updates.get(0).getWeight(), 0);
      assertEquals(ScaleWeight.Unit.LB, updates.get(0).getUnits());
      assertTrue(updates.get(0).isScaleStable());

      // the same reading again is not posted; motion is; a capacity flag alone now is too
      device.feed(stable);
      device.feed(frame("001.25", "LB", "10"));
      waitForUpdates(2);
      assertFalse(updates.get(1).isScaleStable());
      assertTrue(updates.get(1).isScaleInMotion());
      device.feed(frame("001.25", "LB", "02"));
      waitForUpdates(3);
      assertTrue(updates.get(2).isScaleOverCapacity());
      // under capacity reads as a negative weight, in grams here
      device.feed(frame("000450", "G ", "01"));
      waitForUpdates(4);
      assertEquals(-450, updates.get(3).getWeight(), 0);
      assertEquals(ScaleWeight.Unit.G, updates.get(3).getUnits());
      // a read that starts mid-frame is dropped and the next frame still reads
      device.feed(Arrays.copyOfRange(frame("002.00", "LB", "00"), 10, 16));
      device.feed(frame("003.00", "LB", "00"));
      waitForUpdates(5);
      assertEquals(3.0, updates.get(4).getWeight(), 0);
      // a device that goes away ends the connection
      device.close();
      waitFor(() -> !connected);
      assertFalse(connected);
    } finally {
      scale.stop();
      Thread.sleep(400);
      D2xxManager.detachDevice(device);
    }
    byte[] written = device.getWritten();
    assertArrayEquals(new byte[] {0x57, 0x0D}, Arrays.copyOf(written, 2));
  }
}
