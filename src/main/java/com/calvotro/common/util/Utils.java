/*
 * Static helpers for UI and data chores: toasts and error dialogs, intents, list views over arrays
 * and references, comma-joined strings, a Cartesian product of sets, package and URL checks, and a
 * main-thread executor. The error-dialog overloads all go through one private method that swaps
 * out any fragment tagged "dialog". The only shared state is a set of constants, plus a Handler on
 * the main looper that is created when the class loads.
 */
package com.calvotro.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.calvotro.common.R;
import com.calvotro.common.fragments.MessageDialogFragment;
import com.calvotro.sdk.v3.base.Reference;
import com.fasterxml.jackson.databind.util.StdConverter;

import java.text.SimpleDateFormat;
import java.util.AbstractList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

public class Utils {
    private static final Pattern PATTERN = Pattern.compile("^(\\.+)@(\\.+)$");
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MMM-yyyy");
    private static final String WLAN_NAMES[] = new String[] { "wlan0", "tiwlan0", "wlan1", "tiwlan1" };
    private static final String BT_NAMES[] = new String[] { "hci0", "hci1" };
    /**
     * A shared listener that does nothing, for dialog buttons that need a listener but no action.
     */
    public static final DialogInterface.OnClickListener EMPTY_ONCLICK = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {}
    };

    private static final char[] hexDigit = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    /**
     * A null context is skipped silently instead of failing.
     */
    public static void toastLong(Context context, String message) {
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * title and message are string resource ids, resolved by MessageDialogFragment.
     */
    public static void showErrorDialog(Activity activity, int title, int message) {
        if (activity != null) {
            DialogFragment df = MessageDialogFragment.newInstance(activity, title, message);
            showErrorDialog(activity, df);
        }
    }

    /**
     * Removing any fragment tagged "dialog" in the same transaction keeps at most one such dialog
     * showing. show commits the transaction, which can throw, for example after the activity has
     * saved its state. Any Throwable is only printed, so the dialog is then simply not shown.
     */
    private static void showErrorDialog(Activity activity, DialogFragment df) {
        if (activity != null && df != null) {
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            Fragment prev = activity.getFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            try {
                df.show(ft, "dialog");
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    @Deprecated
    public static void showErrorDialog(Activity activity, String title, String message) {
        if (activity != null) {
            DialogFragment df = MessageDialogFragment.newInstance(title, message);
            showErrorDialog(activity, df);
        }
    }

    public static void showQuantityErrorDialog(Activity activity) {
        if (activity != null) {
            // The limit comes from resources and is formatted into the body text, so the message
            // and qtyValid use the same bound.
            int limit = activity.getResources().getInteger(R.integer.max_items_per_order);
            showErrorDialog(activity, activity.getResources().getString(R.string.quantityErrorTitle),
                    activity.getResources().getString(R.string.quantityErrorBody, Integer.valueOf(limit)));
        }
    }

    public static boolean qtyValid(Context context, int qty) {
        // Only an upper bound is checked: with a limit of 99, 99 passes and 100 fails, and zero or
        // negative quantities pass.
        int limit = context.getResources().getInteger(R.integer.max_items_per_order);
        return qty <= limit;
    }


    public static Intent createIntent(String action) {
        Intent intent = new Intent(action);
        // NEW_TASK allows starting from a non-Activity context; CLEAR_TOP clears the activities
        // above an existing instance of the target.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static List<Integer> asList(final int[] values) {
        // A live view over the array, not a copy: later writes to the array show through, and the
        // view's set and add throw UnsupportedOperationException.
        return new AbstractList<Integer>() {
            @Override
            public Integer get(int i) {
                return values[i];
            }

            @Override
            public int size() {
                return values.length;
            }
        };
    }

    public static String toTitleCase(String line) {
        // The whole string is lowercased before the first character is uppercased, so "hELLO"
        // becomes "Hello". line must be non-null and non-empty, because charAt(0) throws on an
        // empty string.
        String s = line.toLowerCase();
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    public static boolean nullOrEmpty(String str) {
        // Whitespace-only strings count as non-empty.
        return str == null || "".equals(str);
    }

    public static void setAdapterForLinearLayout(ListAdapter adapter, LinearLayout linearLayout, View.OnClickListener onClickListener) {
        linearLayout.removeAllViews();
        // Each child view is inflated fresh, with no view recycling, and the old children are
        // removed first. The tag holds the position, so a shared click listener can read
        // view.getTag() to find which row was tapped.
        for (int i = 0; i < adapter.getCount(); i++) {
            View view = adapter.getView(i, null, linearLayout);
            view.setTag(i);
            linearLayout.addView(view);
            if (onClickListener != null) {
                view.setOnClickListener(onClickListener);
            }
        }
    }

    public static void checkTime(Context context) {
        // Compares the current time in seconds since the epoch against a fixed threshold. When the
        // clock is earlier, it shows a dialog whose button opens the system date settings.
        if (System.currentTimeMillis() / 1000.0 < 1325397600) {
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(R.string.incorrect_system_time);
            alertDialog.setMessage(context.getString(R.string.clover_requires_an_accurate_clock));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.set_date),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent("android.settings.DATE_SETTINGS");
                            // NEW_TASK is required when context is not an Activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    });


            alertDialog.show();
        }
    }

    public static long cropLong(long value) {
        // Clamps negatives to zero: -5 gives 0 and 7 stays 7.
        return value >= 0 ? value : 0L;
    }

    public static <E> String buildCommaSeparatedString(List<E> list, StdConverter<E, String> converter) {
        // -1 means no character limit.
        return buildCommaSeparatedString(list, converter, -1);
    }

    /**
     * Empty strings are skipped and each kept item is followed by ", ". The limit is checked only
     * after appending, so the result can run past it by the last item. With ["ab", "", "cd", "ef"]
     * and a limit of 5: "ab, " has length 4 and the loop continues, then "ab, cd, " has length 8,
     * so it stops, and the trailing ", " is trimmed to give "ab, cd". A null list gives "".
     */
    public static <E> String buildCommaSeparatedString(List<E> list, StdConverter<E, String> converter, int charLimit) {
        if (list != null) {
            final StringBuilder builder = new StringBuilder();
            for (final E item : list) {
                final String str = converter.convert(item);
                if (TextUtils.isEmpty(str)) {
                    continue;
                }
                builder.append(str).append(", ");
                if (charLimit >= 0 && builder.length() > charLimit) {
                    break;
                }
            }

            if (builder.length() > 0){
                builder.delete(builder.length()-2, builder.length());
            }
            return builder.toString();
        }
        return "";
    }

    /**
     * Recursively takes the product of all sets but the first, then prefixes each element of the
     * first set to every combination. An empty input gives one empty set, which is the identity
     * for the recursion, and any empty inner set makes the whole result empty. For {{a, b}, {c}}
     * the result is {a, c}, {b, c}. Because each combination is itself a set, repeated elements
     * collapse, e.g. {{a}, {a}} gives {{a}}. Iteration order follows the input because
     * LinkedHashSet is used.
     */
    public static <T> Set<? extends Set<T>> cartesianProduct(Set<? extends Set<T>> inputSet) {

        Set<Set<T>> resultLists = new LinkedHashSet<>();
        if (inputSet.size() == 0) {
            resultLists.add(new LinkedHashSet<T>());
            return resultLists;
        } else {
            Set<T> firstSet = inputSet.iterator().next();
            Set<Set<T>> subSet = new LinkedHashSet<>(inputSet);
            subSet.remove(firstSet);
            Set<? extends Set<T>> remainingSets = cartesianProduct(subSet);
            for (T condition : firstSet) {
                for (Set<T> remainingSet : remainingSets) {
                    Set<T> resultSet = new LinkedHashSet<>();
                    resultSet.add(condition);
                    resultSet.addAll(remainingSet);
                    resultLists.add(resultSet);
                }
            }
        }
        return resultLists;
    }

    public static List<String> refListToStringIdList(final List<Reference> refList) {
        // A live view that calls getId on each access; a null refList reports size 0.
        return new AbstractList<String>() {
            @Override
            public String get(int location) {
                return refList.get(location).getId();
            }

            @Override
            public int size() {
                return refList == null ? 0 : refList.size();
            }
        };
    }
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, and that is
            // mapped to false.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isAllowedWebViewUrl(String url) {
        Uri uri = Uri.parse(url);
        return isAllowedWebViewUri(uri);
    }

    public static boolean isAllowedWebViewUri(Uri uri) {
        // Requires https and a host ending in ".calvotro.com". The leading dot means the bare host
        // clover.com does not match.
        return "https".equalsIgnoreCase(uri.getScheme())
                && uri.getHost() != null && uri.getHost().toLowerCase().endsWith(".calvotro.com");
    }

    /**
     * Bound to the main looper when the class loads. The executor only posts to the main queue, so
     * a runnable runs later even when execute is called from the main thread.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static final Executor sMainThreadExecutor = new Executor() {
        @Override
        public void execute(Runnable runnable) {
            sMainHandler.post(runnable);
        }
    };

    /** A two-element list, e.g. a point's x and y. */
    public static List<Integer> asList(int x, int y) {
        // Wraps a new two-element array, so the list is fixed-size.
        return asList(new int[]{x, y});
    }
}
