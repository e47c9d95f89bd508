/*
 * Drives one form for entering, editing or topping up a portfolio operation, chosen by the mode
 * and record passed to newInstance. onCreateView binds the views, fills them from the record or
 * saved state, and attaches watchers and observers. The view model supplies the portfolio list,
 * the symbol table and a saved flag, and it performs the save. The currentType field picks which
 * fields updateFieldVisibility shows; portfolio and type changes update it. Saving runs
 * validateAndSave or submitIncrease, sometimes through ConfirmDialog or PartialCloseDialog, and
 * ends in saveAndExit, which sends one or two records to the view model.
 */
package com.bratafen.misacciones;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import app.coins.PortfolioOperation;
import app.coins.StopRatio;
import app.coins.PortfolioEntry;
import app.coins.SymbolRecord;
import app.coins.TaskGetSimb;
import app.coins.AppUtils;
import app.coins.SimbViewModel;
import app.coins.SearchableAdapter;
import app.coins.PortfolioSpinnerAdapter;

import kotlin.Unit;

/**
 * Target of the date picker, confirm dialog and partial close dialog callbacks. Each dialog is
 * linked with setTargetFragment, so its result comes back to onDateSet, onDatePickerCancel,
 * onDialogResult or onPartialCloseConfirmed on this instance.
 */
