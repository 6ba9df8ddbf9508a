/*
 * Shows the result of a finished payment, a list of payments, a credit or a refund, and lets the
 * operator print, email or text receipts, review a captured signature and void the payment.
 * onCreate picks one of two layouts, depending on whether a payments list extra is present, and
 * wires the buttons. onOrderLoaded then reads the transaction extras once, guarded by mInit, and
 * fills the amount, verification and signature views. onSetupComplete starts two background checks
 * whose results drive the offline banner, the settings button and the offline wording of the paid
 * amount. Voiding records the payment in mVoided, which the print, result and amount logic read,
 * then asks the order service to void it and reports RESULT_VOID_PAYMENT. The email or SMS input
 * is the second child of a ViewSwitcher; entering it saves and hides the signature and void
 * controls, and leaving it restores them.
 */
package com.calvotro.common2.orders;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common.util.KeyboardHelper;
import com.calvotro.common2.CheckPermissionTask;
import com.calvotro.common2.CommonActivity;
import com.calvotro.common2.ConnectorSafeAsyncTask;
import com.calvotro.common2.ExternalPaymentIntentUtils;
import com.calvotro.common2.R;
import com.calvotro.common2.Signature2;
import com.calvotro.common2.SignatureView2;
import com.calvotro.common2.clover.Clover;
import com.calvotro.common2.orders.v3.OrderUtils;
import com.calvotro.common2.payments.DeclineReason;
import com.calvotro.common2.payments.GetOfflinePaymentsStateTask;
import com.calvotro.common2.payments.PaymentDevice;
import com.calvotro.common2.payments.PaymentUtils;
import com.calvotro.common2.payments.VerificationUtils;
import com.calvotro.common2.printer.SignatureHelperV3;
import com.calvotro.common2.printer.job.StaticCreditDeclinePrintJob;
import com.calvotro.common2.printer.job.StaticPaymentDeclinePrintJob;
import com.calvotro.common2.signature.SignatureCache;
import com.calvotro.sdk.fragment.ReturnToMerchantDialogFragment;
import com.calvotro.sdk.util.CustomerMode;
import com.calvotro.sdk.util.Platform;
import com.calvotro.sdk.v1.BindingException;
import com.calvotro.sdk.v1.ClientException;
import com.calvotro.sdk.v1.ServiceException;
import com.calvotro.sdk.v1.printer.Category;
import com.calvotro.sdk.v1.printer.PrinterConnector;
import com.calvotro.sdk.v1.printer.job.PrintJob;
import com.calvotro.sdk.v1.printer.job.StaticCreditPrintJob;
import com.calvotro.sdk.v1.printer.job.StaticPaymentPrintJob;
import com.calvotro.sdk.v3.base.Tender;
import com.calvotro.sdk.v3.customers.Customer;
import com.calvotro.sdk.v3.customers.EmailAddress;
import com.calvotro.sdk.v3.customers.PhoneNumber;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.order.OrderConnector;
import com.calvotro.sdk.v3.order.VoidReason;
import com.calvotro.sdk.v3.payments.Credit;
import com.calvotro.sdk.v3.payments.CvmResult;
import com.calvotro.sdk.v3.payments.Payment;
import com.calvotro.sdk.v3.payments.Refund;
import com.calvotro.sdk.v3.payments.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles clicks for every button it registers itself on. As the return-to-merchant dialog
 * listener, it leaves customer mode in onDismiss.
 */
