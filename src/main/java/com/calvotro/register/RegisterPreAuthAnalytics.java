/*
 * Sends register pre-auth analytics events through the inherited sendGa. Each event is an Event
 * with category REGISTER, an action taken from the private Action enum and a fixed label.
 * getGaAppId and getDebugGaAppId give the base class its two app IDs. The held activity is read
 * only to tag void events with employee data.
 */
package com.calvotro.register;

import com.calvotro.common2.CommonActivity;
import com.calvotro.common2.analytics.PreAuthAnalytics;
import com.calvotro.ga.lib.Event;
import com.calvotro.ga.lib.Hit;

public class RegisterPreAuthAnalytics extends PreAuthAnalytics {

    /**
     * Actions are sent by their constant names through toString, so renaming a constant changes
     * the reported action text.
     */
    private enum Action {

        SWIPE_PRE_AUTH,
        SWIPE_PAYMENT,
        DIP_PRE_AUTH,
        DIP_PAYMENT,
        PAY,
        VOID_PRE_AUTH,
        CHANGE_DEFAULT_PREAUTH_AMOUNT,
        TAP_PREAUTH_FRAGMENT

    }

    /**
     * Kept alongside the reference passed to super, so that sendUndoPreAuth can read the current
     * employee when it builds its event.
     */
    private CommonActivity context;

    public RegisterPreAuthAnalytics(CommonActivity context) {
        super(context);
        this.context = context;
    }

    @Override
    public String getGaAppId() {
        return "GA_APP_ID_PLACEHOLDER";
    }

    @Override
    public String getDebugGaAppId() {
        return "GA_DEBUG_APP_ID_PLACEHOLDER";
    }

    /**
     * The three swipe-payment events share one action and differ only in their label.
     */
    public void sendSwipePaymentAuthEnabled() {
        Hit hit = new Event()
                .category("REGISTER")
                .action(Action.SWIPE_PAYMENT.toString())
                .label("authEnabled");
        sendGa(hit);
    }

    public void sendSwipePaymentAuthDisabled() {
        Hit hit = new Event()
                .category("REGISTER")
                .action(Action.SWIPE_PAYMENT.toString())
                .label("authDisabled");
        sendGa(hit);
    }

    public void sendSwipePaymentSecondSwipe() {
        Hit hit = new Event()
                .category("REGISTER")
                .action(Action.SWIPE_PAYMENT.toString())
                .label("authSecondSwipe");
        sendGa(hit);
    }

    public void sendSwipePreAuthSuccess() {
        Hit hit = new Event()
                .category("REGISTER")
                .action(Action.SWIPE_PRE_AUTH.toString())
                .label("success");
        sendGa(hit);
    }

    public void sendSwipePreAuthFailure() {
        Hit hit = new Event()
                .category("REGISTER")
                .action(Action.SWIPE_PRE_AUTH.toString())
                .label("failure");
        sendGa(hit);
    }

    public void sendUndoPreAuth() {
        Hit hit = new Event()
                .category("REGISTER")
                .action(Action.VOID_PRE_AUTH.toString())
                .label("byUser");
        // The role and ID pass through normalize and are attached as custom dimensions 5 and 4,
        // only when the activity returns an employee. Otherwise the event is sent without them.
        if (context.getEmployee() != null) {
            hit.customDimension(5, normalize(context.getEmployee().getRole().toString()));
            hit.customDimension(4, normalize(context.getEmployee().getId()));
        }
        sendGa(hit);
    }

    public void sendTapPreAuthFragment() {
        Hit hit = new Event()
                .category("REGISTER")
                .action(Action.TAP_PREAUTH_FRAGMENT.toString())
                .label("tapPreAuthFrag");
        sendGa(hit);
    }

}
