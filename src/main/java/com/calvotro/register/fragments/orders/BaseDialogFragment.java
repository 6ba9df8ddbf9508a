/*
 * Gives order fragments their host as a BaseOrderActivity; any other host fails the cast.
 */
package com.calvotro.register.fragments.orders;

import com.calvotro.common2.CommonFragment;
import com.calvotro.common2.orders.BaseOrderActivity;

public abstract class BaseDialogFragment extends CommonFragment {

    BaseOrderActivity getOrderActivity() {
        return (BaseOrderActivity) getActivity();
    }
}
