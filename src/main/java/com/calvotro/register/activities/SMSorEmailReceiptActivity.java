/*
 * Collects an email address or phone number for sending a receipt for a payment, refund or credit
 * on an order. The static starters put the order id, one or two record ids and an email-or-SMS
 * flag into an Intent. onCreate reads these values into fields, checking saved state first and the
 * Intent second. The views are wired once, on the first onOrderLoaded call, and prefilled from the
 * order's customer. Send stays disabled until the input is acceptable. Sending passes the text,
 * the marketing checkbox value and the ids to OrderUtils, shows a toast and finishes.
 */
package com.calvotro.register.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calvotro.common.util.EmailValidator;
import com.calvotro.common.util.KeyboardHelper;
import com.calvotro.common2.orders.BaseOrderActivity;
import com.calvotro.common2.orders.v3.OrderUtils;
import com.calvotro.common2.settings.GetSettingsTask;
import com.calvotro.common2.settings.Settings;
import com.calvotro.register.R;
import com.calvotro.sdk.internal.util.Strings;
import com.calvotro.sdk.v3.customers.Customer;
import com.calvotro.sdk.v3.customers.EmailAddress;
import com.calvotro.sdk.v3.customers.PhoneNumber;
import com.calvotro.sdk.v3.merchant.SettingName;
import com.calvotro.sdk.v3.order.Order;

import java.util.List;

public class SMSorEmailReceiptActivity extends BaseOrderActivity {
  public String TAG = "SMSorEmailReceiptActivity";

  /**
   * Starts the activity for a payment being emailed
   * @param orderId
   * @param paymentId
   */
  public static void startForPaymentEmail(Context context, String orderId, String paymentId) {
    startActivity(context, orderId, paymentId, null, true);
  }

  /**
   * Starts the activity for a payment being sent via sms
   * @param orderId
   * @param paymentId
   */
  public static void startForPaymentSMS(Context context, String orderId, String paymentId) {
    startActivity(context, orderId, paymentId, null, false);
  }

  /**
   * Starts the activity for a refund being emailed
   * @param orderId
   * @param refundId
   */

  public static void startForRefundEmail(Context context, String orderId, String refundId) {
    startActivity(context, orderId, refundId, refundId, true);
  }

  /**
   * Starts the activity for a refund being sent via sms
   * @param orderId
   * @param refundId
   */
  public static void startForRefundSMS(Context context, String orderId, String refundId) {
    startActivity(context, orderId, refundId, refundId, false);
  }

  /**
   * Starts the activity for a credit being emailed
   * @param orderId
   * @param creditId
   */
  public static void startForCreditEmail(Context context, String orderId, String creditId) {
    startActivityForCredit(context, orderId, creditId, true);
  }

  /**
   * Starts the activity for a credit being sent via sms
   * @param orderId
   * @param creditId
   */
  public static void startForCreditSMS(Context context, String orderId, String creditId) {
    startActivityForCredit(context, orderId, creditId, false);
  }

  /**
   * Shared by the payment and refund starters. The refund extra is written only when it is
   * non-null, so on payment screens getRefundId finds no intent value and returns null. The
   * payment extra is always written, even when it is null.
   */
  private static void startActivity(Context context, String orderId, String paymentId, String refundId, boolean isEmail) {
    Intent i = new Intent(context, SMSorEmailReceiptActivity.class);
    i.putExtra("com.calvotro.intent.extra.ORDER_ID", orderId);
    if (refundId != null) {
      i.putExtra("com.calvotro.intent.extra.REFUND_ID", refundId);
    }
    i.putExtra("com.calvotro.intent.extra.PAYMENT_ID", paymentId);
    i.putExtra("com.calvotro.intent.extra.SMS_EMAIL_IS_EMAIL", isEmail);
    context.startActivity(i);
  }

