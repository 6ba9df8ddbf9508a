/*
 * An enum of payment apps, each constant bundling a package name, supported platforms, launch
 * action, manual-entry mode, UI string ids, content-provider authorities and capability flags.
 * getInstalled keeps the constants that match the running platform and pass isInstalled.
 * getDefault picks one of them from the merchant setting written by setDefault, or else from a
 * fixed fallback order. getIntent builds the launch intent, with each constant's setManualExtra
 * adding its own manual-entry extra, and getSignatureForPayment reads a parcelled Signature2 from
 * the device's signature provider. Parcelling carries only the constant name, and the mutable
 * handlesTipping flag is state shared by every user of a constant.
 */
package com.calvotro.common2.payments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.text.TextUtils;

import com.calvotro.common.R;
import com.calvotro.common.paymentprophylactic.PaymentProphylactic;
import com.calvotro.common.util.TxMode;
import com.calvotro.common2.ParcelableCache;
import com.calvotro.common2.Signature2;
import com.calvotro.common2.orders.v3.PendingPayment;
import com.calvotro.sdk.util.Platform;
import com.calvotro.settings.CloverSettings;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public enum PaymentDevice implements Parcelable {
  /**
   * Manual entry is signalled with the boolean "manual" extra, the same key as FD_40_EXTRA_MANUAL,
   * and isInstalled is the base package check only.
   */
  FD_40_US("com.calvotro.fd40.payments.us", setOf(Platform.C100, Platform.C500), "com.calvotro.intent.action.START_FD40_PAYMENT", true, ManualMode.ALLOWED_IN_APP, R.string.fd_40_label, R.string.fd_40_charge_pin_pad, R.string.fd_40_refund_pin_pad, "com.calvotro.fd40.payments.signaturefileprovider", null, true, true, false, true) {
    @Override
    protected void setManualExtra(Intent intent, boolean manualEntry) {
      if (manualEntry) {
        intent.putExtra("manual", true);
      }
    }
  },

  /**
   * Differs from FD_40_US only in its package name and in ManualMode.NOT_ALLOWED; its
   * setManualExtra still adds the "manual" extra when a caller passes manualEntry true.
   */
  FD_40_EU("com.calvotro.fd40.payments.eu", setOf(Platform.C100, Platform.C500), "com.calvotro.intent.action.START_FD40_PAYMENT", true, ManualMode.NOT_ALLOWED, R.string.fd_40_label, R.string.fd_40_charge_pin_pad, R.string.fd_40_refund_pin_pad, "com.calvotro.fd40.payments.signaturefileprovider", null, true, true, false, true) {
    @Override
    protected void setManualExtra(Intent intent, boolean manualEntry) {
      if (manualEntry) {
        intent.putExtra("manual", true);
      }
    }
  },

  /**
   * Counts as installed only when the package is enabled and also has an activity for the
   * secure-payment action; manual entry is passed as the integer 8 in the card-entry-methods
   * extra.
   */
  LEAFCUTTER("com.calvotro.leafcutter.payments", setOf(Platform.C200, Platform.C201, Platform.C300, Platform.C301, Platform.C400, Platform.C400U, Platform.C400E, Platform.C401U, Platform.C401E), "com.calvotro.intent.action.START_LEAFCUTTER_PAYMENT", true, ManualMode.ALLOWED_ON_DEVICE, R.string.leafcutter_label, R.string.leafcutter_charge_pin_pad, R.string.leafcutter_refund_pin_pad, "com.calvotro.leafcutter.payments.signaturefileprovider", "com.calvotro.leafcutter.payments.paymentprophylactic", true, false, true, true) {
    @Override
    protected void setManualExtra(Intent intent, boolean manualEntry) {
      if (manualEntry) {
        intent.putExtra("clover.intent.extra.CARD_ENTRY_METHODS", 8);
      }
    }

    @Override
    public boolean isInstalled(Context context) {
      return super.isInstalled(context) && isActionSupported(context, packageName, "clover.intent.action.START_SECURE_PAYMENT");
    }
  },

  /**
   * Shares its action, platforms, labels and flags with LEAFCUTTER but has its own package and
   * provider authorities; it is the one constant whose tipping flag getDefault can switch on.
   */
  SECURE_PAYMENTS("com.calvotro.payment.executor.secure", setOf(Platform.C200, Platform.C201, Platform.C300, Platform.C301, Platform.C400, Platform.C400U, Platform.C400E, Platform.C401U, Platform.C401E), "com.calvotro.intent.action.START_LEAFCUTTER_PAYMENT", true, ManualMode.ALLOWED_ON_DEVICE, R.string.leafcutter_label, R.string.leafcutter_charge_pin_pad, R.string.leafcutter_refund_pin_pad, "com.calvotro.payment.executor.secure.signaturefileprovider", "com.calvotro.payment.executor.secure.paymentprophylactic", true, false, true, true) {
    @Override
    protected void setManualExtra(Intent intent, boolean manualEntry) {
      if (manualEntry) {
        intent.putExtra("clover.intent.extra.CARD_ENTRY_METHODS", 8);
      }
    }

    @Override
    public boolean isInstalled(Context context) {
      return super.isInstalled(context) && isActionSupported(context, packageName, "clover.intent.action.START_SECURE_PAYMENT");
    }
  },

  /**
   * Not customer facing and has no prophylactic authority; installation also requires an activity
   * for the USB pay action in its package. It is absent from the fallback chain in
   * getDefaultInternal, so it becomes default only as the sole installed device or through the
   * stored setting.
   */
  REMOTE_PROTOCOL_USB("com.calvotro.remote.protocol.usb", setOf(Platform.C100, Platform.C300, Platform.C301, Platform.C400, Platform.C400U, Platform.C400E, Platform.C401E, Platform.C401U, Platform.C500), "com.calvotro.intent.action.START_REMOTE_PROTOCOL", true, ManualMode.ALLOWED_IN_APP, R.string.usb_pay_display_label, R.string.usb_pay_display_charge, R.string.usb_pay_display_refund, "com.calvotro.remote.protocol.usb.signaturefileprovider", null, false, true, false, true) {
    @Override
    protected void setManualExtra(Intent intent, boolean manualEntry) {
      if (manualEntry) {
        intent.putExtra("clover.intent.extra.CARD_ENTRY_METHODS", 8);
      }
    }

    @Override
    public boolean isInstalled(Context context) {
      return super.isInstalled(context) && isActionSupported(context, packageName, "com.calvotro.remote.protocol.usb.action.START_REMOTE_PROTOCOL_PAY");
    }
  },

  /**
   * Has a null action and -1 for both button message ids; isInstalled checks the platform rather
   * than the package.
   */
  STATION("com.calvotro.payment.builder.pay", setOf(Platform.C100), null, true, ManualMode.ALLOWED_IN_APP, R.string.station_label, -1, -1, "com.calvotro.payment.builder.pay.signaturefileprovider", "com.calvotro.payment.builder.pay.paymentprophylactic", false, true, true, false) {
    @Override
    protected void setManualExtra(Intent intent, boolean manualEntry) {
    }
  },

  /**
   * Uses the same package and authorities as STATION, but isInstalled depends on
   * Platform.isCloverGoldenOak, and it is EMV capable.
   */
  SECURE_PAY_SERVICE("com.calvotro.payment.builder.pay", setOf(Platform.C500, Platform.C550), "com.calvotro.intent.action.PAY", true, ManualMode.ALLOWED_IN_APP, R.string.station_label, -1, -1, "com.calvotro.payment.builder.pay.signaturefileprovider", "com.calvotro.payment.builder.pay.paymentprophylactic", false, true, true, true) {
    @Override
    protected void setManualExtra(Intent intent, boolean manualEntry) {
    }
  }
  ;

  public static final String FD_40_EXTRA_MANUAL = "manual";

  public enum ManualMode {
    NOT_ALLOWED,
    ALLOWED_IN_APP,
    ALLOWED_ON_DEVICE
  }

  /**
   * Reads back the constant name written by writeToParcel; valueOf throws IllegalArgumentException
   * if the string names no constant.
   */
  public static final Parcelable.Creator<PaymentDevice> CREATOR = new Parcelable.Creator<PaymentDevice>() {
    public PaymentDevice createFromParcel(Parcel source) {
      return PaymentDevice.valueOf(source.readString());
    }

    public PaymentDevice[] newArray(int size) {
      return new PaymentDevice[size];
    }
  };

  protected final String packageName;
  private final Set<Platform> platforms;
  private final String action;
  private final boolean refundAllowed;
  private final ManualMode manualMode;
  private final int labelId;
  private final int buttonChargeMessageId;
  private final int buttonRefundMessageId;
  private final String signatureProviderAuthority;
  public final String paymentProphylacticProviderAuthority;
  private final boolean customerFacing;
  /**
   * Not final because getDefault can set it to true on SECURE_PAYMENTS; the enum constant is a
   * single instance, so the change is seen process-wide, and nothing shown sets it back.
   */
  private boolean handlesTipping;
  private final boolean builtIn;
  private final boolean emvCapable;

  private PaymentDevice(String packageName, Set<Platform> platforms, String action, boolean refundAllowed, ManualMode manualMode, int labelId, int buttonChargeMessageId, int buttonRefundMessageId, String signatureProviderAuthority, String paymentProphylacticProviderAuthority, boolean customerFacing, boolean handlesTipping, boolean builtIn, boolean emvCapable) {
    this.packageName = packageName;
    this.platforms = platforms;
    this.action = action;
    this.refundAllowed = refundAllowed;
    this.manualMode = manualMode;
    this.labelId = labelId;
    this.buttonChargeMessageId = buttonChargeMessageId;
    this.buttonRefundMessageId = buttonRefundMessageId;
    this.signatureProviderAuthority = signatureProviderAuthority;
    this.paymentProphylacticProviderAuthority = paymentProphylacticProviderAuthority;
    this.customerFacing = customerFacing;
    this.handlesTipping = handlesTipping;
    this.builtIn = builtIn;
    this.emvCapable = emvCapable;
  }

  /**
   * Walks values() in declaration order, so the list keeps that order; it is empty when no
   * constant both lists the current platform and is installed.
   */
  public static List<PaymentDevice> getInstalled(Context context) {
    List<PaymentDevice> paymentDevices = new ArrayList<>();
    final Platform platform = Platform.get();
    for (PaymentDevice value : PaymentDevice.values()) {
      if ((value.platforms.contains(platform)) && value.isInstalled(context)) {
        paymentDevices.add(value);
      }
    }
    return paymentDevices;
  }

  public boolean isRefundAllowed() {
    return refundAllowed;
  }

  public ManualMode getManualMode() {
    return manualMode;
  }

  public int getButtonChargeMessageId() {
    return buttonChargeMessageId;
  }

  public int getButtonRefundMessageId() {
    return buttonRefundMessageId;
  }

  public boolean isHandlesTipping() {
    return handlesTipping;
  }

  public boolean isPlatformSupports() {
    return platforms.contains(Platform.get());
  }

  /**
   * Returns false both when the package is missing and when it is present but disabled.
   */
  private static boolean isPackageExists(Context context, String targetPackage) {
    PackageManager pm = context.getPackageManager();
    ApplicationInfo info;
    try {
      info = pm.getApplicationInfo(targetPackage, PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
    return info.enabled;
  }

  /**
   * Counts only activities inside targetPackage that handle the action; services and receivers do
   * not count.
   */
  private static boolean isActionSupported(Context context, String targetPackage, String action) {
    PackageManager pm = context.getPackageManager();
    Intent intent = new Intent(action);
    intent.setPackage(targetPackage);
    List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
    return resolveInfos != null && !resolveInfos.isEmpty();
  }

  /**
   * Base check that LEAFCUTTER, SECURE_PAYMENTS and REMOTE_PROTOCOL_USB extend with an action
   * check; STATION and SECURE_PAY_SERVICE bypass the package lookup and use platform checks.
   */
  public boolean isInstalled(Context context) {
    return this == STATION ? Platform.isCloverStation() : (this == SECURE_PAY_SERVICE) ? Platform.isCloverGoldenOak() : isPackageExists(context, packageName);
  }

  /**
   * Sets only the action, not a package or component; the employee id extra is omitted when the id
   * is null or empty.
   */
  public Intent getIntent(String orderId, PendingPayment pendingPayment, boolean manualEntry, String employeeId) {
    Intent intent = new Intent(action);
    intent.putExtra("com.calvotro.intent.extra.ORDER_ID", orderId);
    intent.putExtra("com.calvotro.intent.extra.PENDING_PAYMENT", pendingPayment);
    setManualExtra(intent, manualEntry);
    if (!TextUtils.isEmpty(employeeId)) {
      intent.putExtra("clover.intent.extra.EMPLOYEE_ID", employeeId);
    }
    return intent;
  }

  public Signature2 getSignatureForPayment(Context context, String paymentId) {
    Signature2 signature = null;
    if (signatureProviderAuthority != null) {
      try {
        Uri uri = new Uri.Builder()
            .scheme("content")
            .authority(signatureProviderAuthority)
            .appendPath("signatures")
            .appendPath(paymentId).build();

        ParcelFileDescriptor r = context.getContentResolver().openFileDescriptor(uri, "r");
        if (r != null) {
          // Closing this stream also closes the descriptor, and the finally block does so even
          // when read throws.
          FileInputStream inputStream = new ParcelFileDescriptor.AutoCloseInputStream(r);
          try {
            signature = read(inputStream);
          } finally {
            inputStream.close();
          }
        }
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return signature;
  }

  /**
   * Loads the entire stream into memory before unmarshalling it with Signature2.CREATOR.
   */
  private Signature2 read(InputStream inputStream) throws IOException {
    byte[] bytes = ParcelableCache.readBytes(inputStream);
    return ParcelableCache.unmarshall(bytes, Signature2.CREATOR);
  }

  protected abstract void setManualExtra(Intent intent, boolean manualEntry);

  public boolean isCustomerFacing() {
    return customerFacing;
  }

  public int describeContents() {
    return 0;
  }

  /**
   * Only the name is written, so a receiver in another process gets its own copy of the constant,
   * with that process's handlesTipping value.
   */
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(name());
  }

  public CharSequence getLabel(Context context) {
    return context.getString(labelId);
  }

  public Drawable getIcon(Context context) {
    Drawable icon;
    try {
      icon = context.getPackageManager().getApplicationIcon(this.packageName);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      icon = null;
    }
    return icon;
  }

  /**
   * Besides choosing the device, this flips SECURE_PAYMENTS.handlesTipping to true whenever a
   * default exists in German transaction mode, even if the chosen default is another constant.
   */
  public static PaymentDevice getDefault(Context context) {
    PaymentDevice defaultInternal = getDefaultInternal(context);
    if (defaultInternal != null && TxMode.GERMAN.equals(TxMode.getTxMode())) {
      PaymentDevice.SECURE_PAYMENTS.handlesTipping = true;
    }
    return defaultInternal;
  }

  /**
   * A single installed device wins outright; otherwise the stored name is tried, and then the
   * fallback chain runs. For example, with LEAFCUTTER and SECURE_PAYMENTS installed and FD_40_US
   * stored but not installed, the chain skips SECURE_PAY_SERVICE off Golden Oak and returns
   * SECURE_PAYMENTS. The stored name and the chain check isInstalled but not the platform list,
   * and a stored name matching no constant makes valueOf throw.
   */
  private static PaymentDevice getDefaultInternal(Context context) {
    PaymentDevice paymentDevice;
    List<PaymentDevice> paymentDevices = getInstalled(context);
    if (paymentDevices.size() == 1) {
      paymentDevice = paymentDevices.get(0);
    } else {
      String defaultName = CloverSettings.Merchant.getString(context.getContentResolver(), "com.calvotro.payments.device.default");
      if (defaultName != null) {
        paymentDevice = PaymentDevice.valueOf(defaultName);
        if (paymentDevice.isInstalled(context)) {
          return paymentDevice;
        }
      }
      paymentDevice = SECURE_PAY_SERVICE.isInstalled(context) ? SECURE_PAY_SERVICE
          : SECURE_PAYMENTS.isInstalled(context) ? SECURE_PAYMENTS
          : LEAFCUTTER.isInstalled(context) ? LEAFCUTTER
          : FD_40_US.isInstalled(context) ? FD_40_US
          : FD_40_EU.isInstalled(context) ? FD_40_EU
          : Platform.isCloverStation() ? STATION
          : null;
    }
    return paymentDevice;
  }

  public boolean isBuiltIn() {
    return builtIn;
  }

  public boolean isEmvCapable() {
    return emvCapable;
  }

  /**
   * Stores the constant name under the same key that getDefaultInternal reads, then broadcasts the
   * change; that key is consulted only when getInstalled does not return exactly one device.
   */
  public void setDefault(Context context) {
    CloverSettings.Merchant.putString(context.getContentResolver(), "com.calvotro.payments.device.default", name());
    context.sendBroadcast(new Intent("com.calvotro.intent.action.PAYMENT_DEVICE_CHANGED"));
  }

  /**
   * Builds a new PaymentProphylactic on every call and returns null for devices without an
   * authority.
   */
  public PaymentProphylactic getPaymentProphylactic(Context context) {
    return paymentProphylacticProviderAuthority == null ? null : new PaymentProphylactic(context, paymentProphylacticProviderAuthority);
  }

  /**
   * Backs the platform sets with a HashSet, so duplicate arguments collapse.
   */
  private static <T> Set<T> setOf(T... ts) {
    Set<T> result = new HashSet<T>();
    for (T t : ts) {
      result.add(t);
    }
    return result;
  }
}
