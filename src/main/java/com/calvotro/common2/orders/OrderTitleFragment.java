/*
 * Lets the user edit an order title. setTitle stores the current value and a listener, either
 * before the view exists (applied later in onActivityCreated) or after (written straight into the
 * field). Pressing Done on the keyboard or the save button runs save, which trims the text, shows
 * a toast if it is empty, and otherwise dismisses the fragment and then reports the title to the
 * listener. Cancel dismisses the fragment without notifying anyone.
 */
package com.calvotro.common2.orders;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvotro.common.util.KeyboardHelper;
import com.calvotro.common.util.Utils;
import com.calvotro.common2.CommonActivity;
import com.calvotro.common2.R;

/**
 * Fragment to allow the user to edit the order title.
 */
public class OrderTitleFragment extends Fragment {

  public interface Listener {
    void orderTitleChanged(String title);
  }
  
  String  mTitle;
  EditText  mTitleView;
  Listener  mListener;

  public static OrderTitleFragment newInstance() {
    return new OrderTitleFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.order_title_fragment, container, false);
    // The window starts with the keyboard hidden and resizes for it; the keyboard is then opened
    // explicitly for the title field in onActivityCreated.
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    
    BaseOrderFragment.showFragmentTitle(getActivity(), getResources().getString(R.string.orderTitleTitle), v);
    return v;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    mTitleView = (EditText) getView().findViewById(R.id.orderTitleValue);
    // Applies a title passed to setTitle before the view existed.
    mTitleView.setText(mTitle);
    KeyboardHelper.showKeyboard(mTitleView, getActivity());
    // Only the Done action saves and is consumed; other editor actions fall through to default
    // handling.
    mTitleView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          save();
          handled = true;
        }
        return handled;
      }
    });
    
    mTitleView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
  
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          save();
          handled = true;
        }
        return handled;
      }
    });
    
    Button save = (Button) getView().findViewById(R.id.orderTitleSave);
    save.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view)
      {
        save();
      }
    });
    
    Button cancel = (Button) getView().findViewById(R.id.orderTitleCancel);
    cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view)
      {
        // Cancel leaves the listener untouched, so the old title stays in effect.
        getCommonActivity().dismissFragment(mTitleView);
      }
    });
  }
  
  /**
   * Blank or whitespace-only input is rejected with a toast and keeps the fragment open. For valid
   * input, the fragment is dismissed before the listener is called.
   */
  private void save() {
    String titleStr = mTitleView.getText().toString().trim();
    if (TextUtils.isEmpty(titleStr)) {
      Utils.toastLong(getActivity(), getResources().getString(R.string.orderTitleError));
    } else {
      getCommonActivity().dismissFragment(mTitleView);
      if (mListener != null) {
        mListener.orderTitleChanged(titleStr);
      }
    }
  }

  /**
   * Safe to call before or after the view exists; the listener can be null, in which case save
   * only dismisses.
   */
  public void setTitle(String title, Listener l) {
    mTitle = title;
    mListener = l;
    if (mTitleView != null) {
      mTitleView.setText(title);
    }
  }
  
  /**
   * Assumes the host activity is a CommonActivity; any other host causes a ClassCastException.
   */
  private CommonActivity getCommonActivity() {
    return (CommonActivity) getActivity();
  }
}
