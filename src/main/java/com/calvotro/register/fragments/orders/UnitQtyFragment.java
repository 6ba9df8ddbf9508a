/*
 * Collects a quantity for a unit-priced item, either typed on the keypad or read from a connected
 * scale, optionally minus a tare, and shows the resulting price. newInstance stores the unit name,
 * price and default quantity as arguments. onCreateView wires the keypad and focus handlers,
 * onResume opens the scale, and onSetupComplete reads the arguments once and attaches the text
 * watcher. Keypad input, scale readings and tare changes all end in calculateTotalPrice, which
 * updates net quantity, total and the add button, while showError and doTareErrorCheck maintain
 * the shared correctness flags. handleAdd reports the net quantity in thousandths to the Listener.
 */
package com.calvotro.register.fragments.orders;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableRow;
import android.widget.TextView;

import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common.util.Utils;
import com.calvotro.common.views.KeyPadViewInterface;
import com.calvotro.register.KeyPadViewPeriod;
import com.calvotro.register.R;
import com.calvotro.register.interfaces.ActionBarTitleInterface;
import com.calvotro.scale.Scale;
import com.calvotro.scale.ScaleListener;
import com.calvotro.scale.ScaleWeight;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Registered as the ScaleListener in createScale, so the scale calls scaleUpdate and
 * scaleConnectionEstablished on this instance.
 */
public class UnitQtyFragment extends BaseDialogFragment implements ActionBarTitleInterface, ScaleListener {

  private LinearLayout leftFragmentContainer;
  String merchantUnitName;
  /**
   * Multiplied by the entered quantity to get the total handed to
   * CurrencyUtils.longToAmountString.
   */
  long price;
  int defaultQty;
  Listener mListener;
  private Button addButton;

  /**
   * Cleared by showError when the quantity field is focused and an error other than tare-exceeds
   * is shown; blocks the add button while false.
   */
  private boolean isQtyWeightCorrect = true;
  private boolean isTareWeightCorrect = true;
  /**
   * Tracked apart from the two correctness flags, because showError treats a tare-exceeds error as
   * not making the focused field incorrect.
   */
  private boolean isTareExceeds = false;

  private TextView fromScaleLabel;
  
  public interface Listener {
	/**
	 * Receives the net quantity times 1000, so 1.25 units arrive as 1250; returning true lets
	 * handleAdd dismiss the dialog, false keeps it open.
	 */
	public boolean unitQuantity(int qtyInThousands);
  }

  /**
   * Lets onSetupComplete run its body only once per instance.
   */
  private boolean init = true;
  
  private KeyPadViewPeriod keypadView;
  private TextView perLabel;
  private TextView perValue;
  private TextView totalValue;
  private EditText qtyEdit;
  private TextView qtyTextView;
  private TextView qtyDescTextView;
  private ImageView qtyError;
  private TextView unstableStateView;
  private LinearLayout curTareRow;
  private EditText curTareValTxtView;
  private TableRow netQtyRow;
  private TextView netQtyTxtView;
  private ImageButton removeTareBtn;
  private TextView errorTxtView;
  private ImageView tareError;
  private boolean isTareSet;
  /**
   * Stays 0 when no tare is set, so subtracting it everywhere leaves the quantity unchanged.
   */
  private double tareVal;
  private boolean isManualTare;
 
  private String scaleUnitForMerchantName;
  /**
   * Last scale reading kept so focus changes can replay it through scaleUpdate and the add button
   * can require a stable reading.
   */
  private ScaleWeight prevScaleWeight;
  private RadioGroup tareMode;
  private RadioButton tareScale;
  private RadioButton tareManual;
  
  private boolean scaleConnectionEstablished;
  
  /**
   * Static, so every instance shares one scale connection; createScale stops any previous one
   * before replacing it.
   */
  private static Scale scale;
  public static UnitQtyFragment newInstance(String unitName, long price, int defaultQty) {
	UnitQtyFragment f = new UnitQtyFragment();

	Bundle args = new Bundle();
	args.putString("unitName", unitName);
	args.putLong("price", price);
	args.putInt("defaultQty", defaultQty);
	f.setArguments(args);

	return f;
  }


