/*
 * Image button that opens and closes the PopupHelp panel named by its help attribute. The panel is
 * looked up in the host Activity each time the button is attached to a window. Each click flips
 * the button's selected state together with the panel.
 */
package com.calvotro.common.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.calvotro.common.R;

public class PopupHelpButton extends ImageView {
    public PopupHelpButton(Context context) {
        super(context);
        init(context, null);
    }

    public PopupHelpButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PopupHelpButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private int popupHelpId = -1;
    private PopupHelp popupHelp = null;
    private boolean selected = false;

    private void init(Context context, AttributeSet attrs) {
        setPadding(getDimenDp(R.dimen.halfPadding), 0, 0, 0);
        setImageResource(R.drawable.help_popup_button);
        // The click listener is only installed when attributes are given, so a button built in
        // code alone does nothing on click.
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PopupHelpButton);
            popupHelpId = a.getResourceId(R.styleable.PopupHelpButton_help, -1);
            a.recycle();
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks do nothing until the panel has been found.
                    if (null != popupHelp) {
                        selected = !selected;
                        setSelected(selected);
                        popupHelp.toggle();
                    }
                }
            });
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            // The context must be an Activity; an id of -1, or one not in its layout, leaves
            // popupHelp null.
            Activity host = ((Activity) getContext());
            popupHelp = (PopupHelp) host.findViewById(popupHelpId);
        }
    }

    private int getDimenDp(int id) {
        int dimen = (int) getResources().getDimension(id);
        // The dimension value is multiplied by density: for example, 8 at density 2.0 gives 16.
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dimen * scale);
    }

}
