// Stand-in for the FTDI D2XX driver's D2xxManager (USB serial driver, not served): no device is
// attached unless a caller (e.g. a test) attaches an FT_Device with attachDevice().
package com.ftdi.j2xx;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class D2xxManager {

  public static class D2xxException extends IOException {
    public D2xxException(String message) {
      super(message);
    }
  }

  private static D2xxManager sInstance;
  private static final List<FT_Device> sAttached = new ArrayList<FT_Device>();

  private int mVid = -1;
  private int mPid = -1;

  private D2xxManager() { }

  public static synchronized D2xxManager getInstance(Context context) throws D2xxException {
    if (sInstance == null) {
      sInstance = new D2xxManager();
    }
    return sInstance;
  }

  /** Plugs a device in. */
  public static void attachDevice(FT_Device device) {
    synchronized (sAttached) {
      sAttached.add(device);
    }
  }

  /** Unplugs a device, closing it. */
  public static void detachDevice(FT_Device device) {
    synchronized (sAttached) {
      sAttached.remove(device);
    }
    device.close();
  }

  /** Limits the devices listed to this USB vendor and product id. */
  public boolean setVIDPID(int vendorId, int productId) {
    mVid = vendorId;
    mPid = productId;
    return true;
  }

  /** Number of attached devices with the set ids (all attached devices when none are set). */
  public int createDeviceInfoList(Context context) {
    return matching().size();
  }

  /** Opens the first listed device with that description; null when there is none. */
  public FT_Device openByDescription(Context context, String description) {
    for (FT_Device device : matching()) {
      if (device.getDescription().equals(description)) {
        device.open();
        return device;
      }
    }
    return null;
  }

  private List<FT_Device> matching() {
    List<FT_Device> list = new ArrayList<FT_Device>();
    synchronized (sAttached) {
      for (FT_Device device : sAttached) {
        if (mVid < 0 || (device.getVendorId() == mVid && device.getProductId() == mPid)) {
          list.add(device);
        }
      }
    }
    return list;
  }
}