public class EditInvestmentFragment extends Fragment implements
        DatePickerDialog.OnDateSetListener, DatePickerFragment.DatePickerCancelListener, ConfirmDialog.DialogResultListener, PartialCloseDialog.PartialCloseListener {

    //region Referencias a vistas
    AutoCompleteTextView symbolInput;
    /**
     * These view fields are assigned only in onCreateView, so any method that touches them needs
     * the view to exist first.
     */
    EditText initialQuantityInput;
    EditText initialPriceInput;
    EditText initialCommissionInput;
    EditText finalQuantityInput;
    EditText finalPriceInput;
    EditText finalCommissionInput;
    EditText stopLossInput;
    EditText stopGainInput;
    EditText otherIncomeInput;
    EditText notesInput;
    TextView initialDateView;
    TextView finalDateView;
    //endregion
    private View rootView;
    /**
     * Scoped to this fragment through ViewModelProvider(this) in onCreate. It exposes the
     * portfolio list, symbol table, type filter and saved flag, and it stores investments.
     */
    private SimbViewModel viewModel;
    /**
     * Created only outside mode 3. In mode 3 the save action goes to submitIncrease, which never
     * reads it.
     */
    private SearchableAdapter symbolAdapter;
    private Spinner portfolioSpinner;
    private TextView recoveryPriceView;
    private Spinner typeSpinner;
    private RadioGroup positionGroup;
    private RadioGroup currencyGroup;
    private EditText initialDollarPriceInput;
    private EditText finalDollarPriceInput;
    private TextView initialDateLabel;
    private TextView initialQuantityLabel;
    private TextView initialPriceLabel;
    private TextView initialCommissionLabel;
    private TextView finalDateLabel;
    private TextView finalQuantityLabel;
    private TextView finalPriceLabel;
    private TextView finalCommissionLabel;
    private TextView stopLossLabel;
    private TextView stopGainLabel;
    private TextView otherIncomeLabel;
    /**
     * True for modes 0 and 2. It controls three things: whether saving closes the screen or stays
     * open for another entry, whether dollar rates are prefilled, and whether quantity and price
     * warnings may appear.
     */
    private boolean isNewMode;
    /**
     * Read from the "ara" argument. Mode 1 loads the record's stored values, mode 2 locks
     * portfolio, type, position, currency and symbol, and mode 3 switches to the increase layout
     * and submitIncrease.
     */
    private int mode;
    private TextView stopLossAmountView;
    private TextView stopGainAmountView;
    private TextView riskBenefitView;
    private TextView initialArsUsdLabel;
    private TextView finalArsUsdLabel;
    private ImageView addPortfolioButton;
    private PortfolioAddListener listener;
    /**
     * One pattern serves both for showing dates and for parsing them back in parseDateMillis, so
     * changing it here changes both sides together.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    /**
     * Id of the date view whose picker is open, either R.id.fecha_ini or R.id.fecha_fin, and 0
     * when none is open. It is saved under "txtAct" so that a picker result arriving after
     * recreation still fills the right field.
     */
    private int pendingDateViewId;
    /**
     * Layout key read by updateFieldVisibility. It holds the selected type, 20 for a special
     * portfolio, or 400 for the increase layout. It starts at 0, so the first real value always
     * counts as a change.
     */
    private int currentType;
    /**
     * Portfolio to preselect whenever the portfolio list arrives. It comes from saved state
     * "bdlCart", the record's cartera, or selectPortfolio.
     */
    private int portfolioId;

    /**
     * Validates the increase quantity, price and commission, computes the merged holding, and asks
     * for confirmation through ConfirmDialog id 400. Nothing is saved here; onDialogResult writes
     * the values on a positive answer. The focus variable is set before each parse, so a failing
     * parse leaves it on the field that threw. A null focus at the end means every value is valid.
     */
    private void submitIncrease() {
        double quantity;
        double price;
        double commission;
        TextView focus = null;
        String quantityStr = initialQuantityInput.getText().toString();
        String priceStr = initialPriceInput.getText().toString();
        // An empty quantity is reported without parsing. The zeros only satisfy Java's definite
        // assignment rule.
        if (TextUtils.isEmpty(quantityStr)) {
            initialQuantityInput.setError(getString(R.string.error_field_required));
            focus = initialQuantityInput;
            price = 0;
            commission = 0;
            quantity = 0;
        } else {
            try {
                focus = initialQuantityInput;
                quantity = AppUtils.parseNumber(quantityStr);
                focus = initialPriceInput;
                price = AppUtils.parseNumber(priceStr);
                focus = initialCommissionInput;
                commission = AppUtils.parseNumber(initialCommissionInput.getText().toString());
                focus = null;
                // Only the quantity is range-checked. It must be positive, while price and
                // commission may be any parsed number.
                if (quantity <= 0) {
                    focus = initialQuantityInput;
                    initialQuantityInput.setError(getString(R.string.error_field_cant_required));
                }
            } catch (Exception ex) {
                // When a parse fails, focus still names the field being parsed, so the error
                // message lands on that field.
                price = 0;
                commission = 0;
                quantity = 0;
                focus.setError(getString(R.string.error_field_numb_exception));
            }
        }
        if (focus != null) {
            focus.requestFocus();
        } else {
            // The record from the arguments is the existing holding being increased. Its quantity,
            // open price and commission are the starting point.
            Investment inv = (PortfolioOperation) getArguments().getSerializable("arp");
            double oldQuant = inv.getCant();
            double oldPrice = inv.getOpenPrice();
            double oldComm = inv.getOpenCommission();
            // The new open price is a quantity-weighted average. For example, holding 10 at 100
            // and adding 5 at 130 gives (1000 + 650) / 15 = 110. Commissions are added together,
            // not averaged.
            double quantityNew = oldQuant + quantity;
            double priceNew = (oldPrice * oldQuant + price * quantity) / quantityNew;
            double commNew = oldComm + commission;
            // The values are packed in the order quantity, price, commission. onDialogResult reads
            // them back by index 0, 1 and 2, so both sides must keep this order.
            ArrayList<Double> res = new ArrayList<>();
            res.add(quantityNew);
            res.add(priceNew);
            res.add(commNew);
            String title = getString(R.string.aumentar);
            String currencyLabel = inv.readCurrency(null);
            String msj = getString(R.string.msj_aument_tenenc, formatAmount(quantityNew), AppUtils.formatDefaultCurrencyWithRound(currencyLabel, inv.getType(), priceNew)
                    , AppUtils.formatDefaultCurrencyWithRound(currencyLabel, inv.getType(), commNew));
            // Dialog id 400 sends the positive answer to the increase branch of onDialogResult.
            // Setting the target fragment is what delivers that callback here.
            ConfirmDialog dlg = ConfirmDialog.newInstanceWithData(400, title, msj, null, null, res);
            dlg.setTargetFragment(this, 0);
            dlg.show(getParentFragmentManager(), "dialog");
        }
    }

    /**
     * Parses text in the dd/MM/yyyy format and returns 0 for any text that does not parse, such as
     * the empty text left by a cancelled picker. Every caller treats 0 as no date.
     */
    private long parseDateMillis(TextView dateView) {
        try {
            return dateFormat.parse(dateView.getText().toString()).getTime();
        } catch (ParseException ignored) {
            return 0L;
        }
    }

    /**
     * The trimmed symbol is used both by validateAndSave and by the symbol-list check in
     * onOptionsItemSelected, so both see the same text.
     */
    private String getSymbolText() {
        return symbolInput.getText().toString().trim();
    }

    /**
     * Sends one or two investments to the view model in a single list; a partial close's remaining
     * record goes second. Editing closes the screen right away. A new entry stays open, logs its
     * type group to Firebase Analytics, and waits for the saved-flag observer (onSaveResult) to
     * clear the form or show an error.
     */
    private void saveAndExit(Investment investment, Investment derived) {
        List<Investment> investments = new ArrayList<>();
        investments.add(investment);
        if (derived != null) {
            investments.add(derived);
        }
        viewModel.saveInvestments(investments);
        if (!isNewMode) {
            getParentFragmentManager().popBackStack();
        } else {
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getActivity());
            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, AppUtils.groupNameOf(investment.getType()));
            analytics.logEvent("tipos_inver_usada", b);
        }
    }

    /**
     * Validates the form for the current layout, then either saves or opens PartialCloseDialog
     * when less is closed than was opened. As in submitIncrease, focus holds the first view that
     * failed, and null at the end means the form is valid. A special portfolio needs only one
     * nonzero stop, type 0 is rejected, and every other type checks the opening data and then any
     * closing data.
     */
    private void validateAndSave() {
        // Errors from the last attempt are cleared first, so only the failures of this attempt are
        // shown.
        symbolInput.setError(null);
        initialQuantityInput.setError(null);
        initialPriceInput.setError(null);
        initialDateView.setError(null);
        stopLossInput.setError(null);
        stopGainInput.setError(null);
        otherIncomeInput.setError(null);
        finalQuantityInput.setError(null);
        finalPriceInput.setError(null);
        finalDateView.setError(null);
        RadioButton position = rootView.findViewById(R.id.radio_pos_short);
        position.setError(null);
        RadioButton currency = rootView.findViewById(R.id.radio_butt_dolar);
        currency.setError(null);
        ((TextView) typeSpinner.getSelectedView()).setError(null);
        String symbol = getSymbolText();
        // A portfolio id of 0 means nothing is selected. Further down, the type number is then
        // stored as the portfolio id.
        int idToSave = getPortfolioId();
        int type = getSelectedType();
        TextView focus;
        long initialDate;
        long finalDate;
        double quantity;
        double price;
        double commission;
        double dollarPrice;
        double finalPrice;
        double finalCommission;
        double finalQuantity;
        double stopLoss;
        double stopGain;
        double otherIncome;
        double finalDollarPrice;
        boolean hasFinalDate = false;
        String initialQuantityStr;
        String initialPriceStr;
        View finalPriceField;
        boolean dollarType;
        // Check for a valid name
        if (TextUtils.isEmpty(symbol)) {
            symbolInput.setError(getString(R.string.error_field_required));
            focus = symbolInput;
            dollarPrice = 0;
            commission = 0;
            initialDate = 0;
            finalDate = 0;
            quantity = 0;
            price = 0;
            finalQuantity = 0;
            finalPrice = 0;
            finalCommission = 0;
            finalDollarPrice = 0;
            stopLoss = 0;
            stopGain = 0;
            otherIncome = 0;
        } else if ((symbol.length() > 20) && (type == 9)) {
            symbolInput.setError(getString(R.string.error_simb_largo, "20"));
            focus = symbolInput;
            dollarPrice = 0;
            commission = 0;
            initialDate = 0;
            finalDate = 0;
            quantity = 0;
            price = 0;
            finalQuantity = 0;
            finalPrice = 0;
            finalCommission = 0;
            finalDollarPrice = 0;
            stopLoss = 0;
            stopGain = 0;
            otherIncome = 0;
        } else {
            // Type 0 means no type was chosen. It falls through to the last else, which puts the
            // error on the spinner's selected row.
            if (type != 0) {
                // In a special portfolio only the two stop fields are read. Every other amount
                // stays 0, and the open date becomes the current time.
                if (PortfolioEntry.isSpecialId(idToSave)) {
                    // los datos relacionados con cantidad y precios son ceros, o métricas para el monitoreo
                    focus = null;
                    dollarPrice = 0;
                    commission = 0;
                    initialDate = 0;
                    finalDate = 0;
                    quantity = 0;
                    stopLoss = 0;
                    stopGain = 0;
                    price = 0;
                    finalQuantity = 0;
                    finalPrice = 0;
                    finalCommission = 0;
                    finalDollarPrice = 0;
                    otherIncome = 0;
                    try {
                        focus = stopLossInput;
                        stopLoss = AppUtils.parseNumber(stopLossInput.getText().toString());
                        focus = stopGainInput;
                        stopGain = AppUtils.parseNumber(stopGainInput.getText().toString());
                        // Both stops parsing to zero counts as missing input. The error is placed
                        // on the stop-loss field.
                        if (stopLoss == 0 && stopGain == 0) {
                            focus = stopLossInput;
                            stopLossInput.setError(getString(R.string.error_field_required));
                        } else {
                            // Special-portfolio entries hide their date fields, so the current
                            // time is stored as the open date.
                            initialDate = System.currentTimeMillis();
                            focus = null;
                        }
                    } catch (Exception ignored) {
                        focus.setError(getString(R.string.error_field_numb_exception));
                    }
                } else {
                    initialQuantityStr = initialQuantityInput.getText().toString();
                    initialPriceStr = initialPriceInput.getText().toString();
                    // A date that does not parse gives 0, which trips the required-date check
                    // below.
                    initialDate = parseDateMillis(initialDateView);
                    dollarType = false;
                    dollarPrice = 0;
                    finalDollarPrice = 0;
                    try {
                        // Dollar rates are parsed loosely. A rate that fails to parse stays 0, and
                        // the dollar checks below treat 0 as missing.
                        dollarPrice = AppUtils.parseNumber(initialDollarPriceInput.getText().toString());
                    } catch (Exception ignored) {
                    }
                    try {
                        finalDollarPrice = AppUtils.parseNumber(finalDollarPriceInput.getText().toString());
                    } catch (Exception ignored) {
                    }
                    // dollarType covers unquoted types, bond types, 3 and 4. Only these types
                    // require the dollar rate fields when the dollar radio is checked.
                    if (Investment.TYPES.isUnquotedType(type)) {
                        dollarType = true;
                    } else if (Investment.TYPES.isBondType(type)) {
                        dollarType = true;
                    } else if ((type == 3) || (type == 4)) {
                        dollarType = true;
                    }
                    // Check for valid initial data
                    focus = null;
                    quantity = 0;
                    price = 0;
                    commission = 0;
                    stopLoss = 0;
                    stopGain = 0;
                    otherIncome = 0;
                    // The opening checks run in a fixed order and stop at the first failure, so
                    // the user sees one opening error at a time.
                    if (initialDate == 0) {
                        initialDateView.setError(getString(R.string.error_field_required));
                        focus = initialDateView;
                    } else if (TextUtils.isEmpty(initialQuantityStr)) {
                        initialQuantityInput.setError(getString(R.string.error_field_required));
                        focus = initialQuantityInput;
                    } else if (TextUtils.isEmpty(initialPriceStr)) {
                        initialPriceInput.setError(getString(R.string.error_field_required));
                        focus = initialPriceInput;
                    } else if ((positionGroup.getCheckedRadioButtonId() == View.NO_ID) && !Investment.TYPES.isUnquotedType(type)) {
                        position.setError(getString(R.string.error_field_posic_required));
                        focus = symbolInput;
                        Toast.makeText(MyApp.context, R.string.error_field_posic_required, Toast.LENGTH_SHORT).show();
                    } else if ((currencyGroup.getCheckedRadioButtonId() == View.NO_ID)
                            && (Investment.TYPES.isUnquotedType(type) || Investment.TYPES.isBondType(type) || type == 3)) {
                        // A currency choice is required for unquoted types, bonds and type 3. Type
                        // 4 is not in this list because its layout hides the group and checks the
                        // dollar radio itself.
                        currency.setError(getString(R.string.error_field_moneda_required));
                        focus = symbolInput;
                        Toast.makeText(MyApp.context, R.string.error_field_moneda_required, Toast.LENGTH_SHORT).show();
                    } else if ((currencyGroup.getCheckedRadioButtonId() == R.id.radio_butt_dolar) && (dollarPrice == 0) && dollarType) {
                        initialDollarPriceInput.setError(getString(R.string.error_field_pcio_dolar_required));
                        focus = initialDollarPriceInput;
                    } else {
                        // valido los numeros
                        try {
                            // Each parse sets focus first, so the catch marks the field that
                            // failed. Reaching focus = null means all six values parsed.
                            focus = initialQuantityInput;
                            quantity = AppUtils.parseNumber(initialQuantityStr);
                            focus = initialPriceInput;
                            price = AppUtils.parseNumber(initialPriceStr);
                            focus = initialCommissionInput;
                            commission = AppUtils.parseNumber(initialCommissionInput.getText().toString());
                            focus = stopLossInput;
                            stopLoss = AppUtils.parseNumber(stopLossInput.getText().toString());
                            focus = stopGainInput;
                            stopGain = AppUtils.parseNumber(stopGainInput.getText().toString());
                            focus = otherIncomeInput;
                            otherIncome = AppUtils.parseNumber(otherIncomeInput.getText().toString());
                            focus = null;
                            // The quantity must be positive. Price, commission, stops and other
                            // income are taken as parsed.
                            if (quantity <= 0) {
                                focus = initialQuantityInput;
                                initialQuantityInput.setError(getString(R.string.error_field_cant_required));
                            }
                        } catch (Exception ex) {
                            focus.setError(getString(R.string.error_field_numb_exception));
                        }
                    }
                    // Check for valid final data
                    initialQuantityStr = finalQuantityInput.getText().toString();
                    // From here on, initialQuantityStr and initialPriceStr hold the closing
                    // quantity and price text, not the opening values.
                    initialPriceStr = finalPriceInput.getText().toString();
                    finalDate = parseDateMillis(finalDateView);
                    boolean hasFinalQuantity = false;
                    finalQuantity = 0;
                    finalPrice = 0;
                    finalCommission = 0;
                    hasFinalDate = false;
                    finalPriceField = null;
                    // Type 9 has no closing quantity field, so any text in it is ignored.
                    if (!TextUtils.isEmpty(initialQuantityStr) && (type != 9)) {
                        hasFinalQuantity = true;
                    }
                    if (finalDate != 0) {
                        hasFinalDate = true;
                    }
                    if (!TextUtils.isEmpty(initialPriceStr)) {
                        finalPriceField = finalPriceInput;
                    }
                    // Entering any one closing field makes the whole closing block required. The
                    // checks run in order: date, price, date order, dollar rate, then quantity.
                    if (hasFinalQuantity || finalPriceField != null || hasFinalDate) { // hay campos a validar
                        if (!hasFinalDate) {
                            focus = finalDateView;
                            finalDateView.setError(getString(R.string.error_field_required_fin));
                        } else if (finalPriceField == null) {
                            focus = finalPriceInput;
                            finalPriceInput.setError(getString(R.string.error_field_required_fin));
                        } else if (finalDate < initialDate) {
                            focus = finalDateView;
                            Toast.makeText(MyApp.context, R.string.error_field_fecha_fin_mal, Toast.LENGTH_SHORT).show();
                        } else if ((currencyGroup.getCheckedRadioButtonId() == R.id.radio_butt_dolar) && (finalDollarPrice == 0) && dollarType) { // dollarType determinado antes
                            finalDollarPriceInput.setError(getString(R.string.error_field_pcio_dolar_required));
                            focus = finalDollarPriceInput;
                        } else {
                            if (hasFinalQuantity || (type == 9)) { // chequeo si hay cantidad
                                // conserva un error ya marcado en los datos iniciales
                                TextView pendingFocus = focus;
                                try {
                                    focus = finalPriceInput;
                                    finalPrice = AppUtils.parseNumber(initialPriceStr);
                                    focus = finalCommissionInput;
                                    finalCommission = AppUtils.parseNumber(finalCommissionInput.getText().toString());
                                    if (type != 9) {
                                        focus = finalQuantityInput;
                                        finalQuantity = AppUtils.parseNumber(initialQuantityStr);
                                        // The closing quantity must be positive and no larger than
                                        // the opening quantity. With 10 opened, closing 12 fails,
                                        // closing 10 is a full close, and closing 4 leads to a
                                        // partial close below.
                                        if (finalQuantity <= 0) {
                                            pendingFocus = finalQuantityInput;
                                            finalQuantityInput.setError(getString(R.string.error_field_cant_required));
                                        } else if (finalQuantity > quantity) {
                                            pendingFocus = finalQuantityInput;
                                            finalQuantityInput.setError(getString(R.string.error_field_cant_final));
                                        }
                                    }
                                    focus = pendingFocus;
                                } catch (Exception ex) {
                                    focus.setError(getString(R.string.error_field_numb_exception));
                                }
                            } else {
                                // A closing date and price were given without the quantity this
                                // type needs.
                                focus = finalQuantityInput;
                                finalQuantityInput.setError(getString(R.string.error_field_required_fin));
                            }
                        }
                    }
                }
            } else {
                // The spinner's selected row view is cast to TextView to show the error, so the
                // spinner item layout must be a TextView.
                focus = (TextView) typeSpinner.getSelectedView();
                focus.setError(getString(R.string.error_field_required));
                dollarPrice = 0;
                commission = 0;
                initialDate = 0;
                finalDate = 0;
                quantity = 0;
                price = 0;
                finalQuantity = 0;
                finalPrice = 0;
                finalCommission = 0;
                finalDollarPrice = 0;
                stopLoss = 0;
                stopGain = 0;
                otherIncome = 0;
            }
        }
        // Any failure stops here. Nothing is saved, and the first failing view takes focus.
        if (focus != null) {
            // There was an error; don't save and focus
            focus.requestFocus();
        } else {
            Investment inv;
            // Long positions, special portfolios and unquoted types are created with position 1;
            // everything else is created with -1. The sign is later copied to the remaining record
            // of a partial close through getPosis.
            if ((positionGroup.getCheckedRadioButtonId() == R.id.radio_pos_long) || (PortfolioEntry.isSpecialId(idToSave)) || Investment.TYPES.isUnquotedType(type)) {
                inv = Investment.TYPES.create(1);
            } else {
                inv = Investment.TYPES.create(-1);
            }
            // A peso selection stores no currency. A dollar selection stores the dollar label and
            // rates only for bonds, unquoted types, 3 and 4; other types store none.
            if ((currencyGroup.getCheckedRadioButtonId() == R.id.radio_butt_peso)) {
                inv.setMoneda(null);
            } else if ((Investment.TYPES.isBondType(type)) || (type == 3)
                    || Investment.TYPES.isUnquotedType(type) || (type == 4)) {
                // A zero closing rate is stored as null. The rate arguments swap with the
                // position: a long entry passes (opening, closing) and a short one passes
                // (closing, opening). For example, a long entry with rates 350 and 0 passes 350
                // and null.
                Double finalRate = finalDollarPrice == 0 ? null : finalDollarPrice;
                inv.setCurrencyAndRates(getString(R.string.mon_dolar), inv.isLong() ? Double.valueOf(dollarPrice) : finalRate, inv.isLong() ? finalRate : Double.valueOf(dollarPrice));
            } else {
                inv.setMoneda(null);
            }
            // The argument record supplies the id when editing, and the previous stop values and
            // flags compared below.
            PortfolioOperation original = (PortfolioOperation) getArguments().getSerializable("arp");
            if (!isNewMode) {
                inv.setId(original.getId());
            }
            // With no portfolio selected, the type number becomes the portfolio id.
            if (idToSave == 0) {
                idToSave = type;
            }
            // Unquoted names are title-cased and get no stops. Other symbols are upper-cased with
            // Locale.US, so the result does not depend on the device language.
            if (Investment.TYPES.isUnquotedType(type)) {
                symbol = toTitleCase(symbol);
            } else {
                symbol = symbol.toUpperCase(Locale.US);
                inv.setSl(stopLoss);
                inv.setSg(stopGain);
                // A stored stop flag survives only if its stop value is unchanged. Editing a stop
                // resets its flag to false.
                inv.setSla(stopLoss == original.getSl() ? original.getSla() : false);
                inv.setSga(stopGain == original.getSg() ? original.getSga() : false);
            }
            inv.setSimbolo(symbol);
            inv.setOpenDate(initialDate);
            inv.setOtrosDatos(notesInput.getText().toString().trim());
            inv.setType(type);
            inv.setCartera(idToSave);
            // Special-portfolio entries skip all price, quantity, commission and closing data and
            // are saved as one record.
            if (PortfolioEntry.isSpecialId(idToSave)) {
                saveAndExit(inv, null);
            } else {
                inv.setOpenPrice(price);
                inv.setClosePrice(finalPrice);
                inv.setCloseCommission(finalCommission);
                inv.setCloseDate(finalDate);
                // A closing quantity that equals the opening one, or is absent, saves a single
                // record with the full quantity and commission.
                if ((finalQuantity == quantity) || (finalQuantity == 0)) { // Cierre total, guardo y salgo
                    inv.setCant(quantity);
                    inv.setOpenCommission(commission);
                    // Other income is kept only for quoted types other than 6. This matches the
                    // layouts, which hide that field for type 6 and for unquoted types.
                    if (!Investment.TYPES.isUnquotedType(type) && (type != 6)) {
                        inv.setDivid(otherIncome);
                    }
                    saveAndExit(inv, null);
                } else { // pregunto por cierre parcial
                    // A partial close splits the record proportionally. Opening 10 with commission
                    // 20 and closing 4 gives other 0.4 and factor1 0.6. The closed record gets
                    // quantity 4 and commission 8, the remaining record keeps 6 and 12, and other
                    // income splits the same way.
                    double remaining, factor1, other, newComm;
                    remaining = quantity - finalQuantity;
                    factor1 = remaining / quantity;
                    other = finalQuantity / quantity;
                    newComm = commission * factor1;
                    double closedOtherIncome = otherIncome * other;
                    double remainingOtherIncome = otherIncome * factor1;
                    inv.setCant(finalQuantity);
                    inv.setOpenCommission(commission * other);
                    // The remaining record is a new open record. It has the same position, type,
                    // portfolio, symbol, open date, price and currency, and no closing data.
                    Investment rest = Investment.TYPES.create(inv.getPosis());
                    rest.setType(inv.getType());
                    rest.setCartera(inv.getCartera());
                    rest.setSimbolo(symbol);
                    rest.setOtrosDatos(inv.getOtrosDatos());
                    rest.setOpenDate(initialDate);
                    rest.setOpenPrice(price);
                    rest.setCant(remaining);
                    rest.setOpenCommission(newComm);
                    rest.setMoneda(inv.getMoneda());
                    rest.setOtrosDatos(inv.getOtrosDatos());
                    if (!Investment.TYPES.isUnquotedType(type)) {
                        rest.setSl(stopLoss);
                        rest.setSg(stopGain);
                        rest.setSla(inv.getSla());
                        rest.setSga(inv.getSga());
                        if (type != 6) {
                            inv.setDivid(closedOtherIncome);
                            rest.setDivid(remainingOtherIncome);
                        }
                    }

                    // Nothing is saved yet. PartialCloseDialog returns both records through
                    // onPartialCloseConfirmed, which passes them to saveAndExit in the same order.
                    PartialCloseDialog dlg = PartialCloseDialog.newInstance(quantity, finalQuantity, inv, rest);
                    dlg.setTargetFragment(this, 0);
                    dlg.show(getParentFragmentManager(), "dialog");
                }
            }
        }
    }

    /**
     * Checks the peso or dollar radio and shows the dollar rate fields only for dollar.
     */
    private void setCurrencyMode(boolean peso) {
        checkCurrencyRadio(peso);
        setDollarFieldsVisible(!peso);
    }

    /**
     * After checking the radio it refreshes the ARS/USD labels. For new entries it also refills
     * the default rates for that side.
     */
    private void setPositionMode(boolean longPosition) {
        if (!longPosition) {
            RadioButton pshort = rootView.findViewById(R.id.radio_pos_short);
            pshort.setChecked(true);
        } else {
            RadioButton plong = rootView.findViewById(R.id.radio_pos_long);
            plong.setChecked(true);
        }
        updateCurrencyLabels(longPosition);
    }

    /**
     * onTypeSelected is called directly instead of relying on the spinner listener, which is
     * attached later in onCreateView.
     */
    private void setTypeAndLoad(int type) {
        selectSpinnerItem(typeSpinner, type);
        onTypeSelected(type);
    }

    /**
     * Starts the fragment's postponed enter transition on the first pre-draw, when the views have
     * their final layout. The listener removes itself, so it runs once per call.
     */
    private void deferEnterTransition() {
        rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                startPostponedEnterTransition();
                return true;
            }
        });
    }

    /**
     * Observer of the view model's saved flag. True clears the form for the next entry; false
     * shows a centered error toast and keeps the input.
     */
    private void onSaveResult(Boolean ok) {
        if (ok) {
            clearForm();
        } else {
            Toast toast = Toast.makeText(MyApp.context, R.string.inver_save_error, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    private void onAddPortfolioClick(View v) {
        listener.addPortfolio();
    }

    /**
     * Each new portfolio list refills the adapter and reselects portfolioId. The enter transition
     * is then started for every non-null list.
     */
    private void updatePortfolios(List entries) {
        if (entries != null) {
            ((PortfolioSpinnerAdapter) portfolioSpinner.getAdapter()).setEntries(entries);
            selectSpinnerItem(portfolioSpinner, portfolioId);
            // The tag marks the first list delivery. Only then is the layout set for the starting
            // portfolio and the selection listener attached, so later deliveries do not attach
            // more listeners.
            if (portfolioSpinner.getTag() == null) {
                portfolioSpinner.setTag("ya arranco");
                onPortfolioChanged(portfolioId);
                portfolioSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        onPortfolioChanged((Integer) parent.getItemAtPosition(position));
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
            deferEnterTransition();
        }
    }

    /**
     * The symbol table is tagged with the currently selected type, which the adapter uses for its
     * suggestions.
     */
    private void updateSymbols(List symbols) {
        symbolAdapter.updateItems(getSelectedType(), symbols);
    }

    /**
     * pendingDateViewId records the clicked view's id, so onDateSet or onDatePickerCancel knows
     * which date field to update.
     */
    private void showInitialDatePicker(EditInvestmentFragment thisRef, View viewContext) {
        initialDateView.setError(null);
        DatePickerFragment newFragment = new DatePickerFragment();
        newFragment.setTargetFragment(thisRef, 0);
        newFragment.show(getParentFragmentManager(), "datePicker");
        pendingDateViewId = viewContext.getId();
    }

    private void showFinalDatePicker(EditInvestmentFragment thisRef, View viewContext) {
        finalDateView.setError(null);
        DatePickerFragment newFragment = new DatePickerFragment();
        newFragment.setTargetFragment(thisRef, 0);
        newFragment.show(getParentFragmentManager(), "datePicker");
        pendingDateViewId = viewContext.getId();
    }

    /**
     * Passes true when the long radio is checked; any other selection counts as short.
     */
    private void onPositionChanged(RadioGroup group, int checkedId) {
        boolean peso = checkedId == R.id.radio_pos_long;
        updateCurrencyLabels(peso);
    }

    private void onCurrencyChanged(RadioGroup group, int checkedId) {
        setDollarFieldsVisible(checkedId == R.id.radio_butt_dolar);
        updateRecoveryPrice();
    }

    /**
     * Static and returns Unit because it is the body of the Kotlin callback given to
     * MyFcmService.fetchFcmToken. It asks TaskGetSimb to refresh the symbols of a single type
     * using the token.
     */
    private static Unit requestSymbolUpdate(int type, String token) {
        new TaskGetSimb(token, false).actualizarSimb(new int[]{type});
        return Unit.INSTANCE;
    }

    /**
     * Runs after a successful save of a new entry. The symbol is kept in mode 2, where it is
     * locked. Portfolio, type, position, currency and dollar rates keep their values, so similar
     * entries can be typed quickly.
     */
    private void clearForm() {
        Toast.makeText(MyApp.context, R.string.inver_saved, Toast.LENGTH_SHORT).show();
        if (mode != 2) symbolInput.setText("");
        symbolInput.setTag(null);
        initialQuantityInput.setText("");
        initialPriceInput.setText("");
        initialCommissionInput.setText("");
        initialDateView.setText(MyApp.context.getString(R.string.enviar_validez_hint));
        initialDateView.setTag(null);
        stopLossInput.setText("");
        stopGainInput.setText("");
        otherIncomeInput.setText("");
        finalQuantityInput.setText("");
        finalPriceInput.setText("");
        finalCommissionInput.setText("");
        finalDateView.setText(MyApp.context.getString(R.string.enviar_validez_hint));
        finalDateView.setTag(null);
        notesInput.setText("");
    }

    private void setDateText(Calendar cal, TextView dateView) {
        dateView.setText(dateFormat.format(cal.getTime()));
    }

    /**
     * Stores the record under "arp" only when it is non-null, the mode under "ara", and the shared
     * element names under "sha". onCreateView reads the record without a null check, so callers
     * pass one.
     */
    static EditInvestmentFragment newInstance(PortfolioOperation record, int action, String[] sharedElements) {
        EditInvestmentFragment f = new EditInvestmentFragment();
        Bundle args = new Bundle();
        if (record != null) {
            args.putSerializable("arp", record);
        }
        args.putInt("ara", action);
        if (sharedElements != null) {
            args.putStringArray("sha", sharedElements);
        }
        f.setArguments(args);
        return f;
    }

    /**
     * Shown only while no closing quantity is entered. The text comes from
     * AppUtils.formatRecoveryPrice, and an empty result hides the view. Fields that fail to parse
     * count as 0 through parseAmount, and any other exception is logged and hides the view. The
     * stop amounts are refreshed as well because they use the same inputs.
     */
    private void updateRecoveryPrice() {
        try {
            double finalQuantity = parseAmount(finalQuantityInput.getText());
            if (finalQuantity != 0) {
                recoveryPriceView.setVisibility(View.GONE);
                return;
            }
            double commission = parseAmount(initialCommissionInput.getText());
            double quantity = parseAmount(initialQuantityInput.getText());
            double price = parseAmount(initialPriceInput.getText());
            // No checked position counts as short, -1.
            int position = positionGroup.getCheckedRadioButtonId() == R.id.radio_pos_long ? 1 : -1;
            // The dollar label is passed only while the currency group is visible. Type 4 hides
            // that group, so its preview has no dollar label.
            String currency = currencyGroup.getVisibility() == View.VISIBLE && currencyGroup.getCheckedRadioButtonId() == R.id.radio_butt_dolar
                    ? getString(R.string.mon_dolar) : null;
            String recoveryPrice = AppUtils.formatRecoveryPrice(getSelectedType(), position, quantity, price, commission, currency);
            if (recoveryPrice.isEmpty()) {
                recoveryPriceView.setVisibility(View.GONE);
            } else {
                recoveryPriceView.setVisibility(View.VISIBLE);
                recoveryPriceView.setText(recoveryPrice);
            }
            updateStopAmounts();
        } catch (Exception ex) {
            AppUtils.logError(ex);
            recoveryPriceView.setVisibility(View.GONE);
        }
    }

    /**
     * A long position shows the usd_venta text on the opening rate and usd_compra on the closing
     * rate; a short position swaps them.
     */
    private void updateCurrencyLabels(boolean longPosition) {
        if (isNewMode) {
            fillDollarPrices(longPosition);
        }
        String textCompra = getString(R.string.ars_usd, getString(R.string.usd_compra));
        String textVenta = getString(R.string.ars_usd, getString(R.string.usd_venta));
        if (longPosition) {
            initialArsUsdLabel.setText(textVenta);
            finalArsUsdLabel.setText(textCompra);
        } else {
            initialArsUsdLabel.setText(textCompra);
            finalArsUsdLabel.setText(textVenta);
        }
        updateRecoveryPrice();
    }

    // reaccion a tocar en la fecha del datepicker
    private void setDate(int anio, int mes, int dia, TextView dateView) {
        // GregorianCalendar takes a zero-based month, as DatePicker delivers it, so the values are
        // passed through unchanged.
        Calendar cal = new GregorianCalendar(anio, mes, dia);
        setDateText(cal, dateView);
    }

    private void setDateFromMillis(long timeMillis, TextView dateView) {
        Calendar date = new GregorianCalendar();
        date.setTimeInMillis(timeMillis);
        setDateText(date, dateView);
    }

    /**
     * Index 0 of AppUtils.usdRates fills the opening rate and index 1 the closing rate. Callers
     * pass the long-position flag, despite the parameter name.
     */
    private void fillDollarPrices(boolean pesos) {
        double[] dollars = AppUtils.usdRates(pesos);
        initialDollarPriceInput.setText(AppUtils.numberFormat().format(dollars[0]));
        finalDollarPriceInput.setText(AppUtils.numberFormat().format(dollars[1]));
    }

    private void checkCurrencyRadio(boolean pesos) {
        if (pesos) {
            RadioButton peso = rootView.findViewById(R.id.radio_butt_peso);
            peso.setChecked(true);
        } else {
            RadioButton dollar = rootView.findViewById(R.id.radio_butt_dolar);
            dollar.setChecked(true);
        }
    }

    /**
     * A null or empty name leaves the current text as it is.
     */
    private void setSymbol(String nameNewOp) {
        if (!TextUtils.isEmpty(nameNewOp)) {
            symbolInput.setText(nameNewOp);
        }
    }

    /**
     * Both spinners hold Integer ids through PortfolioSpinnerAdapter. withPortfolios is true for
     * the portfolio spinner and false for the type spinner, whose entries are loaded by
     * loadQuotedTypes or loadAllTypes.
     */
    private void setupSpinner(Spinner s, boolean withPortfolios) {
        ArrayAdapter<Integer> adapter = new PortfolioSpinnerAdapter(getActivity(), R.layout.spinner_item, withPortfolios);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(adapter);
    }

    /**
     * A zero stop leaves its field empty instead of showing 0.
     */
    private void fillStopAmounts(double sl, double sg) {
        if (sl != 0) {
            stopLossInput.setText(AppUtils.numberFormat().format(sl));
        }
        if (sg != 0) {
            stopGainInput.setText(AppUtils.numberFormat().format(sg));
        }
    }

    /**
     * For a new bond entry with an empty quantity, shows a warning icon and hint on that field. In
     * every other case it clears the field's error.
     */
    private void setInitialQuantityWarning(boolean dolar) {
        if (dolar && isNewMode && initialQuantityInput.getText().toString().equals("")) {
            Drawable warning = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_warning, null);
            warning.setBounds(0, 0, warning.getIntrinsicWidth(), warning.getIntrinsicHeight());
            initialQuantityInput.setError(getString(R.string.msj_cant_bono), warning);
        } else {
            initialQuantityInput.setError(null);
        }
    }

    /**
     * Works the same way for type 4 prices: a warning appears on an empty price of a new entry,
     * and otherwise the error is cleared.
     */
    private void setInitialPriceWarning(boolean cripto) {
        if (cripto && isNewMode && initialPriceInput.getText().toString().equals("")) {
            Drawable warning = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_warning, null);
            warning.setBounds(0, 0, warning.getIntrinsicWidth(), warning.getIntrinsicHeight());
            initialPriceInput.setError(getString(R.string.msj_pcio_crypto), warning);
        } else {
            initialPriceInput.setError(null);
        }
    }

    /**
     * Special portfolios offer only quoted types, and currentType is set to 20 so the monitoring layout
     * is used. A fund type is replaced with 1 there, since funds have no monitoring form. The
     * layout is rebuilt only when currentType actually changes.
     */
    private void onPortfolioChanged(int newPortfolioId) {
        int selectedType = getSelectedType();
        int previousType = currentType;
        if (PortfolioEntry.isSpecialId(newPortfolioId)) {
            loadQuotedTypes();
            currentType = 20;
            if (Investment.TYPES.isUnquotedType(selectedType)) {
                selectedType = 1;
            }
        } else {
            loadAllTypes();
            currentType = selectedType;
        }
        if (previousType != currentType) {
            updateFieldVisibility();
        }
        // Reselecting by id keeps the user's type when it is still in the reloaded list; otherwise
        // selectSpinnerItem falls back to the first row. In a special portfolio an unquoted type
        // was replaced by 1 above.
        selectSpinnerItem(typeSpinner, selectedType);
    }

    /**
     * Returns 0 before the view exists or when nothing is selected. validateAndSave then uses the
     * type as the portfolio id.
     */
    private int getPortfolioId() {
        if (portfolioSpinner == null) {
            return 0;
        }
        Object selection = portfolioSpinner.getSelectedItem();
        return selection != null ? (Integer) selection : 0;
    }

    /**
     * Unboxes the selected Integer, so the type adapter must hold at least one entry whenever this
     * runs.
     */
    private int getSelectedType() {
        return (Integer) typeSpinner.getSelectedItem();
    }

    /**
     * An id of 0, or an id not in the adapter, selects the first row. Passing false turns off the
     * selection animation.
     */
    private void selectSpinnerItem(Spinner s, int id) {
        int index;
        if (id == 0) { // el primero
            index = 0;
        } else {
            SpinnerAdapter adapter = s.getAdapter();
            index = 0;
            for (int i = 0; i < adapter.getCount(); i++) {
                if (((Integer) adapter.getItem(i)).equals(id)) {
                    index = i;
                    break;
                }
            }
        }
        s.setSelection(index, false);
    }

    /**
     * Pushes the type into the view model filter, which drives the symbol table delivered to
     * updateSymbols.
     */
    private void onTypeSelected(int type) {
        viewModel.getTipoFilter().setValue(type);
        // Type 9 gets no symbol refresh. For other types an FCM token is fetched first and then
        // passed to requestSymbolUpdate.
        if (type != 9) {
            MyFcmService.fetchFcmToken(token -> requestSymbolUpdate(type, token));
        }
        // The tag keeps the last applied type, so the spinner listener can tell a real change
        // apart from a repeated callback.
        typeSpinner.setTag(type);
        // While currentType is a special id, the monitoring layout stays in place. Otherwise the
        // layout is rebuilt only when the type actually changes.
        if (!PortfolioEntry.isSpecialId(currentType) && (currentType != type)) {
            currentType = type;
            updateFieldVisibility();
        }
    }

    private void loadQuotedTypes() {
        ((PortfolioSpinnerAdapter) typeSpinner.getAdapter()).setEntries(AppUtils.groupsList(true));
    }

    private void loadAllTypes() {
        ((PortfolioSpinnerAdapter) typeSpinner.getAdapter()).setEntries(AppUtils.groupsList(false));
    }

    /**
     * Hidden while a closing quantity exists. StopRatio computes the percent change and the result
     * at each stop, plus the ratio between them, from the current inputs. A zero change or zero
     * ratio hides its line, and any exception is logged and hides all three.
     */
    private void updateStopAmounts() {
        try {
            double finalQuantity = parseAmount(finalQuantityInput.getText());
            if (finalQuantity != 0) {
                stopLossAmountView.setVisibility(View.GONE);
                stopGainAmountView.setVisibility(View.GONE);
                riskBenefitView.setVisibility(View.GONE);
                return;
            }
            double commission = parseAmount(initialCommissionInput.getText());
            double quantity = parseAmount(initialQuantityInput.getText());
            double price = parseAmount(initialPriceInput.getText());
            double stopLoss = parseAmount(stopLossInput.getText());
            double stopGain = parseAmount(stopGainInput.getText());
            int position = positionGroup.getCheckedRadioButtonId() == R.id.radio_pos_long ? 1 : -1;
            int type = getSelectedType();
            String currency = currencyGroup.getVisibility() == View.VISIBLE && currencyGroup.getCheckedRadioButtonId() == R.id.radio_butt_dolar
                    ? getString(R.string.mon_dolar) : null;
            StopRatio ratio = new StopRatio(type, position, quantity, price, commission, stopLoss, stopGain);
            Context context = getContext();
            if (ratio.getStopLossChange() == 0) {
                stopLossAmountView.setVisibility(View.GONE);
            } else {
                stopLossAmountView.setVisibility(View.VISIBLE);
                stopLossAmountView.setText(String.format(getString(R.string.txt_var_stops), AppUtils.percentFormat().format(ratio.getStopLossChange()), AppUtils.formatDefaultCurrencyWithRound(currency, type, ratio.getStopLossResult())));
                // Negative results are drawn in R.color.rojo, all others in the theme color from
                // AppUtils.themeColorRes.
                int color = ratio.getStopLossResult() < 0 ? R.color.rojo : AppUtils.themeColorRes(context);
                stopLossAmountView.setTextColor(getResources().getColor(color));
            }
            if (ratio.getStopGainChange() == 0) {
                stopGainAmountView.setVisibility(View.GONE);
            } else {
                stopGainAmountView.setVisibility(View.VISIBLE);
                stopGainAmountView.setText(String.format(getString(R.string.txt_var_stops), AppUtils.percentFormat().format(ratio.getStopGainChange()), AppUtils.formatDefaultCurrencyWithRound(currency, type, ratio.getStopGainResult())));
                int color = ratio.getStopGainResult() < 0 ? R.color.rojo : AppUtils.themeColorRes(context);
                stopGainAmountView.setTextColor(getResources().getColor(color));
            }
            if (ratio.getStopRatio() == 0) {
                riskBenefitView.setVisibility(View.GONE);
            } else {
                riskBenefitView.setVisibility(View.VISIBLE);
                riskBenefitView.setText(Html.fromHtml(AppUtils.htmlForTheme(context, ratio.formatStopRatio())));
            }
        } catch (Exception ex) {
            AppUtils.logError(ex);
            stopLossAmountView.setVisibility(View.GONE);
            stopGainAmountView.setVisibility(View.GONE);
            riskBenefitView.setVisibility(View.GONE);
        }
    }

    /**
     * Anything parseNumber rejects becomes 0, so live previews treat bad or partial input as zero
     * instead of failing.
     */
    private double parseAmount(Editable text) {
        try {
            return AppUtils.parseNumber(text.toString());
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Whole values are printed with %d, without the number format. For example, 15.0 gives "15",
     * while 2.5 goes through AppUtils.numberFormat. The check casts to int, so it relies on values
     * fitting in an int.
     */
    static String formatAmount(double value) {
        int wholePart = (int) value;
        if (value - wholePart > 0) {
            return AppUtils.numberFormat().format(value);
        }
        return String.format(Locale.getDefault(), "%d", wholePart);
    }

    /**
     * The hint of every amount field switches between the dollar hint and the default hint.
     */
    private void setDollarFieldsVisible(boolean visible) {
        if (visible) {
            initialArsUsdLabel.setVisibility(View.VISIBLE);
            finalArsUsdLabel.setVisibility(View.VISIBLE);
            initialDollarPriceInput.setVisibility(View.VISIBLE);
            // Hidden rate fields are made unfocusable, and shown ones focusable in touch mode, so
            // focus never moves into a hidden field.
            initialDollarPriceInput.setFocusableInTouchMode(true);
            finalDollarPriceInput.setVisibility(View.VISIBLE);
            finalDollarPriceInput.setFocusableInTouchMode(true);
            initialPriceInput.setHint(R.string.group_mon_dolar);
            initialCommissionInput.setHint(R.string.group_mon_dolar);
            otherIncomeInput.setHint(R.string.group_mon_dolar);
            stopGainInput.setHint(R.string.group_mon_dolar);
            stopLossInput.setHint(R.string.group_mon_dolar);
        } else {
            initialArsUsdLabel.setVisibility(View.GONE);
            finalArsUsdLabel.setVisibility(View.GONE);
            initialDollarPriceInput.setVisibility(View.GONE);
            initialDollarPriceInput.setFocusable(false);
            finalDollarPriceInput.setVisibility(View.GONE);
            finalDollarPriceInput.setFocusable(false);
            initialPriceInput.setHint(R.string.enviar_offer_hint);
            initialCommissionInput.setHint(R.string.enviar_offer_hint);
            otherIncomeInput.setHint(R.string.enviar_offer_hint);
            stopGainInput.setHint(R.string.enviar_offer_hint);
            stopLossInput.setHint(R.string.enviar_offer_hint);
        }
    }

    /**
     * Rebuilds the form for currentType in three layouts: monitoring for a special id, increase
     * for 400, and regular, which is split into unquoted and quoted types. Each branch sets
     * visibility and focusability for the fields it touches, so fields hidden by an earlier layout
     * become editable again. Fields a branch does not touch keep their previous state.
     */
    private void updateFieldVisibility() {
        final TextView closeTitle = rootView.findViewById(R.id.titulo_cierre);
        TextView otherIncomeTitle = rootView.findViewById(R.id.titulo_otro_ingr);
        TextView positionTitle = rootView.findViewById(R.id.group_pos_tit);
        TextView initialQtyText = rootView.findViewById(R.id.txt_cant_ini);
        TextView finalQtyText = rootView.findViewById(R.id.txt_cant_fin);
        TextView initialPriceText = rootView.findViewById(R.id.txt_pcio_ini);
        TextView finalPriceText = rootView.findViewById(R.id.txt_pcio_fin);
        TextView mensaje = rootView.findViewById(R.id.titulo_aper);
        // Monitoring shows only the symbol and the two stops, relabelled as alert thresholds, to
        // match the special-portfolio branch of validateAndSave.
        if (PortfolioEntry.isSpecialId(currentType)) { // monitoreo
            symbolInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            symbolInput.setHint(R.string.simbolo_hint);
            initialDateLabel.setVisibility(View.GONE);
            initialDateView.setVisibility(View.GONE);
            initialQuantityLabel.setVisibility(View.GONE);
            initialQuantityInput.setVisibility(View.GONE);
            initialQuantityInput.setFocusable(false);
            initialPriceLabel.setVisibility(View.GONE);
            initialPriceInput.setVisibility(View.GONE);
            initialPriceInput.setFocusable(false);
            initialCommissionLabel.setVisibility(View.GONE);
            initialCommissionInput.setVisibility(View.GONE);
            initialCommissionInput.setFocusable(false);
            finalDateLabel.setVisibility(View.GONE);
            finalDateView.setVisibility(View.GONE);
            finalQuantityLabel.setVisibility(View.GONE);
            finalQuantityInput.setVisibility(View.GONE);
            finalQuantityInput.setFocusable(false);
            finalPriceLabel.setVisibility(View.GONE);
            finalCommissionInput.setVisibility(View.GONE);
            finalCommissionInput.setFocusable(false);
            finalCommissionLabel.setVisibility(View.GONE);
            finalPriceInput.setVisibility(View.GONE);
            finalPriceInput.setFocusable(false);
            stopLossLabel.setVisibility(View.VISIBLE);
            stopLossLabel.setText(R.string.alert_txt_menor_a);
            stopLossInput.setVisibility(View.VISIBLE);
            stopLossInput.setFocusableInTouchMode(true);
            stopGainLabel.setVisibility(View.VISIBLE);
            stopGainLabel.setText(R.string.alert_txt_mayor_a);
            stopGainInput.setVisibility(View.VISIBLE);
            stopGainInput.setFocusableInTouchMode(true);
            positionGroup.setVisibility(View.INVISIBLE);
            positionGroup.setFocusable(false);
            currencyGroup.setVisibility(View.GONE);
            currencyGroup.setFocusable(false);
            setDollarFieldsVisible(false);
            otherIncomeLabel.setVisibility(View.GONE);
            otherIncomeInput.setVisibility(View.GONE);
            otherIncomeInput.setFocusable(false);
            mensaje.setVisibility(View.GONE);
            positionTitle.setVisibility(View.GONE);
            closeTitle.setVisibility(View.GONE);
            otherIncomeTitle.setVisibility(View.GONE);
        } else if (currentType == 400) { //incremento
            initialPriceLabel.setVisibility(View.GONE);
            initialPriceInput.setVisibility(View.GONE);
            initialPriceInput.setFocusable(false);
            addPortfolioButton.setVisibility(View.GONE);
            addPortfolioButton.setFocusable(false);
            portfolioSpinner.setVisibility(View.GONE);
            portfolioSpinner.setFocusable(false);
            typeSpinner.setVisibility(View.GONE);
            typeSpinner.setFocusable(false);
            symbolInput.setVisibility(View.GONE);
            symbolInput.setFocusable(false);
            initialDateLabel.setVisibility(View.GONE);
            initialDateView.setVisibility(View.GONE);
            finalDateLabel.setVisibility(View.GONE);
            finalDateView.setVisibility(View.GONE);
            finalQuantityLabel.setVisibility(View.GONE);
            finalQuantityInput.setVisibility(View.GONE);
            finalQuantityInput.setFocusable(false);
            finalPriceLabel.setVisibility(View.GONE);
            finalPriceInput.setVisibility(View.GONE);
            finalPriceInput.setFocusable(false);
            finalCommissionLabel.setVisibility(View.GONE);
            finalCommissionInput.setVisibility(View.GONE);
            finalCommissionInput.setFocusable(false);
            stopLossInput.setVisibility(View.GONE);
            stopLossInput.setFocusable(false);
            stopLossLabel.setVisibility(View.GONE);
            stopGainInput.setVisibility(View.GONE);
            stopGainInput.setFocusable(false);
            stopGainLabel.setVisibility(View.GONE);
            positionGroup.setVisibility(View.GONE);
            positionGroup.setFocusable(false);
            currencyGroup.setVisibility(View.GONE);
            currencyGroup.setFocusable(false);
            setDollarFieldsVisible(false);
            otherIncomeLabel.setVisibility(View.GONE);
            otherIncomeInput.setVisibility(View.GONE);
            otherIncomeInput.setFocusable(false);
            mensaje.setText(R.string.aumentar);
            rootView.findViewById(R.id.tit_cartera).setVisibility(View.GONE);
            rootView.findViewById(R.id.tit_tipo).setVisibility(View.GONE);
            positionTitle.setVisibility(View.GONE);
            closeTitle.setVisibility(View.GONE);
            otherIncomeTitle.setVisibility(View.GONE);
            initialQtyText.setText(R.string.cantidad);
            finalQtyText.setText(R.string.cantidad);
            initialPriceText.setText(R.string.txt_precio);
            finalPriceText.setText(R.string.txt_precio);
        } else {
            // Unquoted types have no stops, position or other income, and always show the currency
            // group.
            if (Investment.TYPES.isUnquotedType(currentType)) {
                symbolInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                initialDateLabel.setVisibility(View.VISIBLE);
                initialDateView.setVisibility(View.VISIBLE);
                initialQuantityLabel.setVisibility(View.VISIBLE);
                initialQuantityInput.setVisibility(View.VISIBLE);
                initialQuantityInput.setFocusableInTouchMode(true);
                initialPriceLabel.setVisibility(View.VISIBLE);
                initialPriceInput.setVisibility(View.VISIBLE);
                initialPriceInput.setFocusableInTouchMode(true);
                initialCommissionLabel.setVisibility(View.VISIBLE);
                initialCommissionInput.setVisibility(View.VISIBLE);
                initialCommissionInput.setFocusableInTouchMode(true);
                finalDateLabel.setVisibility(View.VISIBLE);
                finalDateView.setVisibility(View.VISIBLE);
                finalPriceLabel.setVisibility(View.VISIBLE);
                finalPriceInput.setVisibility(View.VISIBLE);
                finalPriceInput.setFocusableInTouchMode(true);
                stopLossInput.setVisibility(View.GONE);
                stopLossInput.setFocusable(false);
                stopLossLabel.setVisibility(View.GONE);
                stopGainInput.setVisibility(View.GONE);
                stopGainInput.setFocusable(false);
                stopGainLabel.setVisibility(View.GONE);
                positionGroup.setVisibility(View.GONE);
                positionGroup.setFocusable(false);
                currencyGroup.setVisibility(View.VISIBLE);
                currencyGroup.setFocusableInTouchMode(true);
                // A dollar choice shows the rate fields again. With nothing checked, the peso
                // radio is selected by default.
                if (currencyGroup.getCheckedRadioButtonId() == R.id.radio_butt_dolar) {
                    setDollarFieldsVisible(true);
                } else if (currencyGroup.getCheckedRadioButtonId() == View.NO_ID) {
                    // Checking a radio here also runs onCurrencyChanged once the listeners are
                    // attached, and that sets the rate fields' visibility.
                    checkCurrencyRadio(true);
                }
                otherIncomeLabel.setVisibility(View.GONE);
                otherIncomeInput.setVisibility(View.GONE);
                otherIncomeInput.setFocusable(false);
                mensaje.setVisibility(View.VISIBLE);
                closeTitle.setVisibility(View.VISIBLE);
                positionTitle.setVisibility(View.GONE);
                otherIncomeTitle.setVisibility(View.GONE);
                // Type 9 hides the closing quantity and commission, matching validateAndSave,
                // which skips both for that type.
                if (currentType == 9) {
                    symbolInput.setHint(R.string.simb_plzf_hint);
                    finalQuantityLabel.setVisibility(View.GONE);
                    finalQuantityInput.setVisibility(View.GONE);
                    finalQuantityInput.setFocusable(false);
                    finalCommissionLabel.setVisibility(View.GONE);
                    finalCommissionInput.setVisibility(View.GONE);
                    finalCommissionInput.setFocusable(false);
                    initialQtyText.setText(R.string.cantidad_plzf);
                    initialPriceText.setText(R.string.txt_precio_plzf);
                    finalPriceText.setText(R.string.txt_precio_plzf);
                } else {
                    symbolInput.setHint(R.string.simb_fci_hint);
                    finalQuantityLabel.setVisibility(View.VISIBLE);
                    finalQuantityInput.setVisibility(View.VISIBLE);
                    finalQuantityInput.setFocusableInTouchMode(true);
                    finalCommissionLabel.setVisibility(View.VISIBLE);
                    finalCommissionInput.setVisibility(View.VISIBLE);
                    finalCommissionInput.setFocusableInTouchMode(true);
                    initialQtyText.setText(R.string.cantidad_fci);
                    initialPriceText.setText(R.string.txt_precio_fci);
                    finalPriceText.setText(R.string.txt_precio_fci);
                }
            } else {
                symbolInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                symbolInput.setHint(R.string.simbolo_hint);
                initialDateLabel.setVisibility(View.VISIBLE);
                initialDateView.setVisibility(View.VISIBLE);
                initialQuantityLabel.setVisibility(View.VISIBLE);
                initialQuantityInput.setVisibility(View.VISIBLE);
                initialQuantityInput.setFocusableInTouchMode(true);
                initialPriceLabel.setVisibility(View.VISIBLE);
                initialPriceInput.setVisibility(View.VISIBLE);
                initialPriceInput.setFocusableInTouchMode(true);
                initialCommissionLabel.setVisibility(View.VISIBLE);
                initialCommissionInput.setVisibility(View.VISIBLE);
                initialCommissionInput.setFocusableInTouchMode(true);
                finalDateLabel.setVisibility(View.VISIBLE);
                finalDateView.setVisibility(View.VISIBLE);
                finalQuantityLabel.setVisibility(View.VISIBLE);
                finalQuantityInput.setVisibility(View.VISIBLE);
                finalQuantityInput.setFocusableInTouchMode(true);
                finalPriceLabel.setVisibility(View.VISIBLE);
                finalPriceInput.setVisibility(View.VISIBLE);
                finalPriceInput.setFocusableInTouchMode(true);
                finalCommissionLabel.setVisibility(View.VISIBLE);
                finalCommissionInput.setVisibility(View.VISIBLE);
                finalCommissionInput.setFocusableInTouchMode(true);
                stopLossInput.setVisibility(View.VISIBLE);
                stopLossInput.setFocusableInTouchMode(true);
                stopLossLabel.setVisibility(View.VISIBLE);
                stopLossLabel.setText(R.string.txt_sl);
                stopGainInput.setVisibility(View.VISIBLE);
                stopGainInput.setFocusableInTouchMode(true);
                stopGainLabel.setVisibility(View.VISIBLE);
                stopGainLabel.setText(R.string.txt_sg);
                positionGroup.setVisibility(View.VISIBLE);
                positionGroup.setFocusableInTouchMode(true);
                RadioButton pl = rootView.findViewById(R.id.radio_pos_long);
                RadioButton ps = rootView.findViewById(R.id.radio_pos_short);
                // Type 6 relabels the position radios and hides other income. This matches
                // validateAndSave, which never stores other income for type 6.
                if (currentType != 6) {
                    pl.setText(R.string.group_pos_long);
                    ps.setText(R.string.group_pos_short);
                    positionTitle.setText(R.string.group_pos_tit);
                    otherIncomeLabel.setVisibility(View.VISIBLE);
                    otherIncomeInput.setVisibility(View.VISIBLE);
                    otherIncomeInput.setFocusableInTouchMode(true);
                    otherIncomeTitle.setVisibility(View.VISIBLE);
                } else {
                    pl.setText(R.string.group_pos_lanz_cub_no);
                    ps.setText(R.string.group_pos_lanz_cub_si);
                    positionTitle.setText(R.string.group_pos_tit_lanz_cub);
                    otherIncomeTitle.setVisibility(View.GONE);
                    otherIncomeLabel.setVisibility(View.GONE);
                    otherIncomeInput.setVisibility(View.GONE);
                    otherIncomeInput.setFocusable(false);
                }
                // Bonds and type 3 let the user choose the currency. Other quoted types hide the
                // group, and only type 4 shows the dollar fields.
                if (Investment.TYPES.isBondType(currentType) || (currentType == 3)) {
                    currencyGroup.setVisibility(View.VISIBLE);
                    currencyGroup.setFocusableInTouchMode(true);
                    if (currencyGroup.getCheckedRadioButtonId() == R.id.radio_butt_dolar) {
                        setDollarFieldsVisible(true);
                    } else if (currencyGroup.getCheckedRadioButtonId() == View.NO_ID) {
                        checkCurrencyRadio(true);
                    }
                    currencyGroup.setEnabled(true);
                } else {
                    currencyGroup.setVisibility(View.GONE);
                    currencyGroup.setFocusable(false);
                    // For type 4 the group stays hidden but the dollar fields are shown, and the
                    // next step checks the dollar radio.
                    setDollarFieldsVisible(currentType == 4);
                }
                if (currentType == 4) {
                    checkCurrencyRadio(false);
                }
                // Warnings are shown for bond quantities and type 4 prices. For other types these
                // calls clear the field's error.
                setInitialQuantityWarning(Investment.TYPES.isBondType(currentType));
                setInitialPriceWarning(currentType == 4);
                mensaje.setVisibility(View.VISIBLE);
                positionTitle.setVisibility(View.VISIBLE);
                closeTitle.setVisibility(View.VISIBLE);
                initialQtyText.setText(R.string.cantidad);
                finalQtyText.setText(R.string.cantidad);
                initialPriceText.setText(R.string.txt_precio);
                finalPriceText.setText(R.string.txt_precio);
            }
        }
    }

    /**
     * Splits on runs of whitespace and capitalises the first letter of each word, lowercasing the
     * rest. For example, "plazo FIJO" becomes "Plazo Fijo". The input comes already trimmed from
     * getSymbolText.
     */
    private String toTitleCase(String in) {
        if ((in != null) && (!in.isEmpty()) && !in.equals(" ")) {
            String[] words = in.split("\\s+");
            StringBuilder sb = new StringBuilder();

            for (String word : words) {
                if (sb.length() != 0) sb.append(" ");
                // Case conversion uses the default locale, unlike the Locale.US upper-casing used
                // for quoted symbols.
                sb.append(word.substring(0, 1).toUpperCase());
                if (word.length() > 1) {
                    sb.append(word.substring(1).toLowerCase());
                }
            }

            return sb.toString();
        }
        return in;
    }

    /**
     * A disabled view is also dimmed to 40% opacity, so it looks inactive.
     */
    private void disableView(View v) {
        v.setEnabled(false);
        v.setAlpha(0.4f);
    }

    /**
     * Ignores null, 0, or a call made before the view exists. The stored id is reselected again
     * whenever updatePortfolios receives a new list.
     */
    void selectPortfolio(Long portfolioId) {
        if (portfolioSpinner != null && portfolioId != null && portfolioId != 0) {
            this.portfolioId = portfolioId.intValue();
            selectSpinnerItem(portfolioSpinner, this.portfolioId);
        }
    }

    /**
     * Dialog 400 is the increase confirmation: its data holds quantity, price and commission,
     * which overwrite the argument record before saving. Dialog 1 is the symbol-versus-type
     * warning, and confirming it runs validation anyway. Negative answers do nothing.
     */
    @Override
    public void onDialogResult(int dlgId, boolean clickPos, Serializable data) {
        if (dlgId == 400 && clickPos) {
            PortfolioOperation inv = (PortfolioOperation) getArguments().getSerializable("arp");
            ArrayList<Double> values = (ArrayList<Double>) data;
            inv.setCant(values.get(0));
            inv.setOpenPrice(values.get(1));
            inv.setOpenCommission(values.get(2));
            saveAndExit(inv, null);
        }
        // Validation starts again from scratch here, so the form's current values are what get
        // saved.
        if (dlgId == 1 && clickPos) {// tipo simb difiere del tipo tocando menu guardar
            validateAndSave();
        }
    }

    /**
     * The first record is the closed one and the second is the remaining open one, as built in
     * validateAndSave.
     */
    @Override
    public void onPartialCloseConfirmed(Serializable elem1, Serializable elem2) {
        saveAndExit((Investment) elem1, (Investment) elem2);
    }

    /**
     * A cancelled picker empties its pending date field, and parseDateMillis then reads that field
     * as 0.
     */
    @Override
    public void onDatePickerCancel() {
        if (pendingDateViewId == R.id.fecha_ini) {
            initialDateView.setText("");
        } else if (pendingDateViewId == R.id.fecha_fin) {
            finalDateView.setText("");
        }
        pendingDateViewId = 0;
    }

    /**
     * The hosting activity must implement PortfolioAddListener, because the cast fails otherwise.
     * The options menu is enabled here so the save action reaches onOptionsItemSelected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        viewModel = new ViewModelProvider(this).get(SimbViewModel.class);
        listener = (PortfolioAddListener) getActivity();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_edit, menu);
    }

    /**
     * Binds the views, reads the arguments, sets up the spinners and type list, and fills the
     * fields on first creation, then attaches the watchers and listeners for the chosen mode. The
     * type spinner receives its adapter and entries before setTypeAndLoad selects the type.
     * Recovery and stop watchers are added after the fields are filled.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppCompatActivity mainActivity = (AppCompatActivity) getActivity();
        // The activity must be an AppCompatActivity with a support action bar.
        mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        rootView = inflater.inflate(R.layout.frgm_editar, container, false);
        symbolInput = rootView.findViewById(R.id.simb);
        portfolioSpinner = rootView.findViewById(R.id.cartera);
        addPortfolioButton = rootView.findViewById(R.id.add_cartera);
        initialQuantityInput = rootView.findViewById(R.id.cant_ini);
        initialPriceInput = rootView.findViewById(R.id.pcio_ini);
        initialCommissionInput = rootView.findViewById(R.id.comis_ini);
        recoveryPriceView = rootView.findViewById(R.id.txt_pcio_recupero);
        initialDateView = rootView.findViewById(R.id.fecha_ini);
        finalQuantityInput = rootView.findViewById(R.id.cant_fin);
        finalPriceInput = rootView.findViewById(R.id.pcio_fin);
        finalCommissionInput = rootView.findViewById(R.id.comis_fin);
        finalDateView = rootView.findViewById(R.id.fecha_fin);
        stopLossInput = rootView.findViewById(R.id.sl);
        stopGainInput = rootView.findViewById(R.id.sg);
        otherIncomeInput = rootView.findViewById(R.id.otro_ingr);
        typeSpinner = rootView.findViewById(R.id.sp_tipo_inver);
        positionGroup = rootView.findViewById(R.id.radio_group_posic);
        currencyGroup = rootView.findViewById(R.id.radio_group_moneda);
        initialDateLabel = rootView.findViewById(R.id.txt_fecha_ini);
        initialQuantityLabel = rootView.findViewById(R.id.txt_cant_ini);
        initialPriceLabel = rootView.findViewById(R.id.txt_pcio_ini);
        initialCommissionLabel = rootView.findViewById(R.id.txt_comis_ini);
        finalDateLabel = rootView.findViewById(R.id.txt_fecha_fin);
        finalQuantityLabel = rootView.findViewById(R.id.txt_cant_fin);
        finalPriceLabel = rootView.findViewById(R.id.txt_pcio_fin);
        finalCommissionLabel = rootView.findViewById(R.id.txt_comis_fin);
        stopGainLabel = rootView.findViewById(R.id.txt_sg);
        stopLossLabel = rootView.findViewById(R.id.txt_sl);
        initialArsUsdLabel = rootView.findViewById(R.id.tit_ars_usd_ini);
        finalArsUsdLabel = rootView.findViewById(R.id.tit_ars_usd_fin);
        initialDollarPriceInput = rootView.findViewById(R.id.pcio_dolar_ini);
        finalDollarPriceInput = rootView.findViewById(R.id.pcio_dolar_fin);
        otherIncomeLabel = rootView.findViewById(R.id.txt_obs_otros_ingr);
        notesInput = rootView.findViewById(R.id.notas);
        stopLossAmountView = rootView.findViewById(R.id.txt_mto_sl);
        stopGainAmountView = rootView.findViewById(R.id.txt_mto_sg);
        riskBenefitView = rootView.findViewById(R.id.riesg_benef);
        // Every numeric field gets a DecimalWatcher before any text is set, so prefilled values go
        // through the same separator handling.
        initialPriceInput.addTextChangedListener(new DecimalWatcher(initialPriceInput));
        initialCommissionInput.addTextChangedListener(new DecimalWatcher(initialCommissionInput));
        finalQuantityInput.addTextChangedListener(new DecimalWatcher(finalQuantityInput));
        finalPriceInput.addTextChangedListener(new DecimalWatcher(finalPriceInput));
        finalCommissionInput.addTextChangedListener(new DecimalWatcher(finalCommissionInput));
        stopLossInput.addTextChangedListener(new DecimalWatcher(stopLossInput));
        stopGainInput.addTextChangedListener(new DecimalWatcher(stopGainInput));
        otherIncomeInput.addTextChangedListener(new DecimalWatcher(otherIncomeInput));
        initialQuantityInput.addTextChangedListener(new DecimalWatcher(initialQuantityInput));
        initialDollarPriceInput.addTextChangedListener(new DecimalWatcher(initialDollarPriceInput));
        finalDollarPriceInput.addTextChangedListener(new DecimalWatcher(finalDollarPriceInput));
        mode = getArguments().getInt("ara");
        // Modes 0 and 2 count as new entries; modes 1 and 3 edit the argument record.
        isNewMode = (mode == 0) || (mode == 2);
        Investment fromArgs = (PortfolioOperation) getArguments().getSerializable("arp");
        String[] shared = getArguments().getStringArray("sha");
        // Up to three transition names, in the order portfolio, type, symbol. Shorter arrays leave
        // the remaining views without a name.
        if (shared != null) {
            if (shared.length > 0) {
                portfolioSpinner.setTransitionName(shared[0]);
            }
            if (shared.length > 1) {
                typeSpinner.setTransitionName(shared[1]);
            }
            if (shared.length > 2) {
                symbolInput.setTransitionName(shared[2]);
            }
        }
        // After recreation the portfolio comes from saved state rather than the record, so a
        // selection made by the user survives.
        if (savedInstanceState != null) {
            portfolioId = savedInstanceState.getInt("bdlCart");
        } else {
            portfolioId = fromArgs.getCartera();
        }
        // En modo aumentar, portafolio y tipo quedan fijos.
        if (mode == 2) {
            // Mode 2 disables each position and currency radio and the symbol field, so the values
            // taken from the record cannot be changed.
            for (int n = 0; n < positionGroup.getChildCount(); n++) {
                positionGroup.getChildAt(n).setEnabled(false);
            }
            for (int n = 0; n < currencyGroup.getChildCount(); n++) {
                currencyGroup.getChildAt(n).setEnabled(false);
            }
            disableView(portfolioSpinner);
            disableView(typeSpinner);
            symbolInput.setEnabled(false);
            addPortfolioButton.setVisibility(View.GONE);
        }
        // setear el spinner de las inversiones
        setupSpinner(typeSpinner, false);
        setupSpinner(portfolioSpinner, true);
        // Only an edit of a regular-portfolio record restricts the list to regular portfolios. New
        // entries and special-portfolio records are offered every portfolio.
        boolean onlyRegularPortfolios;
        if (PortfolioEntry.isSpecialId(portfolioId)) {
            loadQuotedTypes();
            onlyRegularPortfolios = false;
        } else {
            loadAllTypes();
            onlyRegularPortfolios = !isNewMode;
        }
        // resultado del guardado
        viewModel.getSavedFlag().observe(getViewLifecycleOwner(), this::onSaveResult);
        // Fields are filled only on first creation. After recreation the views restore their own
        // text, and only the pending date id is read back.
        if (savedInstanceState == null) {
            setSymbol(fromArgs.getSimbolo());
            setTypeAndLoad(fromArgs.getType());
            TextView tit = rootView.findViewById(R.id.titulo);
            if (isNewMode) {
                if (mode == 2) {
                    tit.setText(getString(R.string.aumentar).toUpperCase());
                } else {
                    tit.setText(R.string.txt_titulo_new);
                }
                // New entries take position and currency from the record and prefill the default
                // dollar rates for that side.
                setPositionMode(fromArgs.getPosis() == 1);
                String currency = fromArgs.readCurrency(null);
                // A null currency, or ARS in any letter case, selects peso.
                setCurrencyMode(currency == null || currency.equalsIgnoreCase("ARS"));
                fillDollarPrices(fromArgs.getPosis() == 1);
            } else {
                if (mode == 3) {
                    tit.setText(getString(R.string.divid_espec).toUpperCase());
                } else {
                    tit.setText(R.string.txt_titulo_act);
                }
                String notes = fromArgs.getOtrosDatos();
                if (!TextUtils.isEmpty(notes)) {
                    notesInput.setText(notes);
                }
                // Mode 1 loads the stored values. Other edit modes show only the title and notes.
                if (mode == 1) {
                    if (PortfolioEntry.isSpecialId(portfolioId)) {
                        fillStopAmounts(fromArgs.getSl(), fromArgs.getSg());
                    } else {
                        long initialDate = fromArgs.getOpenDate();
                        if (initialDate != 0) {
                            setDateFromMillis(initialDate, initialDateView);
                        }
                        long finalDate = fromArgs.getCloseDate();
                        if (finalDate != 0) {
                            setDateFromMillis(finalDate, finalDateView);
                        }
                        double quantity = fromArgs.getCant();
                        if (quantity != 0) {
                            String qtyText = formatAmount(quantity);
                            initialQuantityInput.setText(qtyText);
                            // The closing quantity is filled only for a closed record, with the
                            // same amount, so saving without changes stays a full close.
                            if (finalDate != 0) {
                                finalQuantityInput.setText(qtyText);
                            }
                        }
                        double price = fromArgs.getOpenPrice();
                        if (price != 0) {
                            initialPriceInput.setText(AppUtils.numberFormat().format(price));
                        }
                        double comission = fromArgs.getOpenCommission();
                        if (comission != 0) {
                            initialCommissionInput.setText(AppUtils.numberFormat().format(comission));
                        }
                        double finalPrice = fromArgs.getClosePrice();
                        if (finalPrice != 0) {
                            finalPriceInput.setText(AppUtils.numberFormat().format(finalPrice));
                        }
                        double finalCommission = fromArgs.getCloseCommission();
                        if (finalCommission != 0) {
                            finalCommissionInput.setText(AppUtils.numberFormat().format(finalCommission));
                        }
                        // Unquoted records skip other income, stops and position, since their
                        // layout hides those fields.
                        if (!fromArgs.isUnquoted()) {
                            double otherIncome = fromArgs.getDivid();
                            if (otherIncome != 0) {
                                otherIncomeInput.setText(AppUtils.numberFormat().format(otherIncome));
                            }
                            fillStopAmounts(fromArgs.getSl(), fromArgs.getSg());
                            setPositionMode(fromArgs.getPosis() == 1);
                        }
                        // variable dolar - pesos
                        int type = fromArgs.getType();
                        if (fromArgs.isUnquoted() || fromArgs.isBond() || (type == 3) || (type == 4)) {
                            List<Double> usd = new ArrayList<>();
                            // readCurrencyOrdered fills usd with the opening rate at index 0 and
                            // the closing rate at index 1. A zero rate leaves its field as it is.
                            String currency = fromArgs.readCurrencyOrdered(usd);
                            setCurrencyMode(currency == null || currency.equalsIgnoreCase("ARS"));
                            if (!usd.isEmpty()) {
                                if (usd.get(0) != 0) {
                                    initialDollarPriceInput.setText(AppUtils.numberFormat().format(usd.get(0)));
                                }
                                if (usd.get(1) != 0) {
                                    finalDollarPriceInput.setText(AppUtils.numberFormat().format(usd.get(1)));
                                }
                            }
                        }
                    }
                }
            }
        } else { // si es recreado
            pendingDateViewId = savedInstanceState.getInt("txtAct");
        }
        if (mode == 3) { // aumentar tenencia
            // Mode 3 gets the increase layout and no watchers, symbol adapter or portfolio
            // observer. The transition starts here because updatePortfolios never runs in this
            // mode.
            currentType = 400;
            updateFieldVisibility();
            deferEnterTransition();
        } else {
            // The recovery and stop previews are refreshed on every edit of the fields they read.
            initialQuantityInput.addTextChangedListener(new RecoveryWatcher());
            initialPriceInput.addTextChangedListener(new RecoveryWatcher());
            initialCommissionInput.addTextChangedListener(new RecoveryWatcher());
            stopLossInput.addTextChangedListener(new StopsWatcher());
            stopGainInput.addTextChangedListener(new StopsWatcher());
            addPortfolioButton.setOnClickListener(this::onAddPortfolioClick);
            // setear el autocompletar para los simbolos
            symbolAdapter = new SearchableAdapter(requireActivity(),
                    android.R.layout.simple_dropdown_item_1line);
            symbolInput.setAdapter(symbolAdapter);
            // Suggestions appear after one typed character.
            symbolInput.setThreshold(1);
            EditInvestmentFragment fragment = this;
            // The onlyRegularPortfolios flag chosen above decides which portfolio list the view
            // model delivers.
            viewModel.observePortfolios(onlyRegularPortfolios).observe(getViewLifecycleOwner(), this::updatePortfolios);
            typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // The tag holds the type last applied by onTypeSelected. The symbol is cleared
                    // only on a real change, not when the tag is null or equal to the new type.
                    int newTipo = getSelectedType();
                    Object prev = typeSpinner.getTag();
                    if (prev != null && ((int) prev) != newTipo) {
                        symbolInput.setText("");
                    }
                    onTypeSelected(newTipo);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            viewModel.getSimbTable().observe(getViewLifecycleOwner(), this::updateSymbols);
            // Both listeners pass the fragment itself as the picker's target, so the date result
            // comes back here.
            initialDateView.setOnClickListener(viewId -> showInitialDatePicker(fragment, viewId));
            finalDateView.setOnClickListener(viewId -> showFinalDatePicker(fragment, viewId));
            positionGroup.setOnCheckedChangeListener(this::onPositionChanged);
            currencyGroup.setOnCheckedChangeListener(this::onCurrencyChanged);
        }
        return rootView;
    }

    /**
     * Fills whichever date field opened the picker, then resets the pending id to 0.
     */
    @Override
    public void onDateSet(DatePicker datePicker, int anio, int mes, int dia) {
        if (pendingDateViewId == R.id.fecha_ini) {
            setDate(anio, mes, dia, initialDateView);
        } else if (pendingDateViewId == R.id.fecha_fin) {
            setDate(anio, mes, dia, finalDateView);
        }
        pendingDateViewId = 0;
    }

    /**
     * Up goes back through the activity. Save runs submitIncrease in mode 3; otherwise it checks
     * the symbol against the symbol list for the selected type. An unknown symbol opens
     * ConfirmDialog id 1 before validating, while type 9, an empty symbol or an empty list go
     * straight to validateAndSave.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.action_guardar) { // guarda la inversion
            if (mode == 3) {
                submitIncrease();
            } else {
                String simbolo = getSymbolText();
                if (getSelectedType() == 9)//no se validan simbolos en plazo fijo
                {
                    validateAndSave();
                } else {
                    ArrayList<SymbolRecord> items = symbolAdapter.getItems();
                    if (!TextUtils.isEmpty(simbolo) && (items != null) && (!items.isEmpty())) {
                        boolean existe = false;
                        for (SymbolRecord simb : items) {
                            // The match ignores letter case, because validateAndSave upper-cases
                            // quoted symbols before saving.
                            if (simbolo.equalsIgnoreCase(simb.getSymbol())) {
                                existe = true;
                                break;
                            }
                        }
                        if (existe) {
                            validateAndSave();
                        } else {
                            ConfirmDialog msj = ConfirmDialog.newInstance(1, getString(R.string.tit_simb_vs_tipo),
                                    getString(R.string.msj_simb_vs_tipo, simbolo.toUpperCase(Locale.US), AppUtils.groupNameOf(getSelectedType())), null, null);
                            msj.setTargetFragment(this, 1);
                            msj.show(getParentFragmentManager(), "dialog");
                        }
                    } else {
                        validateAndSave();
                    }
                }
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Hides the soft keyboard so it does not stay open over the next screen.
     */
    @Override
    public void onPause() {
        InputMethodManager imm = (InputMethodManager) MyApp.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        super.onPause();
    }

    /**
     * Saves the pending date id and the currently selected portfolio; onCreateView reads both
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("txtAct", pendingDateViewId);
        outState.putInt("bdlCart", getPortfolioId());
        super.onSaveInstanceState(outState);
    }

    /**
     * Implemented by the hosting activity and called when the add-portfolio button is tapped.
     */
    public interface PortfolioAddListener {
        void addPortfolio();
    }

    /**
     * Keeps a numeric field to digits plus at most one separator, and turns the first separator
     * typed into the locale's decimal separator. It holds the EditText weakly, so the watcher does
     * not keep the view alive.
     */
    static class DecimalWatcher implements TextWatcher {
        /**
         * End of the range just changed, used to put the cursor back after the text is rewritten.
         */
        int selectionEnd;
        private final WeakReference<EditText> editTextWeakReference;
        /**
         * Text before the current edit, restored when an edit adds a second non-digit character.
         */
        private String previousText;
        // this is to avoid infinite loop when we reformat the text
        boolean selfChange = false;

        DecimalWatcher(EditText editText) {
            editTextWeakReference = new WeakReference<>(editText);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Captured before every change, so an invalid edit can be undone in afterTextChanged.
            previousText = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // For typing "5" at position 2, start is 2 and count is 1, so the cursor goes back to
            // 3.
            selectionEnd = start + count;
        }

        @Override
        public void afterTextChanged(Editable s) {

            // if it's our own change, skip
            if (selfChange) {
                return;
            }
            EditText editText = editTextWeakReference.get();
            if (editText == null) {
                return;
            }
            // Any edit clears the field's error, including the quantity and price warnings.
            editText.setError(null);

            // reformat the string depending on locale and remove non-relevant charaters
            String str = s.toString();
            // obtengo solo los caracteres que no son deigitos
            String pureStr = str.replaceAll("[0-9]", "");

            // Two non-digits are rejected. For example, typing "." into "1,5" gives ",." and the
            // text reverts to "1,5". A minus sign also counts as a non-digit.
            if (pureStr.length() > 1) { // si se ingresa más de un componente de puntuación, lo saco
                selfChange = true;
                // selfChange is set around the replace because replacing the text runs
                // afterTextChanged again.
                s.replace(0, s.length(), previousText);
                selfChange = false;
            } else if (pureStr.length() == 1) { //si hay un componente de puntuación
                // Only the first separator is converted. With "12" typed and then ".", in a locale
                // whose separator is a comma, the text becomes "12," and the cursor returns to 3.
                // A separator already present is left as it is.
                if (previousText.replaceAll("[0-9]", "").equals("")) {// si antes no había puntuación
                    selfChange = true;
                    char c = DecimalFormatSymbols.getInstance().getDecimalSeparator();
                    // setText is used here instead of s.replace, so the cursor is placed
                    // explicitly afterwards.
                    editText.setText(str.replace(pureStr.charAt(0), c));
                    editText.setSelection(selectionEnd);
                    selfChange = false;
                }
            }
        }
    }

    /**
     * Inner, non-static class, so it can call updateRecoveryPrice on the fragment after each edit.
     */
    class RecoveryWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateRecoveryPrice();
        }
    }

    /**
     * Inner class that refreshes the stop previews after each edit of either stop field.
     */
    class StopsWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateStopAmounts();
        }
    }
}