  public void setListener(Listener listener) {
	this.mListener = listener;
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	leftFragmentContainer = (LinearLayout) getActivity().findViewById(R.id.leftFragment);
	if (leftFragmentContainer != null) {
		leftFragmentContainer.setVisibility(View.GONE);
	}
	View v = inflater.inflate(R.layout.unit_qty_fragment, container, false);
	keypadView = (KeyPadViewPeriod) v.findViewById(R.id.keypadView3);
	keypadView.setOnValueChangeListener(new KeyPadViewInterface.OnValueChangeListener() {
	  @Override
	  public void onValueChange(String amountStr, long amount) {
		// The same keypad edits either the tare or the quantity, chosen by which field holds
		// focus.
		if (curTareValTxtView.hasFocus()) {
			setTare(amountStr);
		} else {
			qtyEdit.setText(addUnitsToQty(amountStr));
		}
	  }
	});
	
	perLabel = (TextView) v.findViewById(R.id.unitQtyDlgPerLabel);
	perValue = (TextView) v.findViewById(R.id.unitQtyDlgPerPrice);
	totalValue = (TextView) v.findViewById(R.id.unitQtyFinalPrice);
	qtyEdit = (EditText) v.findViewById(R.id.unitQtyEdit);
	// TYPE_NULL keeps the soft keyboard away, so these fields are filled only from the keypad or
	// the scale.
	qtyEdit.setInputType(InputType.TYPE_NULL);
	unstableStateView = (TextView) v.findViewById(R.id.unstableView);
	addButton = (Button) v.findViewById(R.id.add);
	errorTxtView = (TextView) v.findViewById(R.id.errorTxtViewId);
	curTareRow = (LinearLayout) v.findViewById(R.id.curTareRowId);
	curTareValTxtView = (EditText) v.findViewById(R.id.curTareValTxtViewId);
	qtyError = (ImageView) v.findViewById(R.id.qtyError);
	
	curTareValTxtView.setInputType(InputType.TYPE_NULL);
	netQtyRow = (TableRow) v.findViewById(R.id.netQtyRowId);
	netQtyTxtView = (TextView) v.findViewById(R.id.netQtyTxtViewId);
	qtyDescTextView = (TextView) v.findViewById(R.id.unitQtyNumItem);
	qtyTextView = (TextView) v.findViewById(R.id.quantity);
	fromScaleLabel = (TextView) v.findViewById(R.id.from_scale_label);
	tareMode = (RadioGroup) v.findViewById(R.id.tare_mode);
	tareScale = (RadioButton) v.findViewById(R.id.tare_from_sale);
	tareManual = (RadioButton) v.findViewById(R.id.tare_manual);
	tareError = (ImageView) v.findViewById(R.id.tareError);
	removeTareBtn = (ImageButton) v.findViewById(R.id.removeTareBtnId);
	removeTareBtn.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			// With the tare field focused, the tare is reset to 0 but kept set so the user can
			// type a new one; otherwise it is cleared completely and the net row hides.
			if (curTareValTxtView.hasFocus()) {
				setTare("0");
				keypadView.setAmount("0");
			} else {
				setTare("");				
			}	
		    removeTareBtn.setVisibility(View.INVISIBLE);
		}
	});
	
	curTareValTxtView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Displayed values carry a unit after a space, so only the text before the first space
			// is loaded into the keypad.
			String currentValue = ((EditText)v).getText().toString();
			if (currentValue.contains(" ")) {
				currentValue = currentValue.substring(0, currentValue.indexOf(" "));
			}
			if (hasFocus) {
				if (!TextUtils.isEmpty(currentValue)) {
					keypadView.setAmount(currentValue);
				} else {
					keypadView.setAmount("0");
				}
				fromScaleLabel.setVisibility(View.GONE);

				// Tare mode choice is only offered with a live scale; without one, manual entry is
				// forced.
				if (scaleConnectionEstablished) {
					tareMode.setVisibility(View.VISIBLE);
					if (tareManual.isChecked()) {
						qtyTextView.setVisibility(View.GONE);// "Amount"
						keypadView.setVisibility(View.VISIBLE);
					}
					if (tareScale.isChecked() )	{
					 scaleUpdate(prevScaleWeight);
					}
				} else {
					tareMode.setVisibility(View.GONE);
					tareManual.setChecked(true);
				}
				removeTareBtn.setVisibility(View.INVISIBLE);
			} else {
				// Leaving the tare field with 0 or nothing clears the tare instead of keeping a
				// zero tare.
				if (currentValue.equals("0") || TextUtils.isEmpty(currentValue)) {
					setTare("");
				}
				if (isTareSet) {
					removeTareBtn.setVisibility(View.VISIBLE);
				}
			}
		}
	});
	
	qtyEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				String currentValue = ((EditText)v).getText().toString();
				keypadView.setAmount(currentValue.contains(" ") ? currentValue.substring(0, currentValue.indexOf(" ")) : currentValue);
				// Restores the keypad or read-only quantity view in case tare editing changed it,
				// then replays the last reading into the quantity field.
				setQuantityEditEnabled(isQtyEditable());
				if (scaleConnectionEstablished) {
					fromScaleLabel.setVisibility(View.VISIBLE);
				}
				tareMode.setVisibility(View.GONE);
				scaleUpdate(prevScaleWeight);
			}
		}
	  });
 
	tareScale.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
		  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			   if (isChecked) {
				   qtyTextView.setVisibility(View.VISIBLE);
				   keypadView.setVisibility(View.GONE);
				   isManualTare = false;
				   scaleUpdate(prevScaleWeight);
			     }
		   }
    });

	// Checked before the manual listener is attached, so this default selection runs only the
	// scale-mode listener.
	tareScale.setChecked(true);

	tareManual.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
		  public void onCheckedChanged(CompoundButton buttonView , boolean isChecked) {
			   if (isChecked) {
				   qtyTextView.setVisibility(View.GONE);
				   keypadView.setVisibility(View.VISIBLE);
				   isManualTare = true;
				   // Only after setup has run; this resets the shown tare and keypad to 0 but does
				   // not change tareVal itself.
				   if (isSetupComplete()) {
					curTareValTxtView.setText(addUnitsToQty("0"));
					keypadView.setAmount("0");
				   }
			     }
		   }
   });

	return v;
  }

  @Override
