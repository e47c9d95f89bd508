/*
 * Shows either a whole portfolio or, when a PortfolioOperation is passed as "ar", a single
 * operation, with initial and current totals, a percentage variation, a list and an open/closed
 * status filter. onCreate reads the arguments, creates the view model and builds the adapter once.
 * onCreateView binds views, sets shared-element transition names and subscribes to the view model.
 * Each state it emits goes through updateContent, which has the adapter compute the totals and
 * then fills the header. The chosen status is kept both in the view model and in the "esin"
 * preference, and the pie chart action hands the totals to the host activity through
 * ValuesCallback.
 */
package com.bratafen.misacciones;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import androidx.appcompat.app.AppCompatActivity;
import app.coins.AppUtils;
import app.coins.PortfolioEntry;
import app.coins.PortfolioOperation;
import app.rateapp.RateDialog;

@SuppressWarnings("deprecation")
public class InvestmentFragment extends Fragment {

    /**
     * Read from the "at" argument and 0 when absent; 0 gives the fixed portfolio title and hides
     * the Up arrow in onResume.
     */
    int type;
    TextView typeText;
    View symbolsView;
    TextView symbolLabel, typeLabel;
    ImageView symbolImage;

    private MovementRepository viewModel;

    private View root;
    private TextView variationText;
    private TextView initialValueText;
    private TextView currentValueText;
    private TextView hourText;
    private TextView topRightText;
    private TextView centerText;
    private TextView initialLabel;
    private TextView irrText;
    private TextView updateTimeText;
    private RadioGroup statusGroup;
    TextView emptyText;
    /**
     * Filled by adapter.load on each state; updateValues reads index 0 as initial value, 1 as
     * current value and 2 as variation. Stays null until the first state arrives.
     */
    private double[] values = null;
    /**
     * When non-null the fragment shows one operation: the symbol header is visible, the pie chart
     * item is hidden and the total area gets no click listener.
     */
    private PortfolioOperation investment;
    private ValuesCallback callback;
    private CarteraAdapter adapter;

    /**
     * Implemented by the host activity; receives the type, the totals array and the title and
     * current value views.
     */
    public interface ValuesCallback {
        void onValuesReady(int type, double[] values, View[] elements);
    }

    /**
     * Expects at least three entries; without an investment the formatter gets a null currency and
     * type 0.
     */
    private void updateValues(final double[] values) {
        double valIni = values[0];
        double valAct = values[1];
        double variation = values[2];
        initialValueText.setText(AppUtils.formatDefaultCurrencyWithRound(investment == null ? null : investment.readCurrency(null),
                investment == null ? 0 : investment.getType(), valIni));
        currentValueText.setText(AppUtils.formatDefaultCurrencyWithRound(investment == null ? null : investment.readCurrency(null),
                investment == null ? 0 : investment.getType(), valAct));
        formatValue(variationText, variation);
    }

    /**
     * The colour value is separate from the shown value. NaN prints "-" and colours as positive,
     * and 150 prints as infinity and colours with 1. -250 prints as negative infinity and colours
     * with -1, while 0.12 is printed and coloured as is.
     */
    static void formatValue(TextView v, final double valor) {
        NumberFormat format = AppUtils.percentFormat();
        double var;

        if (Double.isNaN(valor)) {
            v.setText("-");
            var = 1;

        } else {
            // Values beyond +/-100 are shown as infinite
            double shown;
            if (valor >= 100){
                shown = Double.POSITIVE_INFINITY;
                var = 1;
            } else if(valor <= -100){
                shown = Double.NEGATIVE_INFINITY;
                var = -1;
            } else {
                shown = valor;
                var = valor;
            }
            v.setText(format.format(shown));
        }
        AppUtils.colorizeByValue(v, var);
    }

