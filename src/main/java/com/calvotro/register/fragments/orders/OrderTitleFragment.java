/*
 * Collects a title for an order in an editable field and enables Save only once the field holds
 * non-whitespace text. Save, or the keyboard's Done action while Save is enabled, trims the text,
 * dismisses the fragment through the hosting CommonActivity, and then passes the title to the
 * Listener given to setListener, if there is one. Cancel dismisses the fragment without calling
 * the listener. The host activity must be a CommonActivity, because getCommonActivity casts it
 * without a check.
 */
package com.calvotro.register.fragments.orders;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvotro.common.util.KeyboardHelper;
import com.calvotro.common2.CommonActivity;
import com.calvotro.register.R;
import com.calvotro.register.interfaces.ActionBarTitleInterface;

public class OrderTitleFragment extends Fragment implements ActionBarTitleInterface {
  private Button save;
  private EditText mTitleView;

  /**
   * Receives the trimmed title after a save. It stays null until setListener is called, and while
   * it is null a save only dismisses the fragment.
   */
  private Listener mListener;

  @Override
  public boolean isCloseIcon() {
    return true;
  }

  @Override
  public String getFragmentTitle() {
    return getResources().getString(R.string.orderTitleTitle);
  }

  /**
   * Callback for whoever opened this fragment. Both save paths require Save to be enabled, so the
   * title it receives is always trimmed and non-empty.
   */
  public interface Listener {
    public void orderTitleChanged(String title);
  }

  @Override
  public boolean canGoBack() {
    return true;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.order_title_fragment, container, false);
    mTitleView = (EditText)v.findViewById(R.id.orderTitleValue);
    save = (Button)v.findViewById(R.id.orderTitleSave);
    Button cancel = (Button)v.findViewById(R.id.orderTitleCancel);

    mTitleView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard's Done action saves the same way the Save button does, and only while Save
        // is enabled. Other actions return false, so the editor handles them as usual.
        if(actionId == EditorInfo.IME_ACTION_DONE && save.isEnabled()){
          save();
          return true;
        }
        return false;
      }
    });

    save.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        save();
      }
    });

    // disable by default
    save.setEnabled(false);

    mTitleView.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}

      @Override
      public void afterTextChanged(Editable s) {
        // save is only enabled if the edit text has non-whitespace text
        save.setEnabled(!TextUtils.isEmpty(mTitleView.getText().toString().trim()));
      }
    });

    cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        getCommonActivity().dismissFragment(mTitleView);
      }
    });

    return v;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // This runs after onCreateView, so mTitleView is already set when the keyboard is shown for
    // it.
    KeyboardHelper.showKeyboard(mTitleView, getActivity());
  }

  private void save() {
    String titleStr = mTitleView.getText().toString().trim();
    // The title is read before dismissing, and the listener is called only after the fragment has
    // been asked to close.
    getCommonActivity().dismissFragment(mTitleView);
    if(mListener != null) {
      mListener.orderTitleChanged(titleStr);
    }
  }

  public void setListener(Listener listener) {
    mListener = listener;
  }

  private CommonActivity getCommonActivity() {
    return (CommonActivity)getActivity();
  }
}
