/*
 * Builds a toolbar search field from one of two layouts, chosen by an integer style, and manages a
 * clear icon drawn as the field's right compound drawable. Style 2 uses the card-based layout and
 * sets the card's margins or elevation by platform level. Style 3 clears the field's background,
 * and any other value uses the default layout unchanged. An internal watcher recomputes the clear
 * icon after every edit from the current text and the closeIconEnabled flag. One caller-supplied
 * watcher can also be installed; a later call replaces it rather than stacking another.
 */
package com.calvotro.common.appcompat.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calvotro.common.appcompat.R;

public class ToolbarSearchView extends RelativeLayout implements ToolbarSearchViewInterface {

  private AutoCompleteTextView autoCompleteTextView;
  private View searchIconView;
  private TextWatcher textChangedListener;
  private int mStyle;
  private boolean closeIconEnabled = true;

  public ToolbarSearchView(Context context) {
    // Without a style argument the view uses style 1, which takes the default layout.
    this(context, 1);
  }

  public ToolbarSearchView(Context context, int style) {
    this(context, null, style);
  }

  public ToolbarSearchView(Context context, AttributeSet attrs, int style) {
    this(context, attrs, 0, style);
  }

  public ToolbarSearchView(Context context, AttributeSet attrs, int defStyleAttr, int style) {
    super(context, attrs, defStyleAttr);
    mStyle = style;

    initViews(context);
  }

  protected void initViews(Context context) {
    int layoutId = R.layout.toolbar_search_view;
    if (mStyle == 2) {
      layoutId = R.layout.toolbar_search_view_search_box_style;
    }

    // Inflated with attachToRoot true, so the layout's children join this view directly and need
    // no addView.
    View view = LayoutInflater.from(context).inflate(layoutId, this, true);

    if (mStyle == 2) {
      CardView cardView = (CardView) view.findViewById(R.id.search_box_card_view);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // On Lollipop and later the card is inset by its own elevation on every side, rounded to
        // whole pixels; an elevation of 4.4 px gives 4 px margins. Older levels instead take the
        // elevation from a dimension resource.
        int margin = Math.round(cardView.getCardElevation());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(margin, margin, margin, margin);
        cardView.setLayoutParams(layoutParams);
      } else {
        cardView.setCardElevation(getResources().getDimension(R.dimen.search_box_card_elevation));
      }
    }

    autoCompleteTextView = (AutoCompleteTextView) view.findViewById(R.id.custom_search_text);
    searchIconView = view.findViewById(R.id.custom_search_icon);
    // Sets the icon state once for the freshly inflated field, since the watcher below reacts only
    // to later edits.
    updateCloseIconVisibility();
    if (mStyle == 3) {
      autoCompleteTextView.setBackgroundColor(0);
    }

    autoCompleteTextView.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        updateCloseIconVisibility();
      }
    });

    // clear the text when the right drawable is clicked
    if (autoCompleteTextView instanceof CustomAppCompatAutoCompleteTextView) {
      ((CustomAppCompatAutoCompleteTextView) autoCompleteTextView).setRightDrawableOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {

          // The length check avoids firing text watchers when the field is already empty.
          if (autoCompleteTextView.getText().length() > 0) {
            autoCompleteTextView.setText("");
          }
        }
      });
    }
  }

  public AutoCompleteTextView getAutoCompleteTextView() {
    return autoCompleteTextView;
  }

  public void setHint(String hint) {
    autoCompleteTextView.setHint(hint);
  }

  public void setTextChangedListener(TextWatcher textChangedListener) {
    // Removes the previously installed caller watcher first, so only one is active at a time; the
    // internal clear-icon watcher is never touched.
    if(this.textChangedListener != null){
      autoCompleteTextView.removeTextChangedListener(this.textChangedListener);
    }
    autoCompleteTextView.addTextChangedListener(textChangedListener);
    this.textChangedListener = textChangedListener;
  }

  public void setQuery(String query) {
    autoCompleteTextView.setText(query);
  }

  public String getQuery() {
    return autoCompleteTextView.getText().toString();
  }

  public void setSearchIconEnabled(boolean enabled) {
    searchIconView.setVisibility(enabled ? VISIBLE : GONE);
  }

  public void setCloseIconEnabled(boolean enabled) {
    closeIconEnabled = enabled;
    updateCloseIconVisibility();
  }

  private void updateCloseIconVisibility() {
    // The icon should show only when text exists and the flag is on; for example, text "ab" with
    // the flag off gives false.
    boolean shouldIconBeVisible = autoCompleteTextView.getText().length() > 0;
    shouldIconBeVisible = closeIconEnabled && shouldIconBeVisible;
    // Index 2 of getCompoundDrawables is the right drawable. When its presence already matches the
    // wanted state, the method returns without loading the resource again.
    if ((autoCompleteTextView.getCompoundDrawables()[2] != null && shouldIconBeVisible)
        || (autoCompleteTextView.getCompoundDrawables()[2] == null && !shouldIconBeVisible)) {
      return;
    }

    Drawable closeIcon = shouldIconBeVisible ? getResources().getDrawable(R.drawable.ic_menu_close_24dp) : null;
    autoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, closeIcon, null);
  }
}
