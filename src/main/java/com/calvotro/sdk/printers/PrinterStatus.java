package com.calvotro.sdk.printers;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.common.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The status of a printer.
 */
public enum PrinterStatus implements Parcelable {

  // Generic status codes
  OK(Level.NOMINAL, R.string.print_status_ok, -1),
  /**
   * Constants are parcelled and parsed by name, so renaming one breaks reading values written
   * under the old name. Declaration order is not relied on anywhere here. Statuses without an icon
   * pass -1 as iconId.
   */
  OFFLINE(Level.FAILURE, R.string.print_status_offline, -1),
  LOW_PAPER(Level.WARNING, R.string.print_status_low_paper, -1),
  OUT_OF_PAPER(Level.FAILURE, R.string.print_status_out_of_paper, -1),
  CONNECT_FAILURE(Level.FAILURE, R.string.print_status_connect_failure, -1),
  ERROR(Level.FAILURE, R.string.print_status_other, -1),

  // Battery status codes
  CHARGER_CONNECTED(Level.NOMINAL, R.string.print_status_charger_connected, R.drawable.charger_connected),
  CHARGER_DISCONNECTED(Level.NOMINAL, R.string.print_status_charger_disconnected, R.drawable.charger_disconnected),
  /**
   * BATTERY_15 is FAILURE, so isOk returns false on low battery alone.
   */
  BATTERY_15(Level.FAILURE, R.string.print_status_battery_15, R.drawable.battery_15),
  BATTERY_25(Level.NOMINAL, R.string.print_status_battery_25, R.drawable.battery_25),
  BATTERY_50(Level.NOMINAL, R.string.print_status_battery_50, R.drawable.battery_50),
  BATTERY_75(Level.NOMINAL, R.string.print_status_battery_75, R.drawable.battery_75),
  BATTERY_FULL(Level.NOMINAL, R.string.print_status_battery_full, R.drawable.battery_full),

  // Signal status codes
  SIGNAL_LEVEL_0(Level.FAILURE, R.string.print_status_signal_level_0, R.drawable.btle_signal_0),
  SIGNAL_LEVEL_1(Level.WARNING, R.string.print_status_signal_level_1, R.drawable.btle_signal_1),
  SIGNAL_LEVEL_2(Level.WARNING, R.string.print_status_signal_level_2, R.drawable.btle_signal_2),
  SIGNAL_LEVEL_3(Level.NOMINAL, R.string.print_status_signal_level_3, R.drawable.btle_signal_3),
  SIGNAL_LEVEL_4(Level.NOMINAL, R.string.print_status_signal_level_4, R.drawable.btle_signal_4),

  COVER_OPEN(Level.FAILURE, R.string.print_status_cover_open, -1),
  BUSY(Level.FAILURE, R.string.print_status_busy, -1);

  public enum Level {
    NOMINAL, WARNING, FAILURE
  }

  public final Level level;
  public final int displayId;
  public final int iconId;

  PrinterStatus(Level level, int displayId, int iconId) {
    this.level = level;
    this.displayId = displayId;
    this.iconId = iconId;
  }

  /** {@inheritDoc} */
  @Override public int describeContents() {
    return 0;
  }

  /** {@inheritDoc} */
  @Override public void writeToParcel(Parcel dest, int i) {
    // Only the name is written, so the reading side must resolve it with valueOf.
    dest.writeString(name());
  }

  /** Creates objects from the parcel. */
  public static final Creator<PrinterStatus> CREATOR = new Creator<PrinterStatus>() {
    @Override public PrinterStatus createFromParcel(final Parcel parcel) {
      // valueOf throws IllegalArgumentException if the name is not a constant of this enum.
      return PrinterStatus.valueOf(parcel.readString());
    }

    @Override public PrinterStatus[] newArray(int length) {
      return new PrinterStatus[length];
    }
  };