  /**
   * Credit screens carry no payment or refund extras, so getPaymentId and getRefundId return null
   * for them unless saved state holds those keys.
   */
  private static void startActivityForCredit(Context context, String orderId, String creditId, boolean isEmail) {
    Intent i = new Intent(context, SMSorEmailReceiptActivity.class);
    i.putExtra("com.calvotro.intent.extra.ORDER_ID", orderId);
    i.putExtra("com.calvotro.intent.extra.CREDIT_ID", creditId);
    i.putExtra("com.calvotro.intent.extra.SMS_EMAIL_IS_EMAIL", isEmail);
    context.startActivity(i);
  }


  /**
   * Stays true until the first onOrderLoaded call finishes wiring the views. Later order loads
   * therefore leave the listeners and any typed text as they are.
   */
  private boolean init =true;
  private boolean isMarketingAllowedByDefault = false;
  private String mPrefill;
  private EditText infoText;
  private CheckBox marketingCheckbox;
  private boolean mIsEmail;
  private String mPaymentId;
  private String mRefundId;
  private String mCreditId;

  @Override
  protected boolean isAppCompat() {
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.enter_email_phone_fragment);
    // The result is set to OK before any input, so every exit, including Cancel, reports RESULT_OK
    // to a caller that asked for a result.
    setResult(RESULT_OK);
    // The mode and ids must be resolved here, before any order load, because onOrderLoaded and
    // onSend read these fields.
    mIsEmail = getIsEmail(savedInstanceState);
    mPaymentId = getPaymentId(savedInstanceState);
    mRefundId = getRefundId(savedInstanceState);
    mCreditId = getCreditId(savedInstanceState);
  }

  @Override
  protected void onOrderLoaded(final Order order) {
    if (init) { // set up the views only on the first load of the order
      // The prefill is the customer's first stored email or phone number. When it is null the
      // field stays empty and Send starts disabled.
      mPrefill = mIsEmail ? emailPreFill() : phonePreFill();
      TextView smsInfo = (TextView) findViewById(R.id.smsInfo);
      smsInfo.setVisibility(mIsEmail ? View.GONE : View.VISIBLE);
      infoText = (EditText) findViewById(R.id.enterEmailPhoneEdit);
      if (mPrefill != null) {
        infoText.setText(mPrefill);
      }
      infoText.setImeOptions(EditorInfo.IME_ACTION_DONE);
      if (mIsEmail) {
        setTitle(getResources().getString(R.string.receiptEmailTitle));
        infoText.setHint(getResources().getString(R.string.receiptEmailHint));
        infoText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
      } else {
        setTitle(getResources().getString(R.string.receiptSMSTitle));
        infoText.setHint(getResources().getString(R.string.receiptSMSHint));
        infoText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_CLASS_PHONE);
      }

      infoText.addTextChangedListener(new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
          Button sendButton = (Button) findViewById(R.id.enterEmailPhoneSend);
          if (mIsEmail) {
            sendButton.setEnabled(!TextUtils.isEmpty(s) && EmailValidator.getInstance().isValid(s.toString()));
          }
          else {
            sendButton.setEnabled(!TextUtils.isEmpty(s));
          }
        }
      });
      infoText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          boolean ret = false;
          // Done does what the send button does, and nothing while it is disabled.
          if (actionId == EditorInfo.IME_ACTION_DONE) {
            // When Send is disabled the Done action is still reported as handled (ret is true), so
            // nothing else acts on it.
            if (findViewById(R.id.enterEmailPhoneSend).isEnabled()) {
              onSend();
            }
            ret = true;
          }
          return ret;
        }
      });

      // Called only after the prefill, so the keyboard opens over the prefilled text.
      new KeyboardHelper(this).showKeyboard(infoText);


      initMarketingCheckBox();

      // The text watcher fires only on later edits. The Send state for the prefilled text is
      // therefore computed here, using the same rules as afterTextChanged.
      Button sendButton = (Button) findViewById(R.id.enterEmailPhoneSend);
      String s = infoText.getText().toString();
      if (mIsEmail) {
        sendButton.setEnabled(!TextUtils.isEmpty(s) && EmailValidator.getInstance().isValid(s));
      }
      else {
        sendButton.setEnabled(!TextUtils.isEmpty(infoText.getText()));
      }

      sendButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          onSend();
        }
      });

      Button cancelButton = (Button) findViewById(R.id.enterEmailPhoneCancel);
      cancelButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          // Cancel hides the keyboard and closes without sending, still with RESULT_OK from
          // onCreate.
          new KeyboardHelper(SMSorEmailReceiptActivity.this).hideKeyboard(infoText);
          finish();
        }
      });

      init = false;
    }
  }
   /**
    * Returns the saved-state value if present, otherwise the launching Intent's extra. It is null
    * when neither has one, as for credit screens.
    */
   String getPaymentId(Bundle savedInstanceState) {
     String paymentId = null;
    if (savedInstanceState != null) {
      paymentId = savedInstanceState.getString("com.calvotro.intent.extra.PAYMENT_ID");
    }
    if (paymentId == null) {
      paymentId = getIntent().getStringExtra("com.calvotro.intent.extra.PAYMENT_ID");
    }
    return paymentId;
  }
  /**
   * Reads the current field text and sends it by email or SMS. Any of the three ids may be null,
   * depending on which starter launched the screen.
   */
  private void onSend() {
    final String info = infoText.getText().toString();
    Context context = getApplicationContext();

    if (mIsEmail) {

        // Validation and sending happen inside OrderUtils. On false, the error toast shows and the
        // early return keeps the screen and keyboard open so the address can be corrected.
        if (OrderUtils.validateAndSendEmailReceipt(context, getOrder(),
          info, marketingCheckbox.isChecked(), mPaymentId, mRefundId, mCreditId)) {
            Toast.makeText(context, getString(R.string.receiptEmailSent, info), Toast.LENGTH_LONG).show();
        }
        else {
          Toast.makeText(
            context,
            context.getString(R.string.enter_valid_email),
            Toast.LENGTH_SHORT).show();
          return;
        }
    }
    else {
      // The SMS path does not check a return value. The sent toast and finish follow
      // unconditionally.
      OrderUtils.sendSMSReceipt(context, getOrder(),
        info, marketingCheckbox.isChecked(), mPaymentId, mRefundId, mCreditId);
        Toast.makeText(context, getString(R.string.receiptSMSSent, info), Toast.LENGTH_LONG).show();
    }
    // Reached only after a send, so a failed email validation never closes the screen.
    new KeyboardHelper(SMSorEmailReceiptActivity.this).hideKeyboard(infoText);
    finish();
  }
   /**
    * Follows the same lookup order as getPaymentId: saved state first, then the Intent. Null means
    * the screen is not for a refund.
    */
   String getRefundId(Bundle savedInstanceState) {
     String refundId = null;
    if (savedInstanceState != null) {
      refundId = savedInstanceState.getString("com.calvotro.intent.extra.REFUND_ID");
    }
    if (refundId == null) {
      refundId = getIntent().getStringExtra("com.calvotro.intent.extra.REFUND_ID");
    }
    return refundId;
  }
   /**
    * Saved state takes precedence over the Intent. Null means the screen is not for a credit.
    */
   String getCreditId(Bundle savedInstanceState) {
    String creditId = null;
    if (savedInstanceState != null) {
      creditId = savedInstanceState.getString("com.calvotro.intent.extra.CREDIT_ID");
    }
    if (creditId == null) {
      creditId = getIntent().getStringExtra("com.calvotro.intent.extra.CREDIT_ID");
    }
    return creditId;
  }
   /**
    * Defaults to email (true) when neither source has the flag. The containsKey and hasExtra
    * checks stop a missing key from reading as false. For example, an Intent from
    * startForPaymentSMS yields false.
    */
   boolean getIsEmail(Bundle savedInstanceState) {
    boolean isEmail = true;
    if (savedInstanceState != null && savedInstanceState.containsKey("com.calvotro.intent.extra.SMS_EMAIL_IS_EMAIL")) {
      isEmail = savedInstanceState.getBoolean("com.calvotro.intent.extra.SMS_EMAIL_IS_EMAIL");
    } else if (getIntent().hasExtra("com.calvotro.intent.extra.SMS_EMAIL_IS_EMAIL")) {
      isEmail = getIntent().getBooleanExtra("com.calvotro.intent.extra.SMS_EMAIL_IS_EMAIL", true);
    }
    return isEmail;
  }
  /**
   * Returns the first phone number of the order's customer. It returns null when there is no
   * order, no customer, or a null or empty list.
   */
  private String phonePreFill() {
    if(getOrder() != null) {
      Customer customer = OrderUtils.getCustomer(getOrder());
      if(customer != null) {
        List<PhoneNumber> phoneNumbers = customer.getPhoneNumbers();
        if(phoneNumbers != null && !phoneNumbers.isEmpty()) {
          return phoneNumbers.get(0).getPhoneNumber();
        }
      }
    }
    return null;
  }

  /**
   * Works like phonePreFill but for the customer's first email address.
   */
  private String emailPreFill() {
    if(getOrder() != null) {
      Customer customer = OrderUtils.getCustomer(getOrder());
      if(customer != null) {
        List<EmailAddress> emailAddresses = customer.getEmailAddresses();
        if(emailAddresses != null && !emailAddresses.isEmpty()) {
          return emailAddresses.get(0).getEmailAddress();
        }
      }
    }
    return null;
  }

  /**
   * The customer's stored marketing choice is used only when it is set; otherwise the settings
   * default def is returned. For example, with def true and no stored choice the box is checked.
   * With a stored false the box is unchecked even though def is true.
   */
  private boolean marketingPrefill(boolean def) {
    Customer customer = OrderUtils.getCustomer(getOrder());
    if(customer != null && customer.isNotNullMarketingAllowed()){
      return customer.getMarketingAllowed();
    }
    return def;
  }

  /**
   * The checkbox is looked up at once, so onSend can always read it. Its checked state, text and
   * visibility are set only when the settings task posts its result, so a send before then uses
   * the layout's initial checked state.
   */
  private void initMarketingCheckBox(){
    marketingCheckbox = (CheckBox)findViewById(R.id.marketingCheckbox);

    new GetSettingsTask(this, GetSettingsTask.Level.ANY) {
      @Override
      protected void onSafePostExecute(Settings settings) {
        // A missing ALLOW_MARKETING_DEFAULT setting reads as false.
        boolean marketingDefault = settings.getBoolean(SettingName.ALLOW_MARKETING_DEFAULT.name(), false);
        marketingCheckbox.setChecked(marketingPrefill(marketingDefault)); // the customer's own preference overrides the default
        if(clover.isMarketingEnabled()) { // get and show the custom marketing message
          marketingCheckbox.setText(getMarketingMessage());
          marketingCheckbox.setVisibility(View.VISIBLE);
        } else {
          // When hidden, the box keeps the checked state just set, and onSend still passes that
          // value.
          marketingCheckbox.setVisibility(View.GONE);
        }
      }
    }.execute(SettingName.ALLOW_MARKETING_DEFAULT.name());

  }

  /**
   * Returns the configured marketing preference text. When that text is null or empty, it falls
   * back to the default string resource formatted with the merchant's name.
   */
  private String getMarketingMessage(){
    String marketingText = clover.getMarketingPrefText();
    if (Strings.isNullOrEmpty(marketingText)) {
        marketingText = getResources().getString(R.string.marketingMessageDefault, merchant.getName());
    }
    return marketingText;
  }

}
