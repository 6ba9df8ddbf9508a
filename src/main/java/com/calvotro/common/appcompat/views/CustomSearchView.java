/*
 * Wraps an inflated layout that holds an auto-complete text field and a close button into a search
 * widget. The constructor wires the field's listeners. The editor action hides the keyboard and
 * notifies the action listener, each edit shows the close button only while text exists, and focus
 * swaps the background of the surrounding layout. The close button and clearQuery share one path.
 * Both keyboard paths cast the context to Activity, so the view must be created with an Activity
 * context.
 */
package com.calvotro.common.appcompat.views;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvotro.common.appcompat.R;
import com.calvotro.common.util.KeyboardHelper;

public class CustomSearchView extends FrameLayout implements ToolbarSearchViewInterface {
  private AutoCompleteTextView editText;
  private View closeButton;
  private OnCloseListener onCloseListener;
  private OnEditorActionListener onEditorActionListener;

  public CustomSearchView(Context context) {
    this(context, null);
  }

  public CustomSearchView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CustomSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // Inflated with attachToRoot false, so the returned view is the layout's root; the addView
    // call at the end of the constructor attaches it.
    View view = LayoutInflater.from(context).inflate(R.layout.custom_search_view, this, false);
    editText = (AutoCompleteTextView) view.findViewById(R.id.custom_search_text);
    editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // While the Activity is finishing, keyboard hiding and the callback are skipped, but the
        // event is still consumed.
        if (getContext() != null && !((Activity) getContext()).isFinishing()) {
          KeyboardHelper keyboardHelper = new KeyboardHelper((Activity) getContext());
          keyboardHelper.hideKeyboard(editText);

          if (onEditorActionListener != null) {
            onEditorActionListener.onEditorAction();
          }
        }

        // Returning true consumes the event. If it propagated, multi-line edit texts would get new lines
        // inserted even though enter was hit and the query was triggered.
        return true;
      }
    });
    editText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      // Reads closeButton, which is assigned further down; this holds only because no text is set
      // before that assignment. Empty or null text uses INVISIBLE, so the button keeps its space
      // in the layout.
      @Override
      public void afterTextChanged(Editable s) {
        if (TextUtils.isEmpty(s)) {
          closeButton.setVisibility(View.INVISIBLE);
        } else {
          closeButton.setVisibility(View.VISIBLE);
        }
      }
    });

    final View searchLayout = view.findViewById(R.id.search_view_linear_layout);
    editText.setOnFocusChangeListener(new OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          searchLayout.setBackgroundResource(R.drawable.textfield_activated_holo_light);
        } else {
          searchLayout.setBackgroundResource(R.drawable.textfield_default_holo_light);
        }
      }
    });

    closeButton = view.findViewById(R.id.custom_search_close);
    closeButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        clearQuery();
      }
    });

    addView(view);
  }

  public void setHint(String hint) {
    editText.setHint(hint);
  }

  /**
   * Adds the watcher beside the internal one without removing earlier ones, so repeated calls
   * stack watchers.
   */
  public void setTextChangedListener(TextWatcher textChangedListener) {
    editText.addTextChangedListener(textChangedListener);
  }

  public void setQuery(String query) {
    editText.setText(query);
  }

  public String getQuery() {
    return editText.getText().toString();
  }

  public interface OnCloseListener {
    void onClose();
  }

  public interface OnEditorActionListener {
    void onEditorAction();
  }

  public void setOnCloseListener(OnCloseListener onCloseListener) {
    this.onCloseListener = onCloseListener;
  }

  public void setOnEditorActionListener(OnEditorActionListener onEditorActionListener) {
    this.onEditorActionListener = onEditorActionListener;
  }

  /**
   * Setting null text makes the internal watcher hide the close button, and the close listener
   * runs last, after focus and keyboard are gone. Nothing happens at all while the Activity is
   * finishing.
   */
  public void clearQuery() {
    if (getContext() != null && !((Activity) getContext()).isFinishing()) {
      editText.setText(null);
      editText.clearFocus();
      KeyboardHelper keyboardHelper = new KeyboardHelper((Activity) getContext());
      keyboardHelper.hideKeyboard(editText);


      if (onCloseListener != null) {
        onCloseListener.onClose();
      }
    }
  }
}