  /**
   * Parses a comma separated list of printer status values and returns a list of PrinterStatus.
   *
   * @param status the comma separated list of printer status values.
   *
   * @return The list of parsed printer status values; unknown values are skipped.
   */
  public static List<PrinterStatus> fromStringList(String status) {
    List<PrinterStatus> statusList;
    if (status == null) {
      // The empty list returned for null is immutable; callers must not add to it.
      statusList = Collections.emptyList();
    } else {
      statusList = new ArrayList<PrinterStatus>();
      // The separator is a comma with any whitespace after it, so "OK,BUSY" and "OK, BUSY" both
      // give two tokens. An empty string gives one empty token, so the result is an empty list.
      String[] statusCodes = status.split(",\\s*");
      for (int i = 0, l = statusCodes.length; i < l; ++i) {
        try {
          PrinterStatus statusCode = PrinterStatus.valueOf(statusCodes[i]);
          statusList.add(statusCode);
        } catch (IllegalArgumentException e) {
          // Unknown tokens are logged and dropped rather than failing the whole parse.
          e.printStackTrace();
        }
      }
    }
    return statusList;
  }

  /**
   * Converts a list of {@link PrinterStatus} to a comma-separated String.
   *
   * @param status the list of printer status codes.
   *
   * @return A comma-separated list of printer status values as a String.
   */
  public static String toStringList(List<PrinterStatus> status) {
    StringBuilder sb = new StringBuilder();
    // status must not be null. An empty list gives "".
    for (int i = 0, l = status.size(); i < l; ++i) {
      // Enum toString here is the constant name, and the ", " separator matches fromStringList's
      // split, so the output parses back.
      sb.append(status.get(i).toString());
      if (i < l - 1) {
        sb.append(", ");
      }
    }
    return sb.toString();
  }

  /**
   * Returns a human friendly representation of a comma separated list of printer status values.
   *
   * @param context for accessing the {@link Resources}.
   * @param status the comma separated list of printer status values.
   *
   * @return A comma separated list of printer status values in a human friendly form.
   */
  public static String toDisplayList(Context context, String status) {
    if (status == null) {
      return "";
    }

    StringBuilder sb = new StringBuilder();
    String[] statusCodes = status.split(",\\s*");
    for (int i = 0, l = statusCodes.length; i < l; ++i) {
      try{
        PrinterStatus statusCode = PrinterStatus.valueOf(statusCodes[i]);

        // The label comes from displayId resolved through the context's resources.
        if (sb.length() > 0) {
          sb.append(", ");
        }
        sb.append(context.getString(statusCode.displayId));
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      }
    }
    return sb.toString();
  }

  /**
   * Returns a human friendly description of the given code.
   *
   * @param context for accessing the {@link Resources}.
   * @param status the list of printer status values.
   *
   * @return A comma separated list of printer status values in a human friendly form.
   */
  public static String toDisplayList(Context context, List<PrinterStatus> status) {
    if (status == null) {
      return "";
    }

    StringBuilder sb = new StringBuilder();
    for (int i = 0, l = status.size(); i < l; ++i) {
      sb.append(context.getString(status.get(i).displayId));
      if (i < l - 1) {
        sb.append(", ");
      }
    }
    return sb.toString();
  }
  
  /**
   * Returns the color for the NOMINAL, WARNING or FAILURE level, as appropriate
   *
   * @param context for accessing the {@link Resources}.
   *
   * @return the color for the level of this status
   */
  public int getColor(Context context) {
    int color;
    switch (level) {
      case NOMINAL:
        color = context.getResources().getColor(R.color.green);
        break;
      case WARNING:
        color = context.getResources().getColor(R.color.yellow);
        break;
      case FAILURE:
        color = context.getResources().getColor(R.color.red);
        break;
      // Reached only if Level gains a constant not handled above.
      default:
        color = context.getResources().getColor(R.color.gray);
        break;
    }
    return color;
  }
  
  /*
   * Is the printer currently online
   * @param status 
   * 
   * @return true if online
   */
  public static boolean isOnline(List<PrinterStatus> status) {
      if (status != null) {
          // Only OFFLINE and CONNECT_FAILURE count as offline; other failures such as OUT_OF_PAPER
          // still report online.
          if (!(status.contains(PrinterStatus.OFFLINE) || status.contains(PrinterStatus.CONNECT_FAILURE))) {
              return true;
          }
      }
      return false;
  }
  
  /*
   * Is the printer currently OK
   * @param status 
   * 
   * @return true if no failures present
   */
  public static boolean isOk(List<PrinterStatus> status) {
      // A null list is not OK, but an empty list is, since it holds no FAILURE entry.
      if (status != null) {
          for (PrinterStatus printerStatus : status) {
              if (printerStatus.level == Level.FAILURE) {
                  return false;
              }
          }
          return true;
      }
      return false;
  }
}
