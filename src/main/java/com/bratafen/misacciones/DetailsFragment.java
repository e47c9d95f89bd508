/*
 * Shows the full detail of one portfolio operation. onCreateView inflates an open or closed layout
 * based on the "ara" argument, caches every view, applies shared-element transition names from
 * "ars", and observes InvestmentViewModel for the operation at index "arp". Each non-null
 * operation it emits is stored in detail, and bindDetails fills every view from it. bindDetails
 * computes returns, capital change, annual rates and stop figures, and renders most of them
 * through string resources passed to AppUtils.htmlForTheme and Html.fromHtml. After binding, the
 * postponed enter transition is started just before the next draw.
 */
package com.bratafen.misacciones;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.coins.AppUtils;
import app.coins.InvestmentViewModel;
import app.coins.PortfolioOperation;
import app.coins.ReturnCalculator;
import app.coins.StopRatio;

import androidx.appcompat.app.AppCompatActivity;

public class DetailsFragment extends Fragment {
    private TextView symbolView;
    private TextView activityView;
    private TextView startDateView;
    private TextView endDateView;
    private TextView descriptionView;
    private TextView alertView;
    private TextView positionView;
    private TextView stopsView;
    private TextView priceAmountView;
    private TextView profitView;
    private TextView ratesView;
    private TextView investmentView;
    private TextView notesView;
    private TextView notesTitleView;
    private TextView recoveryPriceView;
    private ImageView symbolImageView;
    private PortfolioOperation detail;