    private void notifyCallback() {
        callback.onValuesReady(type, values, new View[]{typeText, currentValueText});
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Throws ClassCastException when the host activity does not implement ValuesCallback.
        callback = (ValuesCallback) getActivity();
        // Scoped to this fragment, so the repository outlives view recreation but not the
        // fragment.
        viewModel = new ViewModelProvider(this).get(MovementRepository.class);

        // Requires arguments, as newInstance always sets them; "ar" may hold null, which selects
        // portfolio mode.
        investment = (PortfolioOperation) getArguments().getSerializable("ar");
        type = getArguments().getInt("at");
        // Built here rather than in onCreateView, so the same adapter is reattached to each new
        // RecyclerView.
        adapter = new CarteraAdapter(this, type, investment);
    }

    private void showTypeName(String name) {
        typeText.setText(getString(R.string.cartera_aux, name));
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_inver, menu);
        // The pie chart item is hidden for special ids and in single-operation mode.
        if (PortfolioEntry.isSpecialId(type) || investment != null) menu.findItem(R.id.action_pie_chart).setVisible(false);
    }

    private void onTotalClick(View v) {
        onPieChartClick();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(MyApp.context);

        root = inflater.inflate(R.layout.frgm_inversiones, container, false);

        symbolsView = root.findViewById(R.id.include_simbolos);
        typeText = root.findViewById(R.id.txt_tipo);
        currentValueText = root.findViewById(R.id.val_inv_act);
        variationText = root.findViewById(R.id.var);
        initialValueText = root.findViewById(R.id.val_inv_ini);
        updateTimeText = root.findViewById(R.id.hora_ult_cotiz);
        initialLabel = root.findViewById(R.id.txt_inv_ini);
        irrText = root.findViewById(R.id.txt_tir);
        emptyText = root.findViewById(R.id.emptyElement);
        statusGroup = root.findViewById(R.id.radio_group_estad_posic);
        symbolLabel = root.findViewById(R.id.lb_simbolo);
        typeLabel = root.findViewById(R.id.lb_tipo);
        topRightText = root.findViewById(R.id.txt_sup_der);
        hourText = root.findViewById(R.id.txt_hora);
        centerText = root.findViewById(R.id.txt_central);
        symbolImage = root.findViewById(R.id.image_simbol);
        TextView operationTypeText = root.findViewById(R.id.posicion);
        final TextView notOperatingLabel = root.findViewById(R.id.oper_cerrada);
        final View totalLayout = root.findViewById(R.id.layout_inv_total);

        if (investment != null) {
            symbolsView.setVisibility(View.VISIBLE);
            operationTypeText.setVisibility(View.VISIBLE);
            operationTypeText.setText(DetailsFragment.positionText(investment));
            typeText.setText(getString(R.string.txt_activo_act));
            AppUtils.bindInvestment(investment, typeLabel, symbolLabel, symbolImage, false);
            notOperatingLabel.setVisibility(investment.isOpen() ? View.GONE : View.VISIBLE);
        } else {
            symbolsView.setVisibility(View.GONE);
            operationTypeText.setVisibility(View.GONE);
            // Non-zero types fetch their label asynchronously, tied to the view lifecycle so no
            // update reaches a destroyed view.
            if (type == 0) typeText.setText(getString(R.string.cartera_title));
            else viewModel.getLabelById(type).observe(getViewLifecycleOwner(), this::showTypeName);

            // Only in portfolio mode does tapping the total area act like the pie chart menu item.
            totalLayout.setOnClickListener(this::onTotalClick);
        }

        //TRANSITIONS
        final String[] transitions = getArguments().getStringArray("sha");
        // The caller's array order must match these indexes: at least 5 entries in portfolio mode
        // and 9 in single-operation mode.
        if (transitions != null) {
            if (investment == null) {
                totalLayout.setTransitionName(transitions[0]);
                typeText.setTransitionName(transitions[1]);
                currentValueText.setTransitionName(transitions[2]);
                variationText.setTransitionName(transitions[3]);
                root.findViewById(R.id.txt_inv_ini).setTransitionName(transitions[4]);
            } else {
                totalLayout.setTransitionName(transitions[0]);
                symbolImage.setTransitionName(transitions[1]);
                symbolLabel.setTransitionName(transitions[2]);
                topRightText.setTransitionName(transitions[3]);
                centerText.setTransitionName(transitions[4]);
                hourText.setTransitionName(transitions[5]);
                notOperatingLabel.setTransitionName(transitions[6]);
                symbolsView.setTransitionName(transitions[7]);
                operationTypeText.setTransitionName(transitions[8]);
            }
        }

        // Fixed names for views the array never covers. The two fallbacks below only apply when
        // the array gave no name, which happens in single-operation mode or without an array.
        typeLabel.setTransitionName("tipo");
        statusGroup.setTransitionName("grupo");
        updateTimeText.setTransitionName("fecha");
        if (typeText.getTransitionName() == null) typeText.setTransitionName("frgm_inver_cart_tit");
        if (currentValueText.getTransitionName() == null) currentValueText.setTransitionName("frgm_inver_val_act");
        final RecyclerView recycler = root.findViewById(R.id.recycler);
        recycler.setAdapter(adapter);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));

        // Status filter stored by onStatusChanged: 0 all, 1 open, 2 closed. It is set before
        // subscribing so the first emitted state is already filtered.
        final int invStatus = defaultPrefs.getInt("esin", 0);
        final int invPosis = investment == null? 0 : investment.getPosis();
        final int invType = investment == null? 0 : investment.getType();
        viewModel.setSelection(invStatus);
        viewModel.observeCartInvestments(type, invType, invPosis).observe(
                getViewLifecycleOwner(), state -> updateContent(notOperatingLabel, recycler, defaultPrefs, state));
        // Runs only on first creation, so a rotation does not show the dialog or count a launch
        // again.
        if (savedInstanceState == null) {
            int lastShownVersionCoe = defaultPrefs.getInt("vau", 1);
            int lastCheckedVersion = defaultPrefs.getInt("vauf", 1);
            // Example: "vau" 12, installed version 10 and "vauf" 11 show the dialog and store 12.
            // On the next creation 12 > 12 fails, so only the rate check runs.
            if (lastShownVersionCoe > ActivityIni.getVersionCode(getContext()) && lastShownVersionCoe > lastCheckedVersion) {
                ConfirmDialog.newInstance(6,
                        getString(R.string.txt_vers_app_tit),
                        getString(R.string.txt_vers_app_msg),
                        getString(R.string.positive_button), null)
                        .show(getParentFragmentManager(), "dialog");
                defaultPrefs.edit().putInt("vauf", lastShownVersionCoe).apply();
            } else RateDialog.checkLaunches(getActivity());
        }

        return root;
    }

    private void updateContent(final TextView notOperatingLabel,
                               final RecyclerView recycler,
                               final SharedPreferences settings,
                               MovementRepository.PortfolioState state) {
        // The adapter loads first so values is current before the header uses it.
        if (state == null) return;

        if (adapter != null) {
            // Each state replaces the totals; the view model's current selection drives the
            // filtering.
            values = adapter.load(state, viewModel.getSelection());
            final PortfolioOperation investment = adapter.selected;
            // Price labels are bound only in single-operation mode and only when the adapter has a
            // selected operation.
            if ((this.investment != null) && (investment != null)) {
                CarteraAdapter.bindPriceLabels(investment, topRightText, hourText,
                        centerText, notOperatingLabel);
            }

        }

        if (root != null) {
            // Special ids never get totals; onResume hides those views.
            if ((values != null && !PortfolioEntry.isSpecialId(type))) updateValues(values);

            // A null list means data is still loading and an empty list means no investments, so
            // each gets its own message.
            if (state.getInvestments() == null) {
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText(R.string.progress_updating);
                recycler.setVisibility(View.GONE);
            } else if (state.getInvestments().size() == 0) {
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText(R.string.empty_portfolio);
                recycler.setVisibility(View.GONE);
            } else {
                emptyText.setVisibility(View.GONE);
                recycler.setVisibility(View.VISIBLE);

                String hora = "";
                // "fechora" of 0 means no time is known. A time in the future is clamped to now
                // before formatting.
                final long aClong = settings.getLong("fechora", 0);
                if (aClong != 0) {
                    long time = aClong;
                    if (time > System.currentTimeMillis()) time = System.currentTimeMillis();
                    final Calendar c = GregorianCalendar.getInstance();
                    c.setTimeInMillis(time);
                    hora = DateFormat.format("dd/MMM - HH:mm", c.getTime()).toString();
                }
                // When "merv" is empty the whole label is cleared, even if a time was found.
                final String string = settings.getString("merv", "");
                if (!string.equals("")) hora = String.format(getString(R.string.fechora), hora, "  -  " + string);
                else hora = "";
                updateTimeText.setText(hora);
            }
        }

        //noinspection ConstantConditions
        root.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Registered on every state but removed at its first pre-draw, so each
                // registration starts the postponed enter transition once, after the content has
                // been laid out.
                root.getViewTreeObserver().removeOnPreDrawListener(this);
                startPostponedEnterTransition();
                return true;
            }
        });
    }

    /**
     * Any id other than the open and closed buttons, including radio_todas, maps to 0.
     */
    private void onStatusChanged(final RadioGroup group, final int id) {
        int newStatus; //Todas = 0

        if(id == R.id.radio_abie) newStatus = 1;
        else if (id == R.id.radio_cerr) newStatus = 2;
        else newStatus = 0;

        // Stored in the view model for the next adapter.load and in preferences so onResume and
        // the next onCreateView restore it.
        viewModel.setSelection(newStatus);
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("esin", newStatus).apply();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        switch (item.getItemId()) {
            // The home item goes back through the activity; other items fall through to the
            // superclass.
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            case R.id.action_pie_chart:
                onPieChartClick();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void onPieChartClick() {
        // Shows a toast when the list is empty; otherwise special ids do nothing.
        if (adapter.getItemCount() == 0) Toast.makeText(MyApp.context, R.string.empty_portfolio, Toast.LENGTH_SHORT).show();
        else if(!PortfolioEntry.isSpecialId(type)) notifyCallback();
    }

    @Override
    public void onResume() {
        // The Up arrow is shown whenever type is non-zero.
        super.onResume();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(type != 0);

        // Special ids hide every total view and the status filter card.
        if(PortfolioEntry.isSpecialId(type)) {
            variationText.setVisibility(View.GONE);
            initialValueText.setVisibility(View.GONE);
            currentValueText.setVisibility(View.GONE);
            initialLabel.setVisibility(View.GONE);
            irrText.setVisibility(View.GONE);
            root.findViewById(R.id.card_radio_group_estad_posic).setVisibility(View.GONE);
        } else {
            variationText.setVisibility(View.VISIBLE);
            initialValueText.setVisibility(View.VISIBLE);
            currentValueText.setVisibility(View.VISIBLE);
            initialLabel.setVisibility(View.VISIBLE);
            irrText.setVisibility(View.VISIBLE);

            root.findViewById(R.id.card_radio_group_estad_posic).setVisibility(View.VISIBLE);
            // The listener is attached before the stored button is checked, so setChecked may call
            // onStatusChanged, which only rewrites the same status. Stored values outside 0–2
            // leave every button unchecked.
            statusGroup.setOnCheckedChangeListener(this::onStatusChanged);
            final int status = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("esin", 0);
            switch (status) {
                case 0:
                    ((RadioButton)root.findViewById(R.id.radio_todas)).setChecked(true);
                    break;
                case 1:
                    ((RadioButton)root.findViewById(R.id.radio_abie)).setChecked(true);
                    break;
                case 2:
                    ((RadioButton)root.findViewById(R.id.radio_cerr)).setChecked(true);
                    break;
            }
        }
    }

    @Override
    public void onDetach() {
        // The adapter was given this fragment in onCreate; its listener is cleared when the
        // fragment leaves its activity.
        if(adapter != null) adapter.clearListener();
        super.onDetach();
    }

    static InvestmentFragment newInstance(int type, PortfolioOperation selected, @Nullable String[] transitions) {
        final InvestmentFragment fragment = new InvestmentFragment();
        final Bundle args = new Bundle();

        // Skipping 0 is harmless because onCreate reads "at" with a default of 0.
        if(type != 0) args.putInt("at", type);

        // Stored even when null, which selects portfolio mode.
        args.putSerializable("ar", selected);
        if (transitions != null) args.putStringArray("sha", transitions);

        fragment.setArguments(args);
        return fragment;
    }

}