public class PrintReceiptActivity extends BaseOrderActivity implements View.OnClickListener,
        ReturnToMerchantDialogFragment.Listener {

    private enum PaymentSignatureState {ACCEPTED, REJECTED, NONE}

    private static final String TAG = PrintReceiptActivity.class.getSimpleName();
    private static final String PAYMENTS_DIALOG = "payments";

    protected Payment mPayment;
    private Credit mCredit;
    private Refund mRefund;
    private ArrayList<Payment> mPayments;
    /**
     * Set from the print-receipt-only extra. When true, onOrderLoaded shows a reissue line with
     * the transaction type and id instead of amounts, and updatePrinterButton also enables the
     * bottom print button.
     */
    private boolean receiptsOnly;
    /**
     * Extra receipt flag bits, ORed with the copy-type flag in handlePrint. For example, flags 0
     * with FLAG_CUSTOMER print with just FLAG_CUSTOMER.
     */
    private int receiptFlags;
    protected String mReason;
    /**
     * True until the first onOrderLoaded has read the extras and built the screen. Later order
     * loads only refresh the print buttons.
     */
    private boolean mInit = true;
    /**
     * The title captured at the end of onCreate. showSwitcherPrev puts it back after the email or
     * SMS screen has replaced it.
     */
    private CharSequence mTitle;
    /**
     * Chooses email over SMS when done is pressed on the input screen. emailOnClick sets it and
     * showSwitcherPrev clears it, so it is false whenever the SMS screen opens.
     */
    private boolean isEmail = false;
    private ViewSwitcher switcher;
    private EditText infoText;
    private TextInputLayout infoTextContainer;
    private Button emailButton;
    private Button textButton;
    private Button cancelButton;
    private Button doneButton;
    private CheckBox marketingCheckbox;
    private View smsInfo;
    protected Button topPrintReceiptButton;
    protected Button bottomPrintReceiptButton;
    protected Button mVoidPaymentButton;
    protected Button rejectSignature;
    private boolean isShowRemaining;
    private boolean isShowVoidButton;
    private SignatureView2 signatureView;
    private Dialog voidDialog;
    /**
     * From the signature-verified extra. When true, setupSignatureButton never shows the signature
     * section or the reject button.
     */
    private boolean signatureVerified;
    private View signatureSection;
    /**
     * Visibilities saved by saveButtonState when the input screen opens. restoreButtonState
     * reapplies them, so they only hold meaning after showSwitcherNext has run.
     */
    private int verifyVisibility, rejectVisibility, voidVisibility;
    /**
     * Maps each tracked payment id to whether it has been voided. onOrderLoaded seeds the entries
     * with false and voidPayment sets them true. The map is empty before the first load and when
     * only a credit is shown, and allVoided treats an empty map as all voided.
     */
    private Map<String, Boolean> mVoided = new HashMap<String, Boolean>();

    private static final String SETUP_EDIT_PAYMENTS = "EDIT_PAYMENTS";
    /**
     * Filled by the permission check in checkOfflinePaymentContext. It is false until that check
     * returns.
     */
    private boolean haveSetupPermission = false;
    /**
     * Both offline flags are false until the offline-state task returns. A null state also leaves
     * them false.
     */
    private boolean isOfflinePaymentsAllowed = false;
    private boolean isOfflinePaymentsAll = false;
    /**
     * Kept from the single-payment branch of onOrderLoaded so updateOfflinePaymentsStatus can
     * rebuild the offline text when the async results arrive later. authAmount is formatted from
     * the order's amount left to pay, not from the payment amount. Both stay null in every other
     * mode.
     */
    private String amountText;
    private String authAmount;

    /**
     * Result code set only after the order service returns a voided order, together with the
     * voided payments extra. Until then the result set in onCreate stays.
     */
    public static final int RESULT_VOID_PAYMENT = 2;

    @Override
    protected boolean isAppCompat() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class is given no saved state. A recreated instance finishes at once instead of
        // being rebuilt, and onSaveInstanceState writes nothing for it.
        super.onCreate(null);
        if (savedInstanceState != null) {
            finish();
            return;
        }

        // The multi-payment layout wires only the done button here. switcher, infoText, the
        // signature views and the print buttons stay null, which is why onBackPressed and
        // updatePrinterButton check for null.
        if (getIntent().hasExtra("clover.intent.extra.PAYMENTS")) {
            setContentView(R.layout.activity_print_receipt_multi);
        } else {
            setContentView(R.layout.activity_print_receipt);
            rejectSignature = (Button) findViewById(R.id.reject_signature);
            mVoidPaymentButton = (Button) findViewById(R.id.void_payment);
            topPrintReceiptButton = (Button) findViewById(R.id.print_receipt_top);
            bottomPrintReceiptButton = (Button) findViewById(R.id.print_receipt_bottom);
            switcher = (ViewSwitcher) findViewById(R.id.screen);
            infoTextContainer = (TextInputLayout) findViewById(R.id.input_field_container);
            infoText = (EditText) findViewById(R.id.input_field);
            //noinspection ConstantConditions
            infoText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Do Nothing
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Do Nothing
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Only change enabled when we're currently showing the email/sms input
                    if (findViewById(R.id.send_receipt_container).getVisibility() == View.VISIBLE) {
                        doneButton.setEnabled(editable.length() > 0);
                    }
                }
            });

            signatureSection = findViewById(R.id.signature_section);
            signatureView = (SignatureView2) findViewById(R.id.payment_signature);
            // The view only displays a signature fetched in setupSignatureButton; it takes no
            // drawing input.
            signatureView.setEnabled(false);
            signatureView.setExpand(true);
            signatureView.setPaintColor(getResources().getColor(R.color.black_100));
            marketingCheckbox = (CheckBox) findViewById(R.id.marketingCheckbox);
            smsInfo = findViewById(R.id.sms_info);
            cancelButton = (Button) findViewById(R.id.cancel_button);
            cancelButton.setOnClickListener(this);
            emailButton = (Button) findViewById(R.id.email_receipt);
            emailButton.setEnabled(true);
            emailButton.setOnClickListener(this);
            textButton = (Button) findViewById(R.id.sms_receipt);
            textButton.setEnabled(true);
            textButton.setOnClickListener(this);

            // The store-and-forward button starts disabled. updateOfflinePaymentsStatus enables it
            // only once both background checks report offline payments allowed and setup
            // permission.
            if (!isCustomerMode()) {
                Button sfChangeButton = (Button) findViewById(R.id.storeForwardChangeButton);
                if (sfChangeButton != null) {
                    sfChangeButton.setEnabled(false);
                    sfChangeButton.setOnClickListener(this);
                }
            }
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        receiptsOnly =
                getIntent().getBooleanExtra("clover.intent.extra.PRINT_RECEIPT_ONLY", false);
        receiptFlags =
                getIntent().getIntExtra("clover.intent.extra.RECEIPT_FLAG", 0);
        signatureVerified =
                getIntent().getBooleanExtra("clover.intent.extra.SIGNATURE_VERIFIED", false);
        doneButton = (Button) findViewById(R.id.done_button);
        //noinspection ConstantConditions
        doneButton.setOnClickListener(this);

        // The progress bar stays up until onOrderLoaded, or onDismiss in customer mode, hides it.
        showProgressBar();
        // A plain close reports success. Only a completed void replaces this result.
        setResult(RESULT_OK);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        mTitle = getTitle();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On a device in customer mode, the return-to-merchant dialog comes up on every resume.
        // Dismissing it reaches onDismiss.
        if (Platform.supportsFeature(Platform.Feature.CUSTOMER_MODE)) {
            if (CustomerMode.getState(this) == CustomerMode.State.ENABLED) {
                showReturnToMerchantDialog(R.string.returnToMerchantPaymentSuccessful);
            }
        }
    }

    @Override
    protected boolean onSetupComplete() {
        // The offline checks start only when the base setup succeeded.
        if(!super.onSetupComplete()) {
            return false;
        }
        checkOfflinePaymentContext();
        return true;
    }

    @Override
    protected void onOrderLoaded(Order order) {
        // In customer mode the progress bar is left up until the return-to-merchant dialog is
        // dismissed.
        if (!Platform.supportsFeature(Platform.Feature.CUSTOMER_MODE) ||
                (CustomerMode.getState(this) != CustomerMode.State.ENABLED)) {
            showProgress(false);
        }
        if (mInit) {
            // Extras are read only on the first load, so a reloaded order keeps the payment
            // objects and the void state built from them.
            mPayment = getIntent().getParcelableExtra("clover.intent.extra.PAYMENT");
            mCredit = getIntent().getParcelableExtra("clover.intent.extra.CREDIT");
            mRefund = getIntent().getParcelableExtra("clover.intent.extra.REFUND");
            mPayments = getIntent().getParcelableArrayListExtra("clover.intent.extra.PAYMENTS");
            isShowRemaining = getIntent().getBooleanExtra("clover.intent.extra.SHOW_REMAINING", true);
            isShowVoidButton = getIntent().getBooleanExtra("clover.intent.extra.SHOW_VOID_BUTTON", true);

            // A single payment takes precedence. The list is tracked and given to the adapter only
            // when no single payment was passed.
            if (mPayment != null) {
                mVoided.put(mPayment.getId(), false);
            } else if (mPayments != null) {
                for (Payment p : mPayments) {
                    mVoided.put(p.getId(), false);
                }
                ListView paymentsList = (ListView) findViewById(R.id.payments_list);
                paymentsList.setAdapter(
                        new PaymentsAdapter(this, mPayments, merchant.getCurrency()));
            }

            // A refund alone is not enough to show this screen. Without a payment, credit or
            // payment list the activity closes.
            if (mPayment == null && mCredit == null && mPayments == null) {
                ALog.e(this, "no payment or credit found on intent");
                finish();
                return;
            }

            if (!receiptsOnly) {
                String amountText;
                if (mPayment != null || mPayments != null) {
                    long leftAmount = OrderUtils.getAmountLeftToPay(order);
                    // The remaining balance shows only when something is still owed and the
                    // show-remaining extra, which defaults to true, allows it.
                    if (leftAmount > 0 && isShowRemaining) {
                        ((TextView) findViewById(R.id.remaining_amount)).setText(
                                Html.fromHtml(getString(R.string.remaining_amount,
                                        CurrencyUtils.longToAmountString(
                                                merchant.getCurrency(), leftAmount))));
                        findViewById(R.id.remaining_amount_container).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.remaining_amount_container).setVisibility(View.GONE);
                    }

                    if (mPayment != null) {
                        // Signature, reject, receipt headers and the bottom print button are
                        // hidden first. setupSignatureButton may then show the signature section
                        // again.
                        signatureSection.setVisibility(View.GONE);
                        rejectSignature.setVisibility(View.GONE);
                        findViewById(R.id.merchant_receipt_header).setVisibility(View.GONE);
                        findViewById(R.id.customer_receipt_header).setVisibility(View.GONE);
                        bottomPrintReceiptButton.setVisibility(View.GONE);
                        setupSignatureButton();

                        // Void is offered only when the extra allows it, the payment was not made
                        // with an installed store-credit tender, and PaymentUtils allows voiding
                        // this payment.
                        if (isShowVoidButton && mPayment != null
                                && !isExternalTender(mPayment)
                                && PaymentUtils.isVoidAllowed(mPayment)) {
                            mVoidPaymentButton.setVisibility(View.VISIBLE);
                            mVoidPaymentButton.setOnClickListener(this);
                        }

                        amountText = OrderUtils.getAmountForReceipt(mPayment, merchant.getCurrency());
                        this.amountText = amountText;
                        this.authAmount = CurrencyUtils.longToAmountString(merchant.getCurrency(), leftAmount);

                        // Only the first matching case sets the paid text: offline, then
                        // authorization, then cash with change, then a valid currency conversion,
                        // then a plain sale. If the offline checks have not returned yet, both
                        // offline flags are false here, and updateOfflinePaymentsStatus rewrites
                        // the text when they arrive.
                        if (!isCustomerMode() &&
                                Boolean.TRUE.equals(mPayment.getOffline())
                                && (isOfflinePaymentsAllowed || isOfflinePaymentsAll)) {
                            if (mPayment.getResult() != null && Result.AUTH == mPayment.getResult()) {
                                ((TextView) findViewById(R.id.paid_amount)).setText(
                                        Html.fromHtml(getString(R.string.payment_authorized_offline, authAmount)));
                            } else {
                                ((TextView) findViewById(R.id.paid_amount)).setText(
                                        Html.fromHtml(getString(R.string.payment_accepted_offline, amountText)));
                            }
                        } else if (mPayment.getResult() != null && Result.AUTH == mPayment.getResult()) {
                            ((TextView) findViewById(R.id.paid_amount)).setText(
                                    Html.fromHtml(getString(R.string.authorize_amount, authAmount)));
                        } else if (OrderUtils.isCash(mPayment) && OrderUtils.change(order) > 0) {
                            // For example, with a payment amount of 1500, cash tendered of 2000
                            // and order change of 500, this shows 15.00 due, 20.00 received and
                            // 5.00 change in a two-decimal currency.
                            String due = CurrencyUtils.longToAmountString(merchant.getCurrency(), mPayment.getAmount());
                            String received = CurrencyUtils.longToAmountString(merchant.getCurrency(), mPayment.getCashTendered());
                            String change = CurrencyUtils.longToAmountString(merchant.getCurrency(), OrderUtils.change(order));
                            ((TextView) findViewById(R.id.paid_amount)).setText(
                                    Html.fromHtml(getString(R.string.cash_due_received, due, received)));
                            ((TextView) findViewById(R.id.change_amount)).setText(
                                    Html.fromHtml(getString(R.string.change_due, change)));
                            findViewById(R.id.change_amount_container).setVisibility(View.VISIBLE);
                        } else if (OrderUtils.isValidDcc(mPayment.getDccInfo())) {
                            String saleAmountWithDcc = getString(R.string.sale_amount_with_dcc, amountText,
                                    OrderUtils.getPaymentDccBaseAmountString(mPayment));
                            ((TextView) findViewById(R.id.paid_amount)).setText(
                                    Html.fromHtml(saleAmountWithDcc));
                        } else {
                            ((TextView) findViewById(R.id.paid_amount)).setText(
                                    Html.fromHtml(getString(R.string.sale_amount, amountText)));
                        }

                        View avsContainer = findViewById(R.id.avs_result_container);
                        TextView avsTextView = (TextView) findViewById(R.id.avs_result);
                        String avsResultString = VerificationUtils.formatAVSResult(getClover(), this, avsContainer, mPayment.getCardTransaction(), R.color.primary_pressed, R.color.clear_pressed);
                        // A null string from the formatter means there is no AVS result to show,
                        // so the row is hidden. The CVV row below follows the same rule.
                        if (avsResultString != null) {
                            avsContainer.setVisibility(View.VISIBLE);
                            avsTextView.setText(avsResultString);
                        } else {
                            avsContainer.setVisibility(View.GONE);
                        }

                        View cvvContainer = findViewById(R.id.cvv_result_container);
                        TextView cvvTextView = (TextView) findViewById(R.id.cvv_result);
                        String cvvResultString = VerificationUtils.formatCVVResult(getClover(), this, cvvContainer, mPayment.getCardTransaction(), R.color.primary_pressed, R.color.clear_pressed);
                        if (cvvResultString != null) {
                            cvvContainer.setVisibility(View.VISIBLE);
                            cvvTextView.setText(cvvResultString);
                        } else {
                            cvvContainer.setVisibility(View.GONE);
                        }

                        // A null or zero cashback hides the row.
                        if (mPayment.getCashbackAmount() != null && mPayment.getCashbackAmount() != 0) {
                            String cashbackString = getString(R.string.cashback_amount, CurrencyUtils.longToAmountString(merchant.getCurrency(), mPayment.getCashbackAmount()));
                            ((TextView) findViewById(R.id.cashback_result)).setText(Html.fromHtml(cashbackString));
                            findViewById(R.id.cashback_result_container).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.cashback_result_container).setVisibility(View.GONE);
                        }
                    } else if (mPayments != null) {
                        // The payment list gets one combined amount line. Per-payment details come
                        // from the list adapter.
                        amountText = OrderUtils.getAmountsForReceipt(mPayments, merchant.getCurrency());
                        ((TextView) findViewById(R.id.paid_amount)).setText(
                                Html.fromHtml(getString(R.string.sale_amount, amountText)));
                    }
                }

                // A credit is handled after the payment branches, so when both a payment and a
                // credit are passed, the credit's amount text replaces the payment's.
                if (mCredit != null) {
                    View merchantReceiptHeader = findViewById(R.id.merchant_receipt_header);
                    if (merchantReceiptHeader != null) merchantReceiptHeader.setVisibility(View.GONE);
                    View customerReceiptHeader = findViewById(R.id.customer_receipt_header);
                    if (customerReceiptHeader != null) customerReceiptHeader.setVisibility(View.GONE);
                    View signatureSectionView = findViewById(R.id.signature_section);
                    if (signatureSectionView != null) signatureSectionView.setVisibility(View.GONE);
                    bottomPrintReceiptButton.setVisibility(View.GONE);

                    amountText = CurrencyUtils.longToAmountString(merchant.getCurrency(),
                            mCredit.getAmount());
                    // A credit with a valid currency conversion shows both amounts. Otherwise it
                    // uses the refund wording.
                    if (OrderUtils.isValidDcc(mCredit.getDccInfo())) {
                        String saleAmountWithDcc = getString(R.string.sale_amount_with_dcc, amountText,
                                OrderUtils.getCreditDccAmountString(mCredit));
                        ((TextView) findViewById(R.id.paid_amount)).setText(
                                Html.fromHtml(saleAmountWithDcc));
                    } else {
                        ((TextView) findViewById(R.id.paid_amount)).setText(
                                Html.fromHtml(getString(R.string.refund_amount, amountText)));
                    }
                }
            } else {
                String transactionType = null;
                String transactionId = null;
                // The reissue line names the first present of refund, payment and credit, in that
                // order.
                if (mRefund != null) {
                    transactionType = getString(R.string.refund_camel);
                    transactionId = mRefund.getId();
                } else if (mPayment != null) {
                    transactionType = getString(R.string.payment_camel);
                    transactionId = mPayment.getId();
                } else if (mCredit != null) {
                    transactionType = getString(R.string.credit_camel);
                    transactionId = mCredit.getId();
                }
                //noinspection ConstantConditions
                ((TextView) findViewById(R.id.paid_amount))
                        .setText(Html.fromHtml(getString(R.string.reissue_receipt,
                                transactionType, transactionId)));
                findViewById(R.id.message).setVisibility(View.GONE);
                ((Button) findViewById(R.id.email_receipt))
                        .setText(R.string.print_email_receipt_short);

                // A payment that needs a signature on paper gets separate merchant and customer
                // copies, with both headers and both buttons shown. Anything else gets one
                // combined copy through the bottom button.
                if (mPayment != null && mRefund == null) {
                    SignatureHelperV3 signatureHelperV3 = new SignatureHelperV3(clover, order, mPayment.getId(), receiptFlags);
                    if (signatureHelperV3.isRequiresOnPaperSignature()) {
                        findViewById(R.id.merchant_receipt_header).setVisibility(View.VISIBLE);
                        findViewById(R.id.customer_receipt_header).setVisibility(View.VISIBLE);
                        bottomPrintReceiptButton.setVisibility(View.VISIBLE);
                        topPrintReceiptButton.setText(R.string.print_button);
                    } else {
                        setNonPaymentReceiptButtons();
                    }
                } else {
                    setNonPaymentReceiptButtons();
                }
            }
            mInit = false;
        }
        // Runs on every order load, including after mInit is cleared.
        updatePrinterButton();
    }

    @Override
    protected void onCustomerModeChanged(CustomerMode.State customerMode) {
        // The banner and the settings button are hidden in customer mode, so they are recomputed
        // whenever the mode changes.
        updateOfflinePaymentsStatus();
    }

    /**
     * Called from both background callbacks and from customer-mode changes, in any order. Each
     * call recomputes everything from the current flags.
     */
    private void updateOfflinePaymentsStatus() {
        View offlineBanner = findViewById(R.id.storeForwardOfflineLayout);
        Button sfChangeButton = (Button) findViewById(R.id.storeForwardChangeButton);
        if (offlineBanner != null) {
            // The banner is hidden first and shown again only when all payments are offline and
            // customer mode is off.
            offlineBanner.setVisibility(View.GONE);
        }
        if (!isCustomerMode() && sfChangeButton != null) {
            sfChangeButton.setVisibility(isOfflinePaymentsAllowed && haveSetupPermission ? View.VISIBLE : View.GONE);
            sfChangeButton.setEnabled(isOfflinePaymentsAllowed && haveSetupPermission);
        }
        if (!isCustomerMode() && isOfflinePaymentsAll && offlineBanner != null) {
            offlineBanner.setVisibility(View.VISIBLE);
        }
        // Moves the paid text to the offline wording once the flags allow it. It never switches
        // back to the online wording.
        if (!receiptsOnly
                && mPayment != null) {
            if (!isCustomerMode() &&
                    Boolean.TRUE.equals(mPayment.getOffline())
                    && (isOfflinePaymentsAllowed || isOfflinePaymentsAll)) {
                if (mPayment.getResult() != null && Result.AUTH == mPayment.getResult()) {
                    ((TextView) findViewById(R.id.paid_amount)).setText(
                            Html.fromHtml(getString(R.string.payment_authorized_offline, authAmount)));
                } else {
                    ((TextView) findViewById(R.id.paid_amount)).setText(
                            Html.fromHtml(getString(R.string.payment_accepted_offline, amountText)));
                }
            }
        }
    }

    private void checkOfflinePaymentContext() {
        // The offline-state task and the permission task run independently. Either may finish
        // first, and each triggers a full refresh.
        new GetOfflinePaymentsStateTask(this) {

            @Override
            protected void onPostExecute(GetOfflinePaymentsStateTask.OfflinePaymentsState state) {
                isOfflinePaymentsAllowed = state != null && state.available && state.allowed;
                isOfflinePaymentsAll = state != null && state.available && state.all;
                updateOfflinePaymentsStatus();
            }

        }.execute();

        new CheckPermissionTask(this, getAccount(), SETUP_EDIT_PAYMENTS) {
            @Override
            protected void onSafePostExecute(Boolean haveSetupPermission) {
                PrintReceiptActivity.this.haveSetupPermission = Boolean.TRUE.equals(haveSetupPermission);
                updateOfflinePaymentsStatus();
            }
        }.execute();
    }

    private String getAmountText() {
        long amount = 0;
        for (Payment payment : mPayments) {
            amount += payment.getAmount();
            if(payment.getTipAmount() != null){
                amount += payment.getTipAmount();
            }
        }
        return CurrencyUtils.longToAmountString(merchant.getCurrency(), amount);
    }

    /**
     * True when the payment's tender label key equals the package name of any installed
     * store-credit payment handler. With no such handler installed, the result is false.
     */
    private boolean isExternalTender(Payment payment) {
        List<ResolveInfo> externalCreditPackages =
                ExternalPaymentIntentUtils.getAllStoreCreditIntentPackages(this);
        for (ResolveInfo resolveInfo : externalCreditPackages) {
            Tender tender = getMerchantTender(payment.getTender(), resolveInfo.activityInfo.packageName);
            if (tender != null) return true;
        }
        return false;
    }

    private Tender getMerchantTender(Tender tender, String packageKey) {
        // A tender without a label key never matches.
        return (tender.getLabelKey() != null && tender.getLabelKey().equals(packageKey)) ? tender : null;
    }

    /**
     * One combined receipt: the customer header is relabelled for both copies, the merchant header
     * and top button are hidden, and updatePrinterButton gives the bottom button the customer-copy
     * listener.
     */
    private void setNonPaymentReceiptButtons() {
        TextView header = (TextView) findViewById(R.id.customer_receipt_header);
        header.setVisibility(View.VISIBLE);
        header.setText(R.string.merchant_customer_receipt);
        bottomPrintReceiptButton.setVisibility(View.VISIBLE);
        findViewById(R.id.merchant_receipt_header).setVisibility(View.GONE);
        topPrintReceiptButton.setVisibility(View.GONE);
    }

    /**
     * True for an empty map, because no entry is false.
     */
    private boolean allVoided() {
        for (boolean voided : mVoided.values()) {
            if (!voided) {
                return false;
            }
        }
        return true;
    }

    private void updatePrinterButton() {
        // With no credit and every tracked payment voided, the print buttons are left as
        // voidPayment set them. An empty voided map also counts as all voided. The multi-payment
        // layout has no print buttons here; each row prints its own payment.
        if (topPrintReceiptButton == null || (mCredit == null && allVoided())) {
            return;
        }

        // The printer check runs in the background. Any exception counts as no receipt printer,
        // which leaves the buttons without print listeners.
        new ConnectorSafeAsyncTask<Void, Void, Boolean>(this) {
            @Override
            protected Boolean doInBackground(Void... params) {
                PrinterConnector printerConnector = (PrinterConnector) PrintReceiptActivity.this.getConnector("printer");
                boolean receiptPrinterSet = false;
                try {
                    receiptPrinterSet = printerConnector.isPrinterSet(Category.RECEIPT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return receiptPrinterSet;
            }

            @Override
            protected void onSafePostExecute(Boolean receiptPrinterSet) {
                // Listeners read mPayment when clicked, not when they are created.
                if (receiptPrinterSet) {

                    // customer copy
                    final View.OnClickListener customerListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handlePrint(mPayment, PrintJob.FLAG_CUSTOMER);
                        }
                    };

                    // merchant copy
                    final View.OnClickListener merchantListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handlePrint(mPayment, PrintJob.FLAG_MERCHANT);
                        }
                    };

                    topPrintReceiptButton.setEnabled(true);
                    if (receiptsOnly) {
                        bottomPrintReceiptButton.setEnabled(true);
                    }
                    // With the bottom button hidden, the top button prints the customer copy.
                    // Otherwise the bottom button prints the customer copy and a visible top
                    // button prints the merchant copy.
                    if (bottomPrintReceiptButton.getVisibility() == View.GONE) {
                        topPrintReceiptButton.setOnClickListener(customerListener);
                    } else {
                        bottomPrintReceiptButton.setOnClickListener(customerListener);
                        if (topPrintReceiptButton.getVisibility() == View.VISIBLE) {
                            topPrintReceiptButton.setOnClickListener(merchantListener);
                        }
                    }
                }
            }
        }.execute();
    }

    protected void handlePrint(Payment payment, int copyTypeFlag) {
        // The copy-type flag is ORed into the receipt flags. The current credit is passed too, and
        // printReceipt prefers it over the payment.
        printReceipt(this, payment, mCredit, mReason, receiptFlags | copyTypeFlag);
    }

    private void setupSignatureButton() {
        // Only card payments whose card transaction gives a CVM result are checked for signatures.
        if (mPayment != null && mPayment.isNotNullCardTransaction()) {
            CvmResult cvmResult = OrderUtils.getCvmResultEnum(mPayment.getCardTransaction());
            if (cvmResult != null) {
                Clover clover = getClover();
                Order order = getOrder();
                long amount = mPayment.getAmount();
                // The tip counts toward the signature check. For example, an amount of 1000 with a
                // tip of 200 is checked as 1200, and a null tip counts as 0.
                long tip = mPayment.getTipAmount() == null ? 0 : mPayment.getTipAmount();
                SignatureHelperV3 signatureHelper = new SignatureHelperV3(clover, order, tip + amount, cvmResult, 0);
                // An on-screen signature is shown only when one is required, it is not collected
                // on paper, and it was not already verified.
                boolean isSignatureRequired = signatureHelper.isRequiresSignature() && !signatureHelper.isRequiresOnPaperSignature() && !signatureVerified;
                if (isSignatureRequired) {
                    signatureSection.setVisibility(View.VISIBLE);
                    rejectSignature.setVisibility(View.VISIBLE);
                    rejectSignature.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            onSignatureRejected(mPayment.getId());
                        }
                    });

                    new ConnectorSafeAsyncTask<Void, Void, Signature2>(this) {
                        @Override
                        protected Signature2 doInBackground(Void... voids) {
                            // The payment device's signature is tried first and the signature
                            // cache second. Either lookup may leave the result null.
                            Signature2 signature = null;
                            PaymentDevice paymentDevice = PaymentDevice.getDefault(PrintReceiptActivity.this);
                            if (paymentDevice != null) {
                                signature = paymentDevice.getSignatureForPayment(PrintReceiptActivity.this, mPayment.getId());
                            }
                            if (signature == null) {
                                SignatureCache signatureCache = SignatureCache.getInstance(PrintReceiptActivity.this);
                                signature = signatureCache.get(mPayment.getId());
                            }
                            return signature;
                        }

                        @Override
                        protected void onSafePostExecute(Signature2 signature) {
                            // With no signature found, only the signature section is hidden; the
                            // reject button stays visible.
                            if (signature == null) {
                                signatureSection.setVisibility(View.GONE);
                            } else {
                                signatureView.setSignature(signature);
                            }
                        }
                    }.execute();
                }
            }
        }
    }

    public void onSignatureRejected(String paymentId) {
        ALog.i(this, "signature rejected for payment: %s", paymentId);
        // Ignores ids other than the single payment's, so nothing happens in the multi-payment
        // layout.
        if (mPayment != null && mPayment.getId().equals(paymentId)) {
            showVoid(mPayment, VoidReason.REJECT_SIGNATURE, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // An open void confirmation is dismissed and dropped, so the void happens only if it is
        // confirmed again after resuming.
        if (voidDialog != null && voidDialog.isShowing()) {
            voidDialog.dismiss();
            voidDialog = null;
        }
    }

    /**
     * A credit takes precedence over a payment. A failed credit prints a void decline receipt, and
     * a payment with a FAIL result prints a decline receipt. Decline receipts carry neither the
     * reason nor the flags. With neither a credit nor a payment, nothing is printed.
     */
    public static void printReceipt(CommonActivity commonActivity, Payment payment, Credit credit, String reason, int receiptFlag) {
        PrintJob pj = null;
        if (credit != null) {
            if (OrderUtils.isCreditFailed(credit)) {
                pj = PrintReceiptActivity.getDeclineCreditPrintJob(commonActivity, credit, DeclineReason.VOID);
            } else {
                StaticCreditPrintJob.Builder builder = new StaticCreditPrintJob.Builder()
                        .credit(credit)
                        .reason(reason)
                        .flag(receiptFlag);
                pj = builder.build();
            }
        } else if (payment != null) {
            if (payment.getResult() == Result.FAIL) {
                pj = PrintReceiptActivity.getDeclinePrintJob(commonActivity, payment, DeclineReason.DECLINE);
            } else {
                StaticPaymentPrintJob.Builder builder = new StaticPaymentPrintJob.Builder()
                        .payment(payment)
                        .reason(reason)
                        .flag(receiptFlag);
                pj = builder.build();
            }
        }

        if (pj != null) {
            commonActivity.print(pj);
        }
    }

    /**
     * Returns null for a null payment. The job is built with printToAny set.
     */
    public static PrintJob getDeclinePrintJob(Context context, Payment payment, DeclineReason declineReason) {
        PrintJob pj = null;
        if (payment != null) {
            StaticPaymentDeclinePrintJob.Builder builder = new StaticPaymentDeclinePrintJob.Builder()
                    .declineReason(context, declineReason)
                    .payment(payment)
                    .printToAny(true);
            pj = builder.build();
        }
        return pj;
    }

    /**
     * Returns null for a null credit. Unlike the payment decline job, printToAny is not set.
     */
    public static PrintJob getDeclineCreditPrintJob(Context context, Credit credit, DeclineReason declineReason) {
        PrintJob pj = null;
        if (credit != null) {
            StaticCreditDeclinePrintJob.Builder builder = new StaticCreditDeclinePrintJob.Builder()
                    .declineReason(context, declineReason)
                    .credit(credit);
            pj = builder.build();
        }
        return pj;
    }

    protected void voidPayment(final Payment payment, final VoidReason voidReason) {
        // The payment is marked voided before the service call. The screen and getVoidedPayments
        // treat it as voided even if the call later fails.
        mVoided.put(payment.getId(), true);

        // Single-payment layout: the top button switches to printing a void decline receipt, the
        // paid and cashback rows are replaced by a voided line, and the signature and send
        // controls are hidden.
        if (mPayment != null) {
            mVoidPaymentButton.setVisibility(View.GONE);
            topPrintReceiptButton.setText(this.getString(R.string.print_void_receipt));
            topPrintReceiptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PrintJob pj = PrintReceiptActivity.getDeclinePrintJob(PrintReceiptActivity.this, mPayment, DeclineReason.VOID);
                    if (pj != null) {
                        print(pj);
                    }
                }
            });

            findViewById(R.id.paid_amount_container).setVisibility(View.GONE);
            findViewById(R.id.cashback_result_container).setVisibility(View.GONE);

            String amountText = OrderUtils.getAmountForReceipt(mPayment, merchant.getCurrency());
            ((TextView) findViewById(R.id.remaining_amount)).setText(
                    Html.fromHtml(getString(R.string.payment_voided, amountText)));
            findViewById(R.id.remaining_amount_container).setVisibility(View.VISIBLE);

            signatureSection.setVisibility(View.GONE);
            rejectSignature.setVisibility(View.GONE);
            textButton.setVisibility(View.GONE);
            emailButton.setVisibility(View.GONE);
        } else if (mPayments != null) {
            // Multi-payment layout: the paid line is recomputed from the payments not yet voided
            // and is hidden once all are voided. The voided line totals every voided payment.
            List<Payment> paidPayments = new ArrayList<Payment>();
            for (Payment p : mPayments) {
                if (!isPaymentVoided(p)) {
                    paidPayments.add(p);
                }
            }

            if (paidPayments.size() > 0) {
                ((TextView) findViewById(R.id.paid_amount)).setText(
                        Html.fromHtml(getString(R.string.sale_amount,
                                OrderUtils.getAmountsForReceipt(paidPayments, merchant.getCurrency()))));
            } else {
                findViewById(R.id.paid_amount_container).setVisibility(View.GONE);
            }

            ((TextView) findViewById(R.id.remaining_amount)).setText(
                    Html.fromHtml(getString(R.string.payment_voided,
                            OrderUtils.getAmountsForReceipt(getVoidedPayments(), merchant.getCurrency()))));
            findViewById(R.id.remaining_amount_container).setVisibility(View.VISIBLE);

            // The done button is relabelled but still closes the activity.
            doneButton.setText(R.string.next_payment);
        }

        // The void request runs asynchronously. The local state above is set without waiting for
        // it; the activity result only once the order service returns the voided order.
        new OrderConnectorAsyncTask<Void>(this) {
            @Override
            protected Pair<Order, Void> doInBackgroundImpl(OrderConnector orderConnector, Order order)
                    throws RemoteException, ClientException, ServiceException, BindingException {
                order = orderConnector.voidPayment2(getOrderId(), payment.getId(), null, voidReason, getPackageName());
                return new Pair<Order, Void>(order, null);
            }

            @Override
            protected void onSafePostExecute(Order newOrder, Void result) {
                // A null order from the service leaves the earlier result in place.
                if (newOrder == null) {
                    return;
                }
                Intent resultIntent = new Intent();
                resultIntent.putParcelableArrayListExtra(
                        "clover.intent.extra.VOIDED_PAYMENTS", getVoidedPayments());
                setResult(RESULT_VOID_PAYMENT, resultIntent);
            }
        }.execute();
    }

    @Override
    public void onBackPressed() {
        // From the email/SMS input, back returns to the receipt screen instead of closing the
        // activity. The multi-payment layout has no such input.
        if (switcher != null && findViewById(R.id.send_receipt_container).getVisibility() == View.VISIBLE) {
            showSwitcherPrev();
            KeyboardHelper kbHelper = new KeyboardHelper(this);
            kbHelper.hideKeyboard(infoText);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Prefills the customer's first email address. When marketing is enabled, the checkbox text
     * comes from the marketing preference or a default naming the merchant, and it is checked from
     * the customer's marketing flag.
     */
    private void emailOnClick() {
        isEmail = true;
        showSwitcherNext();
        setTitle(getText(R.string.email_receipt_title));

        infoText.setVisibility(View.VISIBLE);
        infoTextContainer.setHint(getString(R.string.email_receipt_hint));
        infoText.setText(emailPreFill());
        infoText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        if (clover.isMarketingEnabled()) {
            marketingCheckbox
                    .setText(clover.getMarketingPrefText() != null ? clover.getMarketingPrefText() : getResources().getString(R.string.marketingMessageDefault, merchant.getName()));
            marketingCheckbox.setChecked(
                    marketingPrefill());
            marketingCheckbox.setVisibility(View.VISIBLE);
        } else {
            marketingCheckbox.setVisibility(View.GONE);
        }
        smsInfo.setVisibility(View.GONE);

        KeyboardHelper kbHelper = new KeyboardHelper(this);
        // The keyboard opens after the input type is set, so the email layout is the one shown.
        kbHelper.showKeyboard(infoText);
    }

    /**
     * Prefills the customer's first phone number, hides the marketing checkbox and shows the SMS
     * note. isEmail stays false from the last return to the receipt screen.
     */
    private void smsOnClick() {
        showSwitcherNext();
        phonePreFill();

        setTitle(getText(R.string.sms_receipt_title));

        infoText.setVisibility(View.VISIBLE);
        infoTextContainer.setHint(getString(R.string.sms_receipt_hint));
        infoText.setText(phonePreFill());
        infoText.setInputType(InputType.TYPE_CLASS_PHONE);

        marketingCheckbox.setVisibility(View.GONE);
        smsInfo.setVisibility(View.VISIBLE);

        KeyboardHelper kbHelper = new KeyboardHelper(this);
        kbHelper.showKeyboard(infoText);
    }

    /**
     * NEW_TASK together with CLEAR_TASK clears any existing task for the setup screen before
     * starting it.
     */
    private void storeForwardChangeOnClick() {
        Intent i = new Intent("com.calvotro.intent.action.START_SETUP_PAYMENT");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.email_receipt) {
            emailOnClick();
        } else if (view.getId() == R.id.sms_receipt) {
            smsOnClick();
        } else if (view.getId() == R.id.done_button) {
            // A visible cancel button marks the input screen. There, done sends the receipt and
            // returns to the receipt screen; on the receipt screen it closes the activity.
            if (cancelButton != null && cancelButton.getVisibility() == View.VISIBLE) {
                String info = infoText.getText().toString();
                // Each id is null when that transaction is absent. The send helpers get all three.
                String paymentId = mPayment == null ? null : mPayment.getId();
                String creditId = mCredit == null ? null : mCredit.getId();
                String refundId = mRefund == null ? null : mRefund.getId();
                // Empty input returns to the receipt screen without sending anything.
                if (!TextUtils.isEmpty(info)) {
                    if (isEmail) {
                        // A rejected email keeps the input screen open with a toast. SMS numbers
                        // are not checked here.
                        if (!OrderUtils.validateAndSendEmailReceipt(this, getOrder(), info,
                                (clover.isMarketingEnabled() && marketingCheckbox.isChecked()), paymentId, refundId, creditId)) {
                            Toast.makeText(this, getString(R.string.enter_valid_email), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Toast.makeText(this, getString(R.string.receipt_email_sent, info), Toast.LENGTH_LONG).show();
                    } else {
                        OrderUtils.sendSMSReceipt(this, getOrder(), info,
                                (clover.isMarketingEnabled() && marketingCheckbox.isChecked()), paymentId, refundId, creditId);
                        Toast.makeText(this, getString(R.string.receipt_SMS_sent, info), Toast.LENGTH_LONG).show();
                    }
                }

                KeyboardHelper kbHelper = new KeyboardHelper(this);
                kbHelper.hideKeyboard(infoText);
                showSwitcherPrev();
            } else {
                this.finish();
            }
        } else if (view.getId() == R.id.cancel_button) {
            showSwitcherPrev();
            KeyboardHelper kbHelper = new KeyboardHelper(this);
            kbHelper.hideKeyboard(infoText);
        } else if (view.getId() == R.id.void_payment) {
            // Only reachable in the single-payment layout, where the void button exists.
            showVoid(mPayment, VoidReason.USER_CANCEL, null);
        } else if (view.getId() == R.id.storeForwardChangeButton) {
            storeForwardChangeOnClick();
        }
    }

    /**
     * The single payment is returned without checking its flag; this is only called once a void
     * has started. For a list, every id was seeded in onOrderLoaded, so the lookup is never null.
     */
    private ArrayList<Payment> getVoidedPayments() {
        ArrayList<Payment> result = new ArrayList<Payment>();
        if (mPayment != null) {
            result.add(mPayment);
        } else {
            for (Payment p : mPayments) {
                if (mVoided.get(p.getId())) {
                    result.add(p);
                }
            }
        }
        return result;
    }

    public boolean isPaymentVoided(Payment payment) {
        // Ids that were never tracked count as not voided.
        return mVoided.containsKey(payment.getId())
                ? mVoided.get(payment.getId()) : false;
    }

    /**
     * The dialog is kept in voidDialog so onPause can dismiss it. The OK button voids first and
     * only then runs onVoid, which may be null.
     */
    public void showVoid(final Payment payment,
                         final VoidReason voidReason,
                         final Runnable onVoid) {
        voidDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.void_transaction)
                .setMessage(getString(R.string.void_confirmation,
                        OrderUtils.getFullTxnAmountString(payment, merchant.getCurrency())))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        voidPayment(payment, voidReason);
                        if (onVoid != null) {
                            onVoid.run();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        voidDialog.dismiss();
                    }
                })
                .create();
        voidDialog.show();
    }

    /**
     * Returns the first phone number of the order's customer, or null. A null sets empty text,
     * which leaves the done button disabled.
     */
    private String phonePreFill() {
        if (getOrder() != null) {
            Customer customer = OrderUtils.getCustomer(getOrder());
            if (customer != null) {
                List<PhoneNumber> phoneNumbers = customer.getPhoneNumbers();
                if (phoneNumbers != null && !phoneNumbers.isEmpty()) {
                    return phoneNumbers.get(0).getPhoneNumber();
                }
            }
        }
        return null;
    }

    /**
     * Returns the first email address of the order's customer, or null when there is no order,
     * customer or address.
     */
    private String emailPreFill() {
        if (getOrder() != null) {
            Customer customer = OrderUtils.getCustomer(getOrder());
            if (customer != null) {
                List<EmailAddress> emailAddresses = customer.getEmailAddresses();
                if (emailAddresses != null && !emailAddresses.isEmpty()) {
                    return emailAddresses.get(0).getEmailAddress();
                }
            }
        }
        return null;
    }

    /**
     * False when there is no order or no customer.
     */
    private boolean marketingPrefill() {
        if (getOrder() != null) {
            Customer customer = OrderUtils.getCustomer(getOrder());
            if (customer != null) {
                return customer.getMarketingAllowed();
            }
        }
        return false;
    }

    @Override
    protected void onHomePressed() {
        onBackPressed();
    }

    /**
     * The done button is enabled only if the prefilled text is non-empty. Showing cancel marks the
     * input screen for onClick.
     */
    private void showSwitcherNext() {
        switcher.showNext();
        doneButton.setEnabled(!TextUtils.isEmpty(infoText.getText()));
        cancelButton.setVisibility(View.VISIBLE);
        // The saved visibilities come from before the hide in saveButtonState, so
        // restoreButtonState can put them back.
        saveButtonState();
    }

    private void showSwitcherPrev() {
        switcher.showPrevious();
        // Back on the receipt screen, done is a close button again and is always enabled.
        doneButton.setEnabled(true);
        cancelButton.setVisibility(View.GONE);
        restoreButtonState();
        isEmail = false;
        setTitle(mTitle);
    }

    private void saveButtonState() {
        verifyVisibility = signatureSection.getVisibility();
        rejectVisibility = rejectSignature.getVisibility();
        voidVisibility = mVoidPaymentButton.getVisibility();

        signatureSection.setVisibility(View.GONE);
        rejectSignature.setVisibility(View.GONE);
        mVoidPaymentButton.setVisibility(View.GONE);
    }

    private void restoreButtonState() {
        // Reapplies the visibilities saved on entry. A void done before entering the input screen
        // stays hidden, since its hidden state was what got saved.
        signatureSection.setVisibility(verifyVisibility);
        rejectSignature.setVisibility(rejectVisibility);
        mVoidPaymentButton.setVisibility(voidVisibility);
    }

    @Override
    public boolean isShowRefresh() {
        return false;
    }

    @Override
    public boolean isShowHelp() {
        return false;
    }

    /**
     * Called when the return-to-merchant dialog is dismissed. It also hides the progress bar that
     * onOrderLoaded left up in customer mode.
     */
    @Override
    public void onDismiss() {
        CustomerMode.disable(this);
        showProgress(false);
    }


    private void broadcastPayBuildHide() {
        Intent intent = new Intent("clover.intent.action.V1_PAY_BUILD_HIDE");
        sendBroadcast(intent);
    }

    private void broadcastPayBuildStop() {
        Intent intent = new Intent("clover.intent.action.V1_PAY_BUILD_STOP");
        sendBroadcast(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The stop broadcast is sent only when an order id is known. The hide broadcast below is
        // sent on every stop, before the base class stops.
        if (!TextUtils.isEmpty(getOrderId())) {
            broadcastPayBuildStop();
        }
    }

    @Override
    protected void onStop() {
        broadcastPayBuildHide();
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // super is not called; onCreate finishes when a saved state is present
    }
}
