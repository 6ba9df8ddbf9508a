/*
 * Vertical layout that shows RemoteViews delivered by broadcast, one fixed-height frame per view
 * id. The receiver reads an id, which defaults to 0, and a RemoteViews from the intent. An update
 * applies only for ids in the active set. The first update for an id creates a frame, and later
 * updates from the same package replace its content.
 */
package com.calvotro.common.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.ScrollView;

import com.calvotro.common.analytics.ALog;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

public final class RemoteViewsGroup extends LinearLayout {
  private static final String TAG = RemoteViewsGroup.class.getSimpleName();
  private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

  private LinearLayout mRemoteGroup = this;
  private boolean mRemoteViewsRegistered = false;
  /**
   * Ids whose updates are applied; updates for any other id are ignored.
   */
  private HashSet<Integer> mActiveViewIds = new HashSet<Integer>();

  public RemoteViewsGroup(Context context) {
    super(context);
    setOrientation(LinearLayout.VERTICAL);
  }

  public RemoteViewsGroup(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(LinearLayout.VERTICAL);
  }

  public RemoteViewsGroup(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setOrientation(LinearLayout.VERTICAL);
  }

  private final BroadcastReceiver mRemoteViewUpdateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      int id = intent.getIntExtra("clover.intent.extra.VIEW_ID", 0);
      
      RemoteViews rvs = intent.getParcelableExtra("clover.intent.extra.REMOTE_VIEWS");
      if (rvs == null) {
        ALog.w(this, "Intent is missing RemoteViews extra: %s", "clover.intent.extra.REMOTE_VIEWS");
        return;
      }
      updateRemoteViews(rvs, id);
    }
  };

  private void updateRemoteViews(RemoteViews rvs, int id) {
    if (!mActiveViewIds.contains(id)) {
      return;
    }
    ViewParent parent = getParent();
    // A ScrollView parent is made visible once an active id receives an update.
    if ( parent instanceof ScrollView) {
      ((ScrollView) parent).setVisibility(View.VISIBLE);
    }
    // The RemoteViews are inflated afresh on every update, including when they replace existing
    // content.
    View view = rvs.apply(getContext(), mRemoteGroup);
    FrameLayout remoteFrame = (FrameLayout) mRemoteGroup.findViewById(id);
    if (remoteFrame == null) {
      // New frames are 160 dp high and carry the id and the sender's package as their tag.
      LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, dipsToPixels(160));
      remoteFrame = new FrameLayout(getContext());
      remoteFrame.setLayoutParams(layoutParams);
      remoteFrame.addView(view);
      remoteFrame.setId(id);
      remoteFrame.setTag(rvs.getPackage());

      // align the last view added to the linear layout to the top and give it bottom spacing
      View v = mRemoteGroup.getChildAt(getChildCount()-1);
      // Only the previous last child is changed, so each earlier frame keeps the 8 dp margin it
      // got when the next frame arrived; with no children nothing is adjusted.
      if(v != null) {
        LayoutParams frameLayoutParams = (LayoutParams) v.getLayoutParams();
        frameLayoutParams.gravity = Gravity.TOP;
        frameLayoutParams.bottomMargin = dipsToPixels(8);
        v.setLayoutParams(frameLayoutParams);
      }

      mRemoteGroup.addView(remoteFrame);
    } else if (rvs.getPackage().equals(remoteFrame.getTag())) {
      remoteFrame.removeAllViews();
      remoteFrame.addView(view);
    }
  }

  private int dipsToPixels(float dips) {
    // For example, 160 dips at density 2.0 gives 320 pixels.
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips,
        getResources().getDisplayMetrics());
  }
}
