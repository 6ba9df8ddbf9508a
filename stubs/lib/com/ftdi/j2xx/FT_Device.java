// Stand-in for the FTDI D2XX driver's FT_Device (USB serial driver, not served): a device whose
// input is the bytes fed to it with feed() and whose output is kept for getWritten().
package com.ftdi.j2xx;

import java.io.ByteArrayOutputStream;

public class FT_Device {
  private final String mDescription;
  private final int mVendorId;
  private final int mProductId;
  private final ByteArrayOutputStream mWritten = new ByteArrayOutputStream();
  private byte[] mInput = new byte[0];
  private boolean mOpen;
  private static final int READ_TIMEOUT_MS = 200;

  public FT_Device(String description, int vendorId, int productId) {
    mDescription = description;
    mVendorId = vendorId;
    mProductId = productId;
  }

  public String getDescription() {
    return mDescription;
  }

  public int getVendorId() {
    return mVendorId;
  }

  public int getProductId() {
    return mProductId;
  }

  synchronized void open() {
    mOpen = true;
  }

  public synchronized boolean isOpen() {
    return mOpen;
  }

  public synchronized void close() {
    mOpen = false;
    notifyAll();
  }

  /** Queues bytes for read(), as if the device sent them. */
  public synchronized void feed(byte[] data) {
    byte[] input = new byte[mInput.length + data.length];
    System.arraycopy(mInput, 0, input, 0, mInput.length);
    System.arraycopy(data, 0, input, mInput.length, data.length);
    mInput = input;
    notifyAll();
  }

  /** Everything written to the device so far. */
  public synchronized byte[] getWritten() {
    return mWritten.toByteArray();
  }

  public boolean setBitMode(byte mask, byte bitMode) {
    return isOpen();
  }

  public boolean setBaudRate(int baudRate) {
    return isOpen();
  }

  public boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
    return isOpen();
  }

  public boolean setFlowControl(short flowControl, byte xon, byte xoff) {
    return isOpen();
  }

  /** Returns the number of bytes written, or -1 when the device is closed. */
  public synchronized int write(byte[] data) {
    if (!mOpen) {
      return -1;
    }
    mWritten.write(data, 0, data.length);
    return data.length;
  }

  /**
   * Waits until buffer.length bytes have been fed or the read timeout passes, then returns the
   * bytes available (up to buffer.length); -1 when the device is closed.
   */
  public synchronized int read(byte[] buffer) {
    long end = System.currentTimeMillis() + READ_TIMEOUT_MS;
    while (mOpen && mInput.length < buffer.length) {
      long wait = end - System.currentTimeMillis();
      if (wait <= 0) {
        break;
      }
      try {
        wait(wait);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        break;
      }
    }
    if (!mOpen) {
      return -1;
    }
    int count = Math.min(buffer.length, mInput.length);
    System.arraycopy(mInput, 0, buffer, 0, count);
    byte[] rest = new byte[mInput.length - count];
    System.arraycopy(mInput, count, rest, 0, rest.length);
    mInput = rest;
    return count;
  }
}