    /**
     * Reads everything from detail, so it runs only after onDataLoaded has stored an operation.
     * For an open operation the end point is the current price at the present time; for a closed
     * one it is the close price and close date.
     */
    private void bindDetails() {
        AppUtils.bindInvestment(detail, null, symbolView, symbolImageView, true);

        String description = detail.getDescription();
        if (description != null) {
            descriptionView.setText(description.toUpperCase());
        }

        int type = detail.getType();
        double cant = detail.getCant();
        double startPrice = detail.getOpenPrice();
        double commission = detail.getOpenCommission();
        long startMillis = detail.getOpenDate();
        double stopLossValue = detail.getSl();
        double stopGainValue = detail.getSg();
        int posis = detail.getPosis();
        long endMillis = detail.getCloseDate();
        String market = detail.readCurrency(null);

        double endPrice;
        String recoveryPriceText = "";

        // The end time is replaced by now so the holding period, and with it the annual rates,
        // runs up to today. The recovery-price line is hidden whenever
        // AppUtils.formatRecoveryPrice returns an empty string.
        if (detail.isOpen()) {
            endPrice = detail.getCurrentPrice();
            endMillis = System.currentTimeMillis();
            // The end-date line is only set when the operation has a non-empty formatted date;
            // otherwise it keeps its layout text.
            if (!detail.getFormattedDate().equals("")) {
                endDateView.setText(getString(R.string.detalles_fecha, detail.getFormattedDate()));
            }
            activityView.setText(R.string.detalles_act);
            recoveryPriceText = getString(R.string.detalles_actual_aux);
            String recoveryPrice = AppUtils.formatRecoveryPrice(type, posis, cant, startPrice, commission, market);
            if (recoveryPrice.equals("")) {
                recoveryPriceView.setVisibility(View.GONE);
            } else {
                recoveryPriceView.setVisibility(View.VISIBLE);
                recoveryPriceView.setText(recoveryPrice);
            }
        } else {
            endPrice = detail.getClosePrice();
            String endDate = DateFormat.format("dd/MM/yyyy", endMillis).toString();
            endDateView.setText(getString(R.string.detalles_fecha, endDate));
            activityView.setText(R.string.detalles_fin);
        }

        // Stays 0 when startPrice is 0 to avoid dividing by zero. For example, endPrice 1100 on
        // startPrice 1000 gives 0.10.
        double capitalReturn = 0;
        if (startPrice != 0) {
            capitalReturn = (endPrice / startPrice) - 1;
        }
        // Of the returns array, profit is returns[1] minus returns[0], the rate is returns[3], and
        // returns[2] is the first value shown in the current-amount label.
        double[] returns = ReturnCalculator.computeReturns(detail, (byte) 3);
        double profit = returns[1] - returns[0];
        double profitRate = returns[3];

        // The day count is truncated to whole days, and zero or fewer days leave both annual rates
        // at 0. Example: a rate of 0.10 over 73 days gives a factor of 365/73 = 5, so the compound
        // rate is 1.1^5 - 1 = 0.61051 and the simple rate is 0.10 * 5 = 0.50.
        long daysBetween = TimeUnit.DAYS.convert(endMillis - startMillis, TimeUnit.MILLISECONDS);
        double profitYearly = 0;
        double profitRateYearly = 0;
        if (daysBetween > 0) {
            profitYearly = Math.pow(1 + profitRate, ((double) 365) / daysBetween) - 1;
            profitRateYearly = profitRate * (((double) 365) / daysBetween);
        }

        Context context = getContext();
        String profitLabel;
        double currentAmount;
        double operationProfit;
        int profitLabelRes;
        // Sets alertView's text and state from the operation's stops.
        CarteraAdapter.setStopStatus(context, alertView, detail, false);
        String startDate = DateFormat.format("dd/MM/yyyy", startMillis).toString();
        startDateView.setText(getString(R.string.detalles_fecha, startDate));

        // Long and short swap which return is shown as the opening amount and which as the current
        // amount. The short side also subtracts getDivid from returns[1].
        boolean isLong = detail.isLong();
        String positionLabel = positionText(detail);
        if (isLong) {
            profitLabel = getString(R.string.detalles_inicial_aux_1);
            operationProfit = returns[0];
            currentAmount = returns[1];
            profitLabelRes = R.string.detalles_actual_long;
        } else {
            profitLabel = getString(R.string.detalles_inicial_aux_2);
            operationProfit = returns[1] - detail.getDivid();
            currentAmount = returns[0];
            profitLabelRes = R.string.detalles_actual_short;
        }
        NumberFormat percentFormat = AppUtils.percentFormat();

        // The stops section is hidden only when both stops are zero. The change and result lines
        // are computed only for open operations, and each one appears only when its change is
        // non-zero. The ratio line starts with a break so it renders on its own line.
        if (stopGainValue == 0 && stopLossValue == 0) {
            stopsView.setVisibility(View.GONE);
        } else {
            String stopLossLabel = "";
            String stopGainLabel = "";
            String ratioLabel = "";
            if (detail.isOpen()) {
                StopRatio stopRatio = new StopRatio(type, posis, cant, startPrice, commission, stopLossValue, stopGainValue);
                if (stopRatio.getStopLossChange() != 0) {
                    // The color of each stop line follows the sign of its monetary result, as
                    // chosen by colorForValue.
                    stopLossLabel = String.format(getString(R.string.txt_detall_stops),
                            colorForValue(stopRatio.getStopLossResult()),
                            AppUtils.percentFormat().format(stopRatio.getStopLossChange()),
                            AppUtils.formatDefaultCurrencyWithRound(market, type, stopRatio.getStopLossResult()));
                }
                if (stopRatio.getStopGainChange() != 0) {
                    stopGainLabel = String.format(getString(R.string.txt_detall_stops),
                            colorForValue(stopRatio.getStopGainResult()),
                            AppUtils.percentFormat().format(stopRatio.getStopGainChange()),
                            AppUtils.formatDefaultCurrencyWithRound(market, type, stopRatio.getStopGainResult()));
                }
                if (stopRatio.getStopRatio() != 0) {
                    ratioLabel = "<br>" + stopRatio.formatStopRatio();
                }
            }
            stopsView.setVisibility(View.VISIBLE);
            stopsView.setText(Html.fromHtml(AppUtils.htmlForTheme(context,
                    getString(R.string.detalles_stops,
                        AppUtils.formatDefaultCurrencyWithRound(market, type, stopLossValue),
                        AppUtils.formatDefaultCurrencyWithRound(market, type, stopGainValue),
                            stopLossLabel, stopGainLabel, ratioLabel))));
        }

        // Stays empty when getDivid is zero, so its placeholder in the current-amount text renders
        // nothing.
        String otherIncomeLabel = "";
        double otherIncome = detail.getDivid();
        if (otherIncome != 0) {
            otherIncomeLabel = getString(R.string.detalles_otro_ingr, AppUtils.formatDefaultCurrencyWithRound(market, type, otherIncome));
        }

        // Hidden for unquoted operations and whenever positionText gives an empty label, for
        // example a long operation of type 6.
        if (detail.isUnquoted() || TextUtils.isEmpty(positionLabel)) {
            positionView.setVisibility(View.GONE);
        } else {
            positionView.setVisibility(View.VISIBLE);
            positionView.setText(Html.fromHtml(AppUtils.htmlForTheme(context,
                    getString(R.string.detalles_posic, positionLabel.toUpperCase(Locale.getDefault())))));
        }

        String secondaryColor = AppUtils.colorToHex(context, R.color.secondaryColor);
        String marketValue;
        String cantText;
        int initialResId;
        // type 9 uses a rate instead of a unit price
        if (type == 9) {
            // The amount is divided by 100 before percent formatting, so a stored 5 is formatted
            // from 0.05.
            cantText = percentFormat.format(cant / 100);
            initialResId = R.string.detalles_inicial_plzf;
            marketValue = getString(R.string.detalles_actual_plzf,
                    secondaryColor,
                    AppUtils.formatDefaultCurrencyWithRound(market, type, currentAmount));
        } else {
            cantText = EditInvestmentFragment.formatAmount(cant);
            // Argument order must match the placeholders shared by detalles_actual_long and
            // detalles_actual_short, with the theme color last.
            marketValue = getString(profitLabelRes,
                    AppUtils.formatDefaultCurrencyWithRound(market, type, returns[2]),
                    AppUtils.formatDefaultCurrencyWithRound(market, type, currentAmount),
                    AppUtils.formatDefaultCurrencyWithRound(market, type, endPrice),
                    percentFormat.format(capitalReturn),
                    AppUtils.formatDefaultCurrencyWithRound(market, type, endPrice*cant),
                    recoveryPriceText,
                    otherIncomeLabel,
                    secondaryColor);
            initialResId = R.string.detalles_inicial;
        }
        // The same argument list feeds whichever opening-line resource was chosen above.
        priceAmountView.setText(Html.fromHtml(AppUtils.htmlForTheme(context,
                getString(initialResId,
                        cantText,
                        AppUtils.formatDefaultCurrencyWithRound(market, type, startPrice),
                        AppUtils.formatDefaultCurrencyWithRound(market, type, commission),
                        AppUtils.formatDefaultCurrencyWithRound(market, type, operationProfit),
                        profitLabel,
                        secondaryColor))));
        investmentView.setText(Html.fromHtml(AppUtils.htmlForTheme(context, marketValue)));

        profitView.setText(Html.fromHtml(AppUtils.htmlForTheme(context, getString(R.string.detalles_utilidad,
                AppUtils.formatDefaultCurrencyWithRound(market, type, profit), percentFormat.format(profitRate), daysBetween, secondaryColor))));
        ratesView.setText(getString(R.string.detalles_tna_tea, percentFormat.format(profitRateYearly), percentFormat.format(profitYearly)));

        // The notes title and body are shown or hidden together, so an empty note leaves no
        // heading behind.
        String notes = detail.getOtrosDatos();
        if (!TextUtils.isEmpty(notes)) {
            notesView.setText(notes);
            notesTitleView.setVisibility(View.VISIBLE);
            notesView.setVisibility(View.VISIBLE);
        } else {
            notesTitleView.setVisibility(View.GONE);
            notesView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns a hex color string for HTML: red for negatives, the theme color for positives, and
     * the secondary color for exactly zero.
     */
    private String colorForValue(double value) {
        if (value < 0) {
            return AppUtils.colorToHex(getContext(), R.color.rojo);
        } else if (value > 0) {
            return AppUtils.colorToHex(getContext(), AppUtils.themeColorRes(getContext()));
        } else {
            return AppUtils.colorToHex(getContext(), R.color.secondaryColor);
        }
    }
    
    /**
     * Null emissions are ignored. Every non-null emission replaces detail and rebinds the views.
     */
    private void onDataLoaded(View view, PortfolioOperation detail) {
        if (detail == null) return;
        this.detail = detail;
        bindDetails();

        // The listener removes itself on its first call, so each binding starts the transition
        // once, after the bound views are measured and laid out.
        view.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        view.getViewTreeObserver().removeOnPreDrawListener(this);
                        startPostponedEnterTransition();
                        return true;
                    }
                });
    }

    /**
     * The argument keys written here are read back in onCreateView. anchorViews is read by
     * position: symbol, image, alert and card.
     */
    static DetailsFragment newInstance(int index, boolean isOpen, String[] anchorViews) {
        DetailsFragment detalles = new DetailsFragment();
        Bundle args = new Bundle();
        args.putInt("arp", index);
        args.putBoolean("ara", isOpen);
        args.putStringArray("ars", anchorViews);
        detalles.setArguments(args);
        return detalles;
    }

    /**
     * Static so that other classes can use it without a fragment; strings come from MyApp.context.
     * Unquoted operations and long operations of type 6 give an empty string, while short
     * operations of type 6 get their own label.
     */
    static String positionText(PortfolioOperation detail) {
        int type = detail.getType();
        if (detail.isUnquoted()) {
            return "";
        }
        if (detail.isLong()) {
            if (type != 6) {
                return MyApp.context.getString(R.string.detalles_inicial_posic_1);
            } else {
                return "";
            }
        } else {
            if (type != 6) {
                return MyApp.context.getString(R.string.detalles_inicial_posic_2);
            } else {
                return MyApp.context.getString(R.string.detalles_inicial_posic_Lanz_cub);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onOptionsItemSelected receives the home/up item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The closed layout's commission note is made INVISIBLE, not GONE, so it still keeps its
        // space in the layout.
        boolean isOpen = getArguments().getBoolean("ara");
        View detailsView;
        if (isOpen) {
            detailsView = inflater.inflate(R.layout.frgm_detalles_abierta, container, false);
        } else {
            detailsView = inflater.inflate(R.layout.frgm_detalles_cerrada, container, false);
            View commissionsNote = detailsView.findViewById(R.id.obs_comis);
            commissionsNote.setVisibility(View.INVISIBLE);
        }
        View cardView = detailsView.findViewById(R.id.card_det);
        symbolView = detailsView.findViewById(R.id.simb);
        alertView = detailsView.findViewById(R.id.txt_alert);
        descriptionView = detailsView.findViewById(R.id.txt_descr);
        activityView = detailsView.findViewById(R.id.txt_act);
        startDateView = detailsView.findViewById(R.id.txt_fecha_ini);
        endDateView = detailsView.findViewById(R.id.txt_fecha_fin);
        positionView = detailsView.findViewById(R.id.txt_posic);
        stopsView = detailsView.findViewById(R.id.txt_stops);
        priceAmountView = detailsView.findViewById(R.id.txt_cant_pcio);
        ratesView = detailsView.findViewById(R.id.txt_tna_tea);
        investmentView = detailsView.findViewById(R.id.txt_inversion);
        profitView = detailsView.findViewById(R.id.txt_utilidad);
        notesView = detailsView.findViewById(R.id.notas);
        notesTitleView = detailsView.findViewById(R.id.tit_notas);
        symbolImageView = detailsView.findViewById(R.id.image_simbol);
        recoveryPriceView = detailsView.findViewById(R.id.txt_pcio_recupero);

        // Names 0 and 3 are applied whenever the array is non-empty; names 1 and 2 only when they
        // are non-null.
        String[] sharedElementNames = getArguments().getStringArray("ars");
        if (sharedElementNames != null && sharedElementNames.length > 0) {
            symbolView.setTransitionName(sharedElementNames[0]);
            if (sharedElementNames[1] != null) {
                symbolImageView.setTransitionName(sharedElementNames[1]);
            }
            if (sharedElementNames[2] != null) {
                alertView.setTransitionName(sharedElementNames[2]);
            }
            cardView.setTransitionName(sharedElementNames[3]);
        }

        int index = getArguments().getInt("arp");
        // The ViewModel is scoped to this fragment, and the observer to the view lifecycle, so
        // updates stop once the view is destroyed. detailsView is captured for the pre-draw
        // listener.
        new ViewModelProvider(this).get(InvestmentViewModel.class)
            .loadInvestment(index)
            .observe(getViewLifecycleOwner(), operation -> onDataLoaded(detailsView, operation));
        return detailsView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow behaves like the back button.
        if(id == android.R.id.home){
            // app icon in action bar clicked; go home
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
