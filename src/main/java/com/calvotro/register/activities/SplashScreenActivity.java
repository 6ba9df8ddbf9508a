/*
 * Plays a full-screen intro animation in a WebView and closes with RESULT_OK when touched.
 * onCreate measures the display, builds two touch rectangles in the bottom corners and starts
 * playback. playGif loads the animation and records the times after which a touch may close the
 * screen. A touch in the bottom-left corner replays the animation and restarts both timers. The
 * bottom-right corner closes the screen once the skip delay has passed, and any other point only
 * after the longer replay delay.
 */
package com.calvotro.register.activities;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.calvotro.register.R;
import com.calvotro.sdk.util.Platform;

/**
 * Full-screen activity that plays the intro animation and finishes when the
 * user skips it or touches the screen after it has played.
 */
public class SplashScreenActivity extends Activity {

  // Touching outside the replay/skip areas finishes only after this delay
  private static final int REPLAY_BUTTON_DELAY_MILLIS = 16000;
  /**
   * The skip corner becomes active 2 seconds after the latest start or replay.
   */
  private static final int SKIP_BUTTON_DELAY_MILLIS = 2000;

  private static final int PIC_WIDTH = 1280;
  private static final int PIC_HEIGHT = 736;

  private static final int REPLAY_TOUCH_AREA_X = 300;
  private static final int REPLAY_TOUCH_AREA_Y = 100;
  private static final int SKIP_TOUCH_AREA_X = 300;
  private static final int SKIP_TOUCH_AREA_Y = 100;

  private long startTime;
  private long startTimeForReplay;
  private long startTimeForSkip;

  private Point displaySize;

  private WebView mContentView;

  private Rect replayTouchRect;
  private Rect skipTouchRect;

  private View fullScreenControlsView;

  private int getScale(Point size) {
    int width = size.x;
    // Scales the content to the display width as a percentage, truncated: a 1920-pixel-wide
    // display gives 1920/1280*100 = 150.
    Double val = (double)width/(double)PIC_WIDTH;
    val = val * 100d;
    return val.intValue();
  }

  private void playGif() {
    // The station branch loads its own asset without setting an initial scale.
    if (Platform.isCloverStation()) {
      mContentView.loadUrl("file:///android_asset/register_intro_screen_station.gif");
    } else {
      mContentView.setInitialScale(getScale(displaySize));
      mContentView.loadUrl("file:///android_asset/register_intro_screen.gif");
    }

    // Both deadlines count from this call, so each replay pushes them back.
    startTime = System.currentTimeMillis();
    startTimeForReplay = startTime + REPLAY_BUTTON_DELAY_MILLIS;
    startTimeForSkip = startTime + SKIP_BUTTON_DELAY_MILLIS;
  }

  private void finishActivity() {
    setResult(RESULT_OK);
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_splash_screen);

    mContentView = (WebView) findViewById(R.id.fullscreen_content);

    fullScreenControlsView = findViewById(R.id.fullscreen_content_controls);
    fullScreenControlsView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // The rectangles are assigned later in onCreate, which finishes before any touch can reach
        // this listener.
        if (replayTouchRect.contains((int)event.getX(), (int)event.getY())) {
          playGif();
        } else if (skipTouchRect.contains((int)event.getX(), (int)event.getY())) {
          if(System.currentTimeMillis() > startTimeForSkip) {
            finishActivity();
          }
        } else {
          if(System.currentTimeMillis() > startTimeForReplay) {
            finishActivity();
          }
        }
        // Returning false leaves the touch unconsumed.
        return false;
      }
    });

    final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    displaySize = new Point();
    display.getSize(displaySize);

    mContentView.setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_IMMERSIVE);

    // Each area is 300 by 100 pixels along the bottom edge, replay at the left and skip at the
    // right.
    replayTouchRect = new Rect(0, displaySize.y - REPLAY_TOUCH_AREA_Y, REPLAY_TOUCH_AREA_X, displaySize.y);
    skipTouchRect = new Rect(displaySize.x - SKIP_TOUCH_AREA_X, displaySize.y - SKIP_TOUCH_AREA_Y, displaySize.x, displaySize.y);
    playGif();
  }
}