public void onPause() {
	super.onPause();
	// Releases the scale while the dialog is not in the foreground; onResume opens a fresh one.
	closeScale();
	if (leftFragmentContainer != null) {
	  leftFragmentContainer.setVisibility(View.VISIBLE);
	}
}

  @Override
public void onResume() {
	super.onResume();
	createScale();
	if (leftFragmentContainer != null) {
	  leftFragmentContainer.setVisibility(View.GONE);
	}
}
  
  
  @Override protected void onSetupComplete() {
	super.onSetupComplete();
	
	View v;

	if (init) {
	  // getScaleUnitName returns an empty string for an empty unit and null for an unknown one;
	  // TextUtils.isEmpty below treats both as not weighable and hides the tare and net rows.
	  merchantUnitName = getArguments().getString("unitName");
	  price = getArguments().getLong("price");
	  defaultQty = getArguments().getInt("defaultQty");
	  scaleUnitForMerchantName = getScaleUnitName(merchantUnitName);
	  // Set before the text watcher exists, so this initial 0 does not trigger a price
	  // calculation.
	  qtyEdit.setText(addUnitsToQty("0"));
	  if (TextUtils.isEmpty(scaleUnitForMerchantName)) {
		  fromScaleLabel.setVisibility(View.GONE);
		  curTareRow.setVisibility(View.GONE);
		  netQtyRow.setVisibility(View.GONE);
	  }else {
		  curTareRow.setVisibility(View.VISIBLE);
	  }
	  v = getView();
	  totalValue.setText(CurrencyUtils.longToAmountString(merchant.getCurrency(), 0L));
	  qtyEdit.requestFocus();
	  addButton.setOnClickListener(new View.OnClickListener() {
		@Override public void onClick(View view) {
		  handleAdd();
		}
	  });
	  Button cancelButton = (Button) v.findViewById(R.id.cancel);
	  cancelButton.setOnClickListener(new View.OnClickListener() {
		@Override public void onClick(View view) {
		  closeScale();
		  getOrderActivity().dismissFragment(qtyEdit);
		}
	  });
	  // When the merchant's unit name differs from the matched scale unit, the label format that
	  // takes both names is used; an empty unit falls through to the single-name format.
	  if ((scaleUnitForMerchantName != null) && !scaleUnitForMerchantName.equalsIgnoreCase(merchantUnitName)) {
		perLabel.setText(getResources().getString(R.string.unitQtyPerScaleString, merchantUnitName, scaleUnitForMerchantName));
	  } else {
		perLabel.setText(getResources().getString(R.string.unitQtyPerString, merchantUnitName));
	  }
	  perValue.setText(CurrencyUtils.longToAmountString(merchant.getCurrency(), price));
	  
	  tw = new TextWatcher() {
		  
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
		  // The watcher detaches itself while handling, because calculateTotalPrice can rewrite
		  // qtyEdit and would otherwise re-enter this callback.
		  qtyEdit.removeTextChangedListener(tw);
		  // Tare checks here cover typed quantities only; with a scale, scaleUpdate performs them.
		  if (isQtyEditable() && isTareSet) {
			  doTareErrorCheck();
		  } 
		  calculateTotalPrice();
		  qtyEdit.addTextChangedListener(tw);
		}
	  };
	  
	  qtyEdit.addTextChangedListener(tw);
	  
	  boolean qtyEditableFlag = isQtyEditable();
	  setQuantityEditEnabled(qtyEditableFlag);
	  // This setText fires the watcher, so the default quantity is priced immediately; the cursor
	  // is then moved to the end.
	  if (defaultQty > 1) {
		qtyEdit.setText(addUnitsToQty(String.valueOf(defaultQty)));
		Editable text = qtyEdit.getText();
        int position = text.length();
        qtyEdit.setSelection(position);
	  }
	  init = false;
	}
  }
  
  private TextWatcher tw;

  /**
   * Unparsable text counts as 0. Example with no tare: price 400 and quantity "2.5" give
   * round(1000.0) = 1000 as the total.
   */
  private void calculateTotalPrice() {
	String currentQty = removeUnitsFromQty(qtyEdit.getText().toString());
	Double canonicalQuantity;
	try {
	  canonicalQuantity = Double.valueOf(currentQty);
	} catch (NumberFormatException ex) {
	  canonicalQuantity = 0.0d;
	}
	Long val = Math.round(price * canonicalQuantity);
	
	// Right now MAX value that is supported is 9999999 in UI.
	if(val > 9999999) {
	  // The last typed character is dropped from both field and keypad; price 1000 with quantity
	  // "10000" gives 10000000, above the limit, so the quantity becomes "1000".
	  if (currentQty.length() > 0) {
		  if (currentQty.contains(" ")) {
			currentQty = currentQty.substring(0, currentQty.indexOf(" "));
		}
		qtyEdit.setText(addUnitsToQty(currentQty.substring(0, currentQty.length() - 1)));
		keypadView.setAmount(currentQty.substring(0, currentQty.length() - 1));
	  }
	  return;
	}

	// While the error row is visible the totals keep the N/A text written by showError.
	if (errorTxtView.getVisibility() != View.VISIBLE) {
		if (isTareSet) {
				// Example: price 400, quantity 2.5 and tare 0.3 give a net of 2.2 and
				// round(880.0000000000001) = 880.
				val = Math.round(price * (canonicalQuantity - tareVal));
				double netQty = round(canonicalQuantity - tareVal, 2);				
				if (!TextUtils.isEmpty(scaleUnitForMerchantName) && scaleUnitForMerchantName.equalsIgnoreCase(ScaleWeight.Unit.KG.getShortName())) {
					netQty = round(canonicalQuantity - tareVal, 3);
				}
				
				netQtyTxtView.setText(addUnitsToQty(netQty, scaleUnitForMerchantName));
		}
		
		String newAmt = CurrencyUtils.longToAmountString(merchant.getCurrency(), val);
		totalValue.setText(newAmt);
		// The add button needs a positive net quantity, no field errors, no tare-exceeds error and
		// either no scale reading yet or a stable one.
		addButton.setEnabled((canonicalQuantity - tareVal) > 0 && isQtyWeightCorrect && isTareWeightCorrect && !isTareExceeds && (prevScaleWeight == null || prevScaleWeight.isScaleStable()));
	}
  }

  /**
   * Converts the exact binary value of the double, so round(1.005, 2) gives 1.0, because 1.005 is
   * stored slightly below 1.005; negative places throw.
   */
  public static double round(double value, int places) {
	    if (places < 0) throw new IllegalArgumentException();
	 
	    BigDecimal bd = new BigDecimal(value);
	    bd = bd.setScale(places, RoundingMode.HALF_UP);
	    return bd.doubleValue();
	}
  
  private void handleAdd() {
	long round = 0;
	try {
	  String currentQty = removeUnitsFromQty(qtyEdit.getText().toString());
	  // Any parse failure, not only a bad number format, shows the invalid-quantity toast and
	  // leaves the dialog open. Example: "1.25" with tare 0.05 gives round(1200.0) = 1200.
	  round = Math.round((Double.valueOf(currentQty) - tareVal) * 1000);
	} catch (Exception ex) {
	  Utils.toastLong(getActivity(), getString(R.string.invalidQuantity));
	  return;
	}
	int qty = (int) round;
	if (mListener != null) {
	  if (!mListener.unitQuantity(qty)) {
		// Nothing
	  } else {
		getOrderActivity().dismissFragment(qtyEdit);
	  }
	} else {
	  getOrderActivity().dismissFragment(qtyEdit);
	}
  }

  @Override
  public String getFragmentTitle() {
	return getString(R.string.unitQtyTitle);
  }

  @Override
  public boolean canGoBack() {
	return true;
  }

  @Override public boolean isCloseIcon() {
	return true;
  }
  
  /**
   * Parallel to UNIT_NAMES by index: each resource array lists the accepted spellings for the unit
   * at the same position.
   */
  private static final int[] VARIATION_ARRAY_IDS = {
    R.array.lb_variations,
    R.array.oz_variations,
    R.array.g_variations,
    R.array.kg_variations,
  };
  
  /**
   * Built once on first use and then shared by all instances, using the resources of whichever
   * instance built it.
   */
  private static HashMap<String, HashSet<String>> variationMap = null;
  
  private static final String[] UNIT_NAMES = {
	  ScaleWeight.Unit.LB.getShortName(),
	  ScaleWeight.Unit.OZ.getShortName(),
	  ScaleWeight.Unit.G.getShortName(),
	  ScaleWeight.Unit.KG.getShortName(),
  };
  
  /**
   * Matches case-insensitively and returns the lowercase key of the first set holding the name;
   * HashMap order decides which wins if a spelling appears under two units.
   */
  private String getScaleUnitName(String merchantUnitName) {
	if (!TextUtils.isEmpty(merchantUnitName)) {
	  String lowerCaseMerchantUnitName = merchantUnitName.toLowerCase();
	  HashMap<String, HashSet<String>> variationsMap = getVariationsMap();
	  for (String s : variationsMap.keySet()) {
		HashSet<String> hashSet = variationsMap.get(s);
		if (hashSet.contains(lowerCaseMerchantUnitName)) {
		  return s;
		}
	  }
	  return null;
	} else {
	  return "";
	}
  }

  private boolean isQtyEditable() {
	// Typing is allowed unless the unit maps to a scale unit and a scale object exists and has
	// reported its connection.
	return TextUtils.isEmpty(scaleUnitForMerchantName) || scale == null || !scaleConnectionEstablished;
  }

  private HashMap<String, HashSet<String>> getVariationsMap() {
    if (variationMap != null) {
      return variationMap;
    }
    variationMap = new HashMap<String, HashSet<String>>(VARIATION_ARRAY_IDS.length);
    for (int indx = 0; indx < VARIATION_ARRAY_IDS.length; indx++) {
      String[] variations = getResources().getStringArray(VARIATION_ARRAY_IDS[indx]);
      HashSet<String> variationSet = new HashSet<String>(variations.length);
      for (String val : variations) {
        variationSet.add(val.toLowerCase());
      }
      // Keys are lowercased so they compare directly with the lowercased merchant unit name in
      // getScaleUnitName.
      variationMap.put(UNIT_NAMES[indx].toLowerCase(), variationSet);
    }
    return variationMap;
  }

  /**
   * scaleUpdate only calls this when isQtyEditable is false, which requires a non-empty scale unit
   * name here.
   */
  private static boolean doUnitsMismatch(String unitShortName, String scaleUnitName) {
	return !(scaleUnitName.equalsIgnoreCase(unitShortName));
  }

  private String removeUnitsFromQty(String qtyStr) {
    if (!TextUtils.isEmpty(qtyStr)) {
      // Checks unit names in UNIT_NAMES order and cuts at the first one found, also dropping the
      // single character before it, taken to be the separator written by addUnitsToQty.
      for (String unitName : UNIT_NAMES) {
        int indx = qtyStr.indexOf(unitName);
        if (indx != -1) {
          return qtyStr.substring(0, indx - 1);
        }
      }
    }
    return qtyStr;
  }


  private String addUnitsToQty(double qty, String units) {
	// Unlike the string overloads, this one formats the number for the unit and appends the units
	// even when they are empty.
	String formattedQty = getFormattedQuantity(getActivity(), qty, units);
    return getString(R.string.weightWithUnits, formattedQty, units);
  }
  

  private String addUnitsToQty(String qty) {
	return addUnitsToQty(qty, scaleUnitForMerchantName);
  }
  
  private String addUnitsToQty(String qty, String units) {
	// Without a scale unit the bare number is shown, so the field then holds plain digits.
	if (!TextUtils.isEmpty(units)) {
	  return getString(R.string.weightWithUnits, qty, units);
	} else {
	  return qty;
	}
  }
  
  public static String getFormattedQuantity(Context context, double qty, String units) {
	
	// G, OZ and KG each select their own format resource; LB and any other unit keep the default.
	int formatId = R.string.QuantityTwoDecimalFormat;
	
	if (!TextUtils.isEmpty(units)) {
		if (units.equalsIgnoreCase(ScaleWeight.Unit.G.getShortName())) {
			formatId = R.string.QuantityZeroDecimalFormat;
		} else if (units.equalsIgnoreCase(ScaleWeight.Unit.OZ.getShortName())) {
			formatId = R.string.QuantityOneDecimalFormat;						
		} else if (units.equalsIgnoreCase(ScaleWeight.Unit.KG.getShortName())) {
			formatId = R.string.QuantityThreeDecimalFormat;						
		}
	}
  	return context.getString(formatId, qty);
  }
  
	/**
	 * Caps keypad decimals at 0 for G, 1 for OZ, 3 for KG and 2 for LB; other units leave the
	 * keypad's current limit.
	 */
	public void setMaxDecimal(String units) {
		
		if (!TextUtils.isEmpty(units)) {
			if (units.equalsIgnoreCase(ScaleWeight.Unit.G.getShortName())) {
				keypadView.setMaxDecimal(0);
			} else if (units.equalsIgnoreCase(ScaleWeight.Unit.OZ.getShortName())) {
				keypadView.setMaxDecimal(1);
			} else if (units.equalsIgnoreCase(ScaleWeight.Unit.KG.getShortName())) {
				keypadView.setMaxDecimal(3);
			} else if (units.equalsIgnoreCase(ScaleWeight.Unit.LB.getShortName())) {
				keypadView.setMaxDecimal(2);
			}
		}
	}

	private void createScale() {
		closeScale();
		// The connection flag stays false until the new scale calls scaleConnectionEstablished, so
		// typing stays enabled until then.
		scaleConnectionEstablished = false;
		scale = new Scale(getActivity().getApplicationContext());
		scale.setScaleListener(this);
		scale.start();
	}
	
	/**
	 * Null-safe so onPause, the cancel button and createScale can all call it in any order.
	 */
	private void closeScale() {
		if (scale != null) {
			 scale.stop();
			 scale = null;
			 scaleConnectionEstablished = false;
		}
	}

	
	 /**
	  * Disabled means the scale drives the quantity: the keypad hides and the read-only quantity
	  * text shows instead.
	  */
	 private void setQuantityEditEnabled(boolean enabled) {
	    if (enabled) {
	      keypadView.setVisibility(View.VISIBLE);
	      fromScaleLabel.setVisibility(View.GONE);
	      qtyTextView.setVisibility(View.GONE); // "Amount"
	    } else {
	      keypadView.setVisibility(View.GONE);
	      qtyTextView.setVisibility(View.VISIBLE); // "Amount"
	    }
	 }
  
	private void showError(String errStr, boolean showError) {
		// Showing with an empty message, as for an unstable or zero reading, hides the row but
		// still marks the focused field incorrect.
		if (showError && !errStr.isEmpty()) {
			errorTxtView.setVisibility(View.VISIBLE);
			errorTxtView.setText(errStr);
			String naStr = getString(R.string.na_str_id);
			netQtyTxtView.setText(naStr);
			totalValue.setText(naStr);
		} else {
			errorTxtView.setVisibility(View.GONE);
		}
		
		// Only the field holding focus has its flag updated, so the other field's error state
		// persists until it is focused again.
		if (curTareValTxtView.hasFocus()) {
			isTareWeightCorrect = !showError || isTareExceeds;
		} else {
			isQtyWeightCorrect = !showError || isTareExceeds;
		}
		qtyError.setVisibility(isQtyWeightCorrect ? View.GONE : View.VISIBLE);
		tareError.setVisibility(isTareExceeds ||!isTareWeightCorrect ? View.VISIBLE : View.GONE);
		addButton.setEnabled(isTareWeightCorrect && isQtyWeightCorrect && !isTareExceeds);
	}
	
	private void doTareErrorCheck() {
		String errStr = "";
		boolean showErrorRow = false;
		// Reset on every check, so a corrected quantity or tare clears the previous tare-exceeds
		// error through showError.
		isTareExceeds = false;
		if (isTareSet) {
			String currentQty = removeUnitsFromQty(qtyEdit.getText().toString());
			double qty = 0;
			try {
				qty = Double.valueOf(currentQty);
			} catch (NumberFormatException e) {

			}
			
			// Example: quantity "1.0" with tare 1.5 is an error; an unparsable quantity counts as
			// 0, so any positive tare exceeds it.
			if (tareVal > qty) {
				errStr = getString(R.string.tareExceedsQtyValue);
				isTareExceeds = true;
				showErrorRow = true;
			}
		}

		showError(errStr, showErrorRow);
	}
	  
	@Override
	public void scaleUpdate(ScaleWeight weight) {
		// Ignores readings before the view exists, without a scale or units, and while the tare
		// field is focused in manual mode, where the keypad owns the tare.
		if ((qtyEdit == null) || (scale == null) || (weight == null) || (weight.getUnits() == null) ||
		  (curTareValTxtView.hasFocus() && isManualTare)) {
			return;
		}
		prevScaleWeight = weight;
		boolean qtyEditableFlag = isQtyEditable();
		// Readings change nothing while the quantity is typed, for example when the unit is not a
		// scale unit.
		if (!qtyEditableFlag) {
			String newWeight;
			String errStr = "";
			boolean showErrorRow = false;
			isTareExceeds = false;

		      if (weight.isScaleOverCapacity()) {
		        newWeight = getString(R.string.errorStr);
		        errStr =  getString(R.string.overCapacity);
		        showErrorRow = true;
		      } else {
		    	if (!qtyEditableFlag) {
		    		newWeight = addUnitsToQty(weight.getWeight(), weight.getUnits().getShortName());
		    	} else {
		    		newWeight = addUnitsToQty(weight.getWeight(), "");
		    	}
		      }

		    // With the quantity field focused the reading is the gross weight, so it must not be
		    // below the set tare.
		    if (!curTareValTxtView.hasFocus() && isTareSet && tareVal > weight.getWeight()) {
		    	errStr = getString(R.string.tareExceedsQtyValueFromScale);
		    	isTareExceeds = true;
		    	showErrorRow = true;
		    }
		    // With the tare field focused the reading becomes the tare, so it must not exceed the
		    // current quantity.
		    if (curTareValTxtView.hasFocus() && weight.getWeight() > parseQtyOrZero(removeUnitsFromQty(qtyEdit.getText().toString()))) {
		    	errStr = getString(R.string.tareExceedsQtyValueFromScale);
		    	isTareExceeds = true;
		    	showErrorRow = true;
		    }

		      // Later checks overwrite the message, so below-zero wins over a unit mismatch, which
		      // wins over tare and over-capacity messages.
		      if (!qtyEditableFlag && doUnitsMismatch(weight.getUnits().getShortName(), scaleUnitForMerchantName)) {
		    	 errStr = getString(R.string.unitsMismatch);
		    	 showErrorRow = true;
		      }
		      if (weight.isScaleUnderCapacity()) {
		    	  errStr = getString(R.string.belowZeroWeight);
		    	  showErrorRow = true;		
		      }
		      // Unstable or zero readings also count as errors, keeping the add button disabled
		      // until the weight settles.
		      showError(errStr, showErrorRow || !weight.isScaleStable() || weight.isScaleZero());
		      qtyTextView.setText(newWeight);
		      if (curTareValTxtView.hasFocus()) {
		        // Sends the raw reading with the scale's own units; this overload skips
		        // doTareErrorCheck because the checks above already ran.
		        setTare(String.valueOf(weight.getWeight()), weight.getUnits().getShortName());
		      } else {
		        // Setting the field fires the text watcher, which recalculates the total for the
		        // new weight.
		        qtyEdit.setText(newWeight);
		      }
		      // Inside this branch qtyEditableFlag is false, so enabled is false and the keypad
		      // stays hidden while the scale supplies the quantity.
		      boolean enabled = weight.isScaleStable() && !weight.isScaleUnderCapacity() && !weight.isScaleOverCapacity() && qtyEditableFlag;
		      setQuantityEditEnabled(enabled);
		      unstableStateView.setVisibility((weight.isScaleStable() || weight.isScaleUnderCapacity() || weight.isScaleOverCapacity()) ? View.GONE : View.VISIBLE);
		   
		}
	}

	@Override
	public void scaleConnectionEstablished(boolean flag) {
		scaleConnectionEstablished = true;
		// Now that the connection flag is true, a scale unit makes the quantity read-only.
		boolean qtyEditableFlag = isQtyEditable();
		setQuantityEditEnabled(qtyEditableFlag);
		 setMaxDecimal(scaleUnitForMerchantName);
		if (!TextUtils.isEmpty(scaleUnitForMerchantName)) {
		  qtyDescTextView.setText(getString(R.string.unitQtyFromScaleNumItem));
		  fromScaleLabel.setVisibility(View.VISIBLE);
      }
	  qtyTextView.setVisibility(View.VISIBLE); // "Amount"
	}
	 
	/**
	 * calculateTotalPrice runs once inside the two-argument setTare before the error check and
	 * again after it, so the total reflects the refreshed error state.
	 */
	private void setTare(String tareVal) {
		setTare(tareVal, scaleUnitForMerchantName);
		doTareErrorCheck();
		calculateTotalPrice();
	}

	/**
	 * Used for the tare comparison in scaleUpdate, where an unparsable quantity counts as 0.
	 */
	private double parseQtyOrZero(String qtyStr) {
		try {
			return Double.valueOf(qtyStr);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	private void setTare(String tareVal, String units) {
	    // A non-empty value marks the tare as set and shows the net row; an empty one resets
	    // tareVal to 0 and hides it.
	    if (!TextUtils.isEmpty(tareVal)) {
	    	this.tareVal = Double.parseDouble(tareVal);
	    	isTareSet = true;
	    	netQtyRow.setVisibility(View.VISIBLE);
	    	 curTareValTxtView.setText(addUnitsToQty(tareVal, units));	
	    } else {
	    	this.tareVal = 0d;
	    	isTareSet = false;
	    	curTareValTxtView.setText("");
	    	netQtyRow.setVisibility(View.GONE);
	    }
	    calculateTotalPrice();
	}

}
