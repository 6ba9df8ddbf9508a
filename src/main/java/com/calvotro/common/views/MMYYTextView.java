/*
 * Edit field for an MM/YY expiry date. A length filter caps input at five characters. After each
 * edit that does not shorten the text, the watcher rewrites it to place the slash, and getMonth
 * and getYear then slice fixed positions.
 */
package com.calvotro.common.views;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class MMYYTextView extends EditText {

  public MMYYTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  TextWatcher textWatcher = new TextWatcher() {
    // Set when the new text is shorter than before, so deletions are left unformatted and the user
    // can erase the slash.
    boolean isBackspace;
    String previousText ;
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      previousText = getText().toString();
      isBackspace = false;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      if (s.toString().length() < previousText.length())
        isBackspace = true;
      previousText = s.toString();
    }

    @Override
    public void afterTextChanged(Editable editable) {
      if (isBackspace)
        isBackspace =false;
      else{
        // The watcher detaches itself so the setText in editExpirationDate does not re-enter it.
        removeTextChangedListener(this);
        editExpirationDate();
        addTextChangedListener(this);
      }
    }
  };

  private void init() {
    addTextChangedListener(textWatcher);
    InputFilter[] FilterArray = new InputFilter[1];
    FilterArray[0] = new InputFilter.LengthFilter(5);
    setFilters(FilterArray);

  }

  private void editExpirationDate(){
    String expDate = getText().toString();
    if (expDate != null) {
      if (expDate.length() == 2) {  // user has entered MM of MM/YY, so complete with /
        // For example, "1/" becomes "01/" and "12" becomes "12/".
        if (expDate.charAt(1) == '/') {
          expDate = "0" + expDate;
        } else {
          expDate += "/";
        }
      } else if (expDate.length() == 3) {   // slash missing after MM, so insert it
        if (expDate.indexOf("/") != 2) {
          // For example, "123" becomes "12/3"; text with the slash already at index 2 is kept.
          expDate = expDate.substring(0, expDate.length() - 1) + "/" + expDate.substring(expDate.length() - 1);
        }
      }
      setText(expDate);
      setSelection(getText().length());
    }
  }

  public String getMonth(){
    String month="";
    try{
      // Text shorter than two characters throws; the exception is printed and an empty string is
      // returned. getYear likewise needs all five characters.
      month= getText().toString().substring(0, 2);
    }catch(Exception e){e.printStackTrace();}
    return month ;
  }
  public String getYear(){
    String year ="";
    try{
      year =  getText().toString().substring(3, 5);
    }catch(Exception e){e.printStackTrace();}
    return year ;
  }

}
