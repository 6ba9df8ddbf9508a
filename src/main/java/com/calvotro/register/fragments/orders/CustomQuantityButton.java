/*
 * Compound control that shows a title and optional subtitle and, when quantities are enabled, a
 * minus button and a count button between two separators. Pressing the label, the decrease button
 * or the increase button changes quantityCount and reports each change to the listener as a signed
 * delta. setQuantity sets the count from outside without reporting it. selectButton and
 * deselectButton switch the text to white or back to the colors captured from the layout, toggle
 * the selected state, and recolor the separators only when hasQuantity is set. setHasQuantity
 * should be called before the first label press, since that press reads it.
 */
package com.calvotro.register.fragments.orders;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvotro.register.R;

@Keep
public class CustomQuantityButton extends RelativeLayout {

  @Keep
  public interface OnClickListener {
    void onQuantityChanged(int quantity);
  }

  private OnClickListener listener;
  private TextView increaseButton;
  private TextView decreaseButton;
  private TextView title;
  private TextView subTitle;
  private View btnTextLayout;
  /**
   * Current count; zero means unselected with the quantity controls hidden, and the decrease
   * handler keeps it from going below zero.
   */
  private int quantityCount = 0;

  /**
   * Text colors read from the inflated layout in init, so deselectButton can restore them after
   * selection turned the text white.
   */
  private int titleColor;
  private int subTitleColor;
  /**
   * When false, a label press only selects, and the count and quantity controls stay untouched.
   */
  private boolean hasQuantity;

  private View separator1;
  private View separator2;
  private int colorGray;
  private int colorWhite;

  public CustomQuantityButton(Context context) {
    super(context);
    init();
  }

  public CustomQuantityButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public CustomQuantityButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    // Inflates into this view with attach set to true, so the returned view is this layout and the
    // lookups below search it.
    View v = LayoutInflater.from(getContext()).inflate(R.layout.custom_quantity_button, this, true);

    decreaseButton = (TextView) v.findViewById(R.id.decrease);
    increaseButton = (TextView) v.findViewById(R.id.increase);
    btnTextLayout = v.findViewById(R.id.btnTextLayout);

    colorWhite = getResources().getColor(R.color.white);
    colorGray = getResources().getColor(R.color.gray_20);

    separator1 = v.findViewById(R.id.separator1);
    separator2 = v.findViewById(R.id.separator2);

    // The controls start hidden and appear only after the first label press or a positive
    // setQuantity.
    decreaseButton.setVisibility(INVISIBLE);
    increaseButton.setVisibility(INVISIBLE);
    separator1.setVisibility(INVISIBLE);
    separator2.setVisibility(INVISIBLE);

    title = (TextView) v.findViewById(R.id.status);
    subTitle = (TextView) v.findViewById(R.id.status2);
    titleColor = title.getCurrentTextColor();
    subTitleColor = subTitle.getCurrentTextColor();

    decreaseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectButton();
        if (quantityCount > 0) {
          quantityCount--;
          if (listener != null) {
            // Reported as a delta, not as the new total; a press at zero changes nothing and
            // reports nothing.
            listener.onQuantityChanged(-1);
          }
        }
        increaseButton.setText(String.valueOf(quantityCount));
        // Reaching zero returns to the unselected look, the same state a second label press
        // produces.
        if (quantityCount == 0) {
          decreaseButton.setVisibility(INVISIBLE);
          increaseButton.setVisibility(INVISIBLE);
          separator1.setVisibility(INVISIBLE);
          separator2.setVisibility(INVISIBLE);
          deselectButton();
        }
      }
    });

    increaseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectButton();
        // There is no upper bound; each press adds one and reports +1.
        quantityCount++;
        increaseButton.setText(String.valueOf(quantityCount));
        if (listener != null) {
          listener.onQuantityChanged(1);
        }
      }
    });

    btnTextLayout.setOnClickListener(statusTextListener);

    increaseButton.setTextColor(getResources().getColor(R.color.transparent_button_light_text_color));
    decreaseButton.setTextColor(getResources().getColor(R.color.transparent_button_light_text_color));
  }

  public void setListener(OnClickListener listener) {
    this.listener = listener;
  }

  public void setTitle(String title) {
    this.title.setText(title);
  }

  public void setSubTitle(String subTitle) {
    if (TextUtils.isEmpty(subTitle)) {
      this.subTitle.setVisibility(View.INVISIBLE);
    } else {
      this.subTitle.setText(subTitle);
      this.subTitle.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Pressing the label selects the button (starting at quantity 1 when quantities are enabled),
   * or clears the quantity if it is already set.
   */
  private View.OnClickListener statusTextListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (quantityCount == 0) {
        selectButton();
        if (hasQuantity) {
          increaseButton.setVisibility(VISIBLE);
          decreaseButton.setVisibility(VISIBLE);
          separator1.setVisibility(VISIBLE);
          separator2.setVisibility(VISIBLE);
          quantityCount++;
          increaseButton.setText(String.valueOf(quantityCount));
          if (listener != null) {
            // quantityCount is 1 at this point, so this is again a delta of +1.
            listener.onQuantityChanged(quantityCount);
          }
        }
      } else {
        //if already selected and they press on it, directly set quantity = 0
        deselectButton();
        decreaseButton.setVisibility(INVISIBLE);
        increaseButton.setVisibility(INVISIBLE);
        separator1.setVisibility(INVISIBLE);
        separator2.setVisibility(INVISIBLE);
        if (listener != null) {
          // Reports the whole count as a negative delta before zeroing it, e.g. a count of 3 sends
          // -3.
          listener.onQuantityChanged((-1) * quantityCount);
        }
        quantityCount = 0;
      }
    }
  };

  public void selectButton() {
    title.setTextColor(Color.WHITE);
    subTitle.setTextColor(Color.WHITE);
    setSelected(true);
    if (hasQuantity) {
      separator1.setBackgroundColor(colorWhite);
      separator2.setBackgroundColor(colorWhite);
    }
  }

  public void deselectButton() {
    title.setTextColor(titleColor);
    subTitle.setTextColor(subTitleColor);
    setSelected(false);
    if (hasQuantity) {
      separator1.setBackgroundColor(colorGray);
      separator2.setBackgroundColor(colorGray);
    }
  }

  public void setHasQuantity(boolean hasQuantity) {
    this.hasQuantity = hasQuantity;
  }

  /**
   * Sets the count without telling the listener. At zero the controls are hidden, as a decrease
   * to zero hides them, and the increase button shows "+".
   */
  public void setQuantity(int quantity) {
    // hasQuantity is not read here, so a positive value shows the controls even when quantities
    // are disabled.
    quantityCount = quantity;
    if (quantityCount > 0) {
      increaseButton.setVisibility(VISIBLE);
      decreaseButton.setVisibility(VISIBLE);
      separator1.setVisibility(VISIBLE);
      separator2.setVisibility(VISIBLE);
      increaseButton.setText(String.valueOf(quantityCount));
      selectButton();
    } else {
      increaseButton.setText("+");
      decreaseButton.setVisibility(INVISIBLE);
      increaseButton.setVisibility(INVISIBLE);
      separator1.setVisibility(INVISIBLE);
      separator2.setVisibility(INVISIBLE);
      deselectButton();
    }
  }
}
