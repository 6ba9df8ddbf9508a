// Stand-in for the device that hosts the register: starts the app's launcher activity under Robolectric
// with the engine stand-in installed, lets its work settle, and reads back what the screen shows.
package com.calvotro.engine;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

public final class Host {

  private Host() {
  }

  /** Installs the engine stand-in and starts the activity that the manifest names as launcher. */
  public static Activity start() throws ClassNotFoundException {
    Application app = RuntimeEnvironment.getApplication();
    EngineInstaller.install(app);
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
    main.setClassName(app, launcher.activityInfo.name);
    return launch(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main);
  }

  /** Starts an activity of the app with the intent another app or screen would send. */
  public static <T extends Activity> T launch(Class<T> type, Intent intent) {
    ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
    settle();
    return controller.get();
  }

  /** Runs the main looper and waits for background work (tasks, binder calls) until all is quiet. */
  public static void settle() {
    for (int quiet = 0, round = 0; quiet < 3 && round < 200; round++) {
      boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
      quiet = busy || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
    }
  }

  /** The texts of the shown TextViews (buttons included), in layout order. */
  public static List<String> visibleTexts(Activity activity) {
    return visibleTexts(activity.getWindow().getDecorView());
  }

  /** The texts of the shown TextViews (buttons included) inside root, in layout order. */
  public static List<String> visibleTexts(View root) {
    List<String> texts = new ArrayList<String>();
    collect(root, texts);
    return texts;
  }

  private static void collect(View view, List<String> texts) {
    if (!view.isShown()) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      texts.add(((TextView) view).getText().toString());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        collect(group.getChildAt(i), texts);
      }
    }
  }

  /**
   * Taps the shown view whose text is text, as a finger would: the cell of a list or grid that
   * holds it, else the nearest clickable view around it.
   */
  public static void tap(Activity activity, String text) {
    tap(activity.getWindow().getDecorView(), text);
  }

  /** Like {@link #tap(Activity, String)}, for the shown view with that text inside root (a dialog's window, a popup). */
  public static void tap(View root, String text) {
    View view = find(root, text);
    if (view == null) {
      throw new AssertionError("no view shows \"" + text + "\" in " + visibleTexts(root));
    }
    View child = view;
    for (android.view.ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
      if (parent instanceof android.widget.AdapterView) {
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) parent;
        int position = list.getPositionForView(child);
        list.performItemClick(child, position, list.getItemIdAtPosition(position));
        settle();
        return;
      }
      child = (View) parent;
    }
    for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
      if (v.isClickable()) {
        v.performClick();
        settle();
        return;
      }
    }
    throw new AssertionError("\"" + text + "\" cannot be tapped");
  }

  /** The first shown TextView inside root (root included) whose text is text, or null. */
  public static View find(View root, String text) {
    if (!root.isShown()) {
      return null;
    }
    if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
      return root;
    }
    if (root instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) root;
      for (int i = 0; i < group.getChildCount(); i++) {
        View found = find(group.getChildAt(i), text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** The item that the activity's toolbar shows with that title, in a submenu too, or null. */
  public static MenuItem menuItem(Activity activity, String title) {
    return shownItem(((Toolbar) activity.findViewById(com.calvotro.register.R.id.toolbar)).getMenu(), title);
  }

  /** Taps the item that the activity's toolbar shows with that title, in a submenu too. */
  public static void tapMenuItem(Activity activity, String title) {
    MenuItem item = menuItem(activity, title);
    if (item == null) {
      throw new AssertionError("the toolbar shows no \"" + title + "\"");
    }
    ((Toolbar) activity.findViewById(com.calvotro.register.R.id.toolbar)).getMenu().performIdentifierAction(item.getItemId(), 0);
    settle();
  }

  private static MenuItem shownItem(Menu menu, String title) {
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      MenuItem found = !item.isVisible() ? null : title.equals(String.valueOf(item.getTitle())) ? item
          : item.hasSubMenu() ? shownItem(item.getSubMenu(), title) : null;
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /** Draws the activity's window into a PNG file (needs Robolectric's native graphics mode). */
  public static void writePng(Activity activity, File file) throws IOException {
    View root = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
