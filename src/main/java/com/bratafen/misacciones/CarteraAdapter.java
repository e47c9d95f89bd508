/*
 * Feeds a RecyclerView with one of three lists built from a MovementRepository.PortfolioState: one
 * card per portfolio group when tipo is 0, one summary row per symbol and position when resumen is
 * set, or a flat list of operations that can be narrowed to one ticker. load clears groups, runs
 * the matching build method, notifies the view, then calls computeTotals. computeTotals fills the
 * per-group sums, XIRR calculators and alertCount that TipoHolder.bind reads. getItemViewType
 * returns a layout id, which onCreateViewHolder inflates and maps to one of four holders. Holders
 * report clicks and menu choices through Listener, which the host activity must implement.
 */
package com.bratafen.misacciones;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.collection.SparseArrayCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.coins.AppUtils;
import app.coins.DeleteDialog;
import app.coins.PortfolioEntry;
import app.coins.PortfolioOperation;
import app.coins.DialogSplit;
import app.coins.XirrCalculator;
import app.coins.ReturnCalculator;

/**
 * The adapter keeps all rows in groups. In portfolio mode there is one entry per group id. In the
 * other modes there is a single entry keyed by tipo, whose list holds the rows shown, so position
 * indexes into groups.get(0).getValue().
 */
class CarteraAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * Fixed at construction. It is true only when no operation was selected and tipo is neither 0
     * nor a special id. It picks summary rows over plain operation rows and decides which holder
     * class is created.
     */
    private final boolean resumen;
    /**
     * Each entry maps a group id to its operations. Entries are mutable (AbstractMap.SimpleEntry),
     * so replaceGroup can swap a list in place without changing the order of entries.
     */
    private final List<Map.Entry<Integer, List<PortfolioOperation>>> groups = new ArrayList<>();
    private final int tipo;
    private final InvestmentFragment fragment;
    private final LayoutInflater inflater;
    /**
     * Per-group sum of investments[0] from ReturnCalculator, keyed by group id. computeTotals
     * rebuilds it and TipoHolder.bind reads it.
     */
    private final SparseArrayCompat<Double> invIni = new SparseArrayCompat<>();
    /**
     * Per-group sum of investments[1], the current value. Empty groups get an explicit 0.0 so that
     * binding them still finds a value.
     */
    private final SparseArrayCompat<Double> valActual = new SparseArrayCompat<>();
    /**
     * One XIRR calculator per group that had at least one operation. It holds withdrawals at buy
     * dates and deposits at sell dates, and TipoHolder.bind reads its rate.
     */
    private final SparseArrayCompat<XirrCalculator> stats = new SparseArrayCompat<>();
    /**
     * In the flat list mode, buildFromAlerts sets this to the last open operation that passed the
     * ticker filter, or to the first one kept when none is open.
     */
    PortfolioOperation selected = null;
    /**
     * Portfolio definitions from the last state loaded in portfolio mode. TipoHolder.bind uses
     * them to resolve a group's display symbol.
     */
    private List<PortfolioEntry> tipos;
    /**
     * The host activity, cast from the fragment's activity. clearListener sets it to null, and
     * every click path that checks for null then does nothing.
     */
    private Listener listener;
    /**
     * Row count reported to RecyclerView. Each build method sets it, and buildFromAlerts sets it
     * to 0 when there are no operations.
     */
    private int itemCount;
    /**
     * The raw operations behind the summaries in resumen mode. computeTotals sums these rather
     * than the summary rows.
     */
    private List<PortfolioOperation> items;
    /**
     * Size of the special group's list in portfolio mode, or 0. TipoHolder.bind uses it to show or
     * hide the alert count.
     */
    private int alertCount;
    /**
     * Symbol of the operation passed to the constructor. It filters the flat list and switches
     * computeTotals to return strategy 3.
     */
    private String ticker;

    /**
     * The fragment's activity must implement Listener, or the cast below throws. A non-null
     * selected forces the non-summary view and fixes the ticker filter.
     */
    CarteraAdapter(InvestmentFragment fragment, int tipo, PortfolioOperation selected) {
        super();
        this.fragment = fragment;
        this.listener = (Listener) fragment.getActivity();
        this.tipo = tipo;
        inflater = LayoutInflater.from(fragment.getActivity());
        if (selected == null) {
            resumen = tipo != 0 && !PortfolioEntry.isSpecialId(tipo);
        } else {
            resumen = false;
            this.ticker = selected.getSimbolo();
        }
    }

    /**
     * Sets the list of every entry whose key equals groupId. Operations whose group id has no
     * entry are dropped silently. A later call for the same id overwrites an earlier one.
     */
    private void replaceGroup(int groupId, List<PortfolioOperation> replacement) {
        for (Map.Entry<Integer, List<PortfolioOperation>> entry : groups) {
            if (entry.getKey() == groupId) {
                entry.setValue(replacement);
            }
        }
    }

    /**
     * Turns a summary of running sums from buildFromResumen into display values. For the non-9
     * branch, accumulated investments[4] of 1500 over a quantity of 30 gives an average open price
     * of 50. The sl sum becomes a per-unit closing average unless the group was all open. For type
     * 9, sl counted the operations, so quantities 40 and 50 give 90 / 2 = 45.
     */
    private void addSummary(PortfolioOperation summary, XirrCalculator xirr,
                            List<PortfolioOperation> operations, List<PortfolioOperation> summaries) {
        // buildFromResumen uses negative close dates as markers: -1 means every operation was open
        // and -2 means open and closed ones were mixed. Any marker is reset to 0 before display,
        // but the original value is kept here for the sl decision below.
        long endMarker = summary.getCloseDate();
        if (endMarker < 0) summary.setCloseDate(0L);
        summary.setIrr(xirr.getRate());
        int instrument = summary.getType();
        // type 9 (fixed-term) keeps an averaged quantity instead of prices
        if (instrument == 9) {
            summary.setCant(summary.getCant() / summary.getSl());
            summary.setOpenPrice(0.0);
            summary.setSl(0.0);
        } else {
            summary.setOpenPrice(summary.getOpenPrice() / summary.getCant());
            // An all-open group (-1) gets 0, which ResumenHolder.bind reads as "no closing
            // average" and hides.
            summary.setSl(endMarker != -1 ? summary.getSl() / summary.getCant() : 0.0);
        }
        if (operations != null) {
            // The stop state is stored as a decimal string. ResumenHolder.bindStop parses it back
            // with Byte.parseByte.
            summary.setStopState(Byte.toString(computeStopState(operations)));
        }
        summaries.add(summary);
    }

    /**
     * Computes the stop state of one operation, styles the indicator, and returns true when a stop
     * or threshold was reached. InverHolder.bind uses that to decide whether the indicator joins
     * the shared-element transition.
     */
    static boolean setStopStatus(Context context, TextView indicator,
                                 PortfolioOperation operation, boolean withLabel) {
        byte stopState = computeStopState(Collections.singletonList(operation));
        applyStopStyle(context, indicator, stopState, withLabel);
        return stopState != 0;
    }

    @SuppressLint("NotifyDataSetChanged")
    private double[] computeTotals() {
        try {
            invIni.clear();
            valActual.clear();
            stats.clear();
            alertCount = 0;
            XirrCalculator totalXirr = new XirrCalculator();
            // Strategy 3 applies when a single ticker is being viewed, and 1 otherwise. The value
            // is passed straight to ReturnCalculator.computeReturns.
            byte strategy = (byte) (ticker != null ? 3 : 1);

            for (Map.Entry<Integer, List<PortfolioOperation>> entry : groups) {
                int groupId = entry.getKey();
                // In resumen mode, groups holds one entry of summary rows, so the raw operations
                // in items are summed instead. The summaries already carry aggregated figures and
                // would give wrong XIRR cash flows.
                List<PortfolioOperation> groupOps = resumen ? items : entry.getValue();
                if (PortfolioEntry.isSpecialId(groupId)) {
                    // The special group adds nothing to the money totals. Only its size is kept
                    // for the alert count on its card.
                    alertCount = groupOps.size();
                } else if (groupOps.size() != 0) {
                    for (PortfolioOperation op : groupOps) {
                        double[] investments = ReturnCalculator.computeReturns(op, strategy);

                        Double accInv = invIni.get(groupId);
                        double invIni0 = investments[0];
                        double valAct0 = investments[1];
                        invIni.put(groupId, (accInv == null ? 0.0 : accInv) + invIni0);
                        Double accVal = valActual.get(groupId);
                        valActual.put(groupId, (accVal == null ? 0.0 : accVal) + valAct0);

                        // For a long position the purchase is the open date. For the other
                        // direction the roles swap, so the outflow is dated at the close and the
                        // inflow at the open.
                        long buyDate = op.isLong() ? op.getOpenDate() : op.getCloseDate();
                        long sellDate = op.isLong() ? op.getCloseDate() : op.getOpenDate();
                        // A zero date means the leg has not happened yet. It is dated now so the
                        // XIRR cash flow still has a valid date.
                        if (buyDate == 0) buyDate = System.currentTimeMillis();
                        if (sellDate == 0) sellDate = System.currentTimeMillis();
                        // The initial investment is a withdrawal at the buy date and the current
                        // value is a deposit at the sell date. The same pair goes into the overall
                        // calculator and the group's own calculator.
                        totalXirr.addWithdrawal(invIni0, buyDate);
                        totalXirr.addDeposit(valAct0, sellDate);

                        XirrCalculator groupXirr = stats.get(groupId);
                        if (groupXirr == null) {
                            groupXirr = new XirrCalculator();
                            stats.put(groupId, groupXirr);
                        }
                        groupXirr.addWithdrawal(invIni0, buyDate);
                        groupXirr.addDeposit(valAct0, sellDate);
                    }
                } else {
                    // Empty non-special groups get zero sums so TipoHolder.bind can read invIni
                    // and valActual without missing entries.
                    invIni.put(groupId, 0.0);
                    valActual.put(groupId, 0.0);
                }
            }

            double[] result = new double[3];
            // The special group never writes to invIni or valActual, so these sums cover regular
            // groups only.
            for (int i = 0; i < invIni.size(); i++) result[0] += invIni.valueAt(i);
            for (int i = 0; i < valActual.size(); i++) result[1] += valActual.valueAt(i);
            result[2] = totalXirr.getRate();
            return result;
        } catch (Exception ex) {
            AppUtils.logError(ex);
            return null;
        }
    }

    /**
     * Shows the value in txtVal and the gain (inv) in txtInv, coloured by the sign of the gain.
     * When var is a number, txtInv also shows it as a percentage. Values of 100 or more become
     * positive infinity and -100 or less negative infinity, so 150 is shown as infinity.
     */
    private static void bindTotals(int instrument, double valor, double inv, double var,
                                   String currency, Context context, TextView txtInv, TextView txtVal) {
        NumberFormat numberFormat = AppUtils.percentFormat();
        txtVal.setText(AppUtils.formatDefaultCurrencyWithRound(currency, instrument, valor));

        if (Double.isNaN(var)) {
            txtInv.setText(AppUtils.formatDefaultCurrencyWithRound(currency, instrument, inv));
        } else {
            double displayVar = var >= 100.0 ? Double.POSITIVE_INFINITY
                    : var <= -100.0 ? Double.NEGATIVE_INFINITY : var;
            txtInv.setText(String.format(context.getString(R.string.txt_util_act2),
                    AppUtils.formatDefaultCurrencyWithRound(currency, instrument, inv),
                    numberFormat.format(displayVar)));
        }
        AppUtils.colorizeByValue(txtInv, inv);
    }

    /**
     * With keepAlerts false, every empty group is removed. With keepAlerts true, an empty group is
     * removed only if its id passes isRegularId, so other empty groups such as the alert group
     * stay as cards.
     */
    private void removeEmptyGroups(List<Map.Entry<Integer, List<PortfolioOperation>>> groups,
                                   boolean keepAlerts) {
        Iterator<Map.Entry<Integer, List<PortfolioOperation>>> iterator = groups.iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, List<PortfolioOperation>> entry = iterator.next();
            if (entry.getValue().isEmpty() && (!keepAlerts || PortfolioEntry.isRegularId(entry.getKey())))
                iterator.remove();
        }
    }

    /**
     * Returns {buy date, sell date} using the same long/short swap and zero-means-now rule as
     * computeTotals.
     */
    private long[] getDateRange(PortfolioOperation op) {
        long buyDate = op.isLong() ? op.getOpenDate() : op.getCloseDate();
        long sellDate = op.isLong() ? op.getCloseDate() : op.getOpenDate();
        return new long[]{
                buyDate != 0 ? buyDate : System.currentTimeMillis(),
                sellDate != 0 ? sellDate : System.currentTimeMillis()
        };
    }

    /**
     * 0 means the date is not set and gives an empty string. Other timestamps become
     * day/month/year in the default time zone.
     */
    static String formatDate(long timestamp) {
        if (timestamp == 0) return "";
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        return DateFormat.format("dd/MM/yyyy", calendar.getTime()).toString();
    }

    // 0: no stop reached, 1: stop loss, 2: stop gain, 3: both
    private static byte computeStopState(List<PortfolioOperation> operations) {
        byte state = 0;
        for (PortfolioOperation op : operations) {
            if (!op.isOpen()) continue;
            double price = op.getCurrentPrice();
            if (!(price > 0)) continue;
            double sl = op.getSl();
            double tp = op.getSg();
            double posis = op.getPosis();
            // Multiplying both sides by posis flips the comparison when posis is negative. With
            // posis 1, price 90 and sl 95, 90 <= 95 hits the stop loss. With posis -1, price 105
            // and sl 100, -105 <= -100 also hits it.
            double signedPrice = price * posis;
            // A stop level of 0 or less means no stop is set and is never reached.
            if ((signedPrice <= posis * sl && sl > 0)) {
                // A second stop-loss hit leaves state at 1. Only the opposite kind raises it to 3.
                if (state == 0) state = 1;
                else if (state == 2) {
                    state = 3;
                    break;
                }
            } else if ((signedPrice >= posis * tp && tp > 0)) {
                if (state == 0) state = 2;
                else if (state == 1) {
                    state = 3;
                    break;
                }
            }
        }
        return state;
    }

    /**
     * The indicator's background must be a GradientDrawable, because it is cast and recoloured in
     * place. withLabel picks the alert threshold texts over the stop texts for states 1 and 2.
     * State 3 always uses the stop text. Any other state hides the indicator.
     */
    private static void applyStopStyle(Context context, TextView indicator, int state, boolean withLabel) {
        GradientDrawable background = (GradientDrawable) indicator.getBackground();
        switch (state) {
            case 1:
                indicator.setText(withLabel ? context.getString(R.string.alert_group_menor_a)
                        : context.getString(R.string.stop_loss_group));
                indicator.setTextColor(ContextCompat.getColor(context, R.color.rojo));
                background.setColor(ContextCompat.getColor(context, R.color.stop_loss_background));
                indicator.setVisibility(View.VISIBLE);
                break;
            case 2:
                indicator.setText(withLabel ? context.getString(R.string.alert_group_mayor_a)
                        : context.getString(R.string.stop_gain_group));
                indicator.setTextColor(ContextCompat.getColor(context, R.color.primaryDarkColor));
                background.setColor(ContextCompat.getColor(context, R.color.stop_gain_background));
                indicator.setVisibility(View.VISIBLE);
                break;
            case 3:
                indicator.setText(context.getString(R.string.stop_ambos_group));
                indicator.setTextColor(ContextCompat.getColor(context, R.color.secondaryColor));
                background.setColor(ContextCompat.getColor(context, R.color.secondaryLightColor));
                indicator.setVisibility(View.VISIBLE);
                break;
            default:
                indicator.setText("");
                background.setColor(Color.TRANSPARENT);
                indicator.setVisibility(View.GONE);
                break;
        }
        // The drawable mutated above is set again as the background so the new colour is applied.
        indicator.setBackground(background);
    }

    /**
     * Sets the price, variation and date labels for one operation, shared by the summary and alert
     * rows. Open operations show their price data. Closed ones hide it and show txtCentralOut
     * instead when one is passed; AlertHolder passes null.
     */
    static void bindPriceLabels(PortfolioOperation op, TextView txtSupDer, TextView txtHora,
                                TextView txtCentral, TextView txtCentralOut) {
        NumberFormat numberFormat = AppUtils.percentFormat();
        if (op.isOpen()) {
            int instrument = op.getType();
            // Type 9 rows never show a date here.
            txtHora.setText(instrument == 9 ? "" : op.getFormattedDate());
            double variation = op.getVariation();
            // Unquoted operations have no current price, so txtCentral is hidden. Only type 8
            // still shows its variation.
            if (op.isUnquoted()) {
                txtCentral.setVisibility(View.GONE);
                if (instrument == 8) {
                    AppUtils.colorizeByValue(txtSupDer, variation);
                    txtSupDer.setText(numberFormat.format(variation));
                    txtSupDer.setVisibility(View.VISIBLE);
                } else {
                    txtSupDer.setText("");
                    txtSupDer.setVisibility(View.INVISIBLE);
                }
            } else {
                txtCentral.setText(AppUtils.formatDefaultCurrencyWithRound(op.readCurrency(null), op.getType(), op.getCurrentPrice()));
                // -1111.11 marks a variation that is not available
                if (Math.round(10000.0 * variation) / 100.0 != -1111.11) {
                    AppUtils.colorizeByValue(txtSupDer, variation);
                    txtSupDer.setText(numberFormat.format(variation));
                    txtSupDer.setVisibility(View.VISIBLE);
                } else {
                    txtSupDer.setVisibility(View.GONE);
                }
                AppUtils.colorizeByValue(txtCentral, variation);
                txtCentral.setVisibility(View.VISIBLE);
            }
            if (txtCentralOut != null) txtCentralOut.setVisibility(View.GONE);
        } else {
            txtHora.setText("");
            txtHora.setVisibility(View.INVISIBLE);
            txtSupDer.setVisibility(View.GONE);
            txtCentral.setVisibility(View.GONE);
            if (txtCentralOut != null) txtCentralOut.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds one empty entry per portfolio, adds the special group last unless currentTab is 2,
     * and fills the entries from state.getInvestments(). Those operations must arrive ordered by
     * cartera. Each run of equal cartera values becomes one group's list, and a later run for the
     * same cartera replaces an earlier one.
     */
    private void buildFromTipos(MovementRepository.PortfolioState state, int currentTab) {
        Map.Entry<Integer, List<PortfolioOperation>> alertEntry = null;
        for (PortfolioEntry item : tipos = state.getCarts()) {
            int instrument = item.getId();
            if (PortfolioEntry.isSpecialId(instrument)) {
                if (currentTab != 2)
                    alertEntry = new AbstractMap.SimpleEntry<>(instrument, new ArrayList<>());
            } else {
                groups.add(new AbstractMap.SimpleEntry<>(instrument, new ArrayList<>()));
            }
        }
        // Adding the special entry after the loop keeps the alert card below every portfolio card,
        // whatever its position in the definitions.
        if (alertEntry != null) groups.add(alertEntry);

        List<PortfolioOperation> operations = state.getInvestments();
        if (operations.size() > 0) {
            // Starts the first run at the first operation's group, so the first comparison in the
            // loop never splits an empty run.
            int currentSymbol = operations.get(0).getCartera();
            List<PortfolioOperation> paged = new ArrayList<>();
            for (PortfolioOperation op : operations) {
                int symbol = op.getCartera();
                if (symbol != currentSymbol) {
                    replaceGroup(currentSymbol, paged);
                    paged = new ArrayList<>();
                    currentSymbol = symbol;
                }
                paged.add(op);
            }
            // The loop only flushes a run when the group changes, so the last run is stored here.
            if (!paged.isEmpty()) replaceGroup(currentSymbol, paged);
        }
        removeEmptyGroups(groups, true);
        // Counts the groups left after empty regular ones are dropped. onBindViewHolder indexes
        // groups directly by position.
        itemCount = groups.size();
    }

    /**
     * Merges consecutive operations that share the same symbol and posis into one summary row,
     * summing quantity, value, investment and open-price parts and collecting the XIRR cash flows.
     * The list must be ordered so equal keys are adjacent, or the same pair yields several rows.
     * Identity, price and display fields come from the first operation of each run.
     */
    private void buildFromResumen(List<PortfolioOperation> operations) {
        items = operations;
        List<PortfolioOperation> summaries = new ArrayList<>();
        if (operations.size() > 0) {
            PortfolioOperation summary = null;
            List<PortfolioOperation> bucket = null;
            String currentKey = "";
            XirrCalculator xirr = null;

            for (PortfolioOperation op : operations) {
                // String concatenation of symbol and posis forms the grouping key, so a long and a
                // short position in the same symbol give separate summaries.
                String key = op.getSimbolo() + op.getPosis();
                if (!key.equals(currentKey)) {
                    // A key change finishes the previous summary before a new one starts. The last
                    // one is finished after the loop.
                    if (summary != null) addSummary(summary, xirr, bucket, summaries);
                    bucket = new ArrayList<>();
                    xirr = new XirrCalculator();
                    summary = new PortfolioOperation();
                    summary.setId(op.getId());
                    summary.setSimbolo(op.getSimbolo());
                    summary.setCurrentPrice(op.getCurrentPrice());
                    summary.setType(op.getType());
                    summary.setCartera(op.getCartera());
                    summary.setImageUrl(op.getImageUrl());
                    summary.setVariation(op.getVariation());
                    summary.setMoneda(op.getMoneda());
                    summary.setDescription(op.getDescription());
                    summary.setPosis(op.getPosis());
                    summary.setTimestamp(op.getTimestamp());
                    currentKey = key;
                }
                double[] investments = ReturnCalculator.computeReturns(op, (byte) 3);
                summary.setCant(summary.getCant() + op.getCant());
                // For type 9, sl counts operations so addSummary can average the quantity. For
                // other types it sums investments[5], later divided into a per-unit closing price.
                if (summary.getType() == 9)
                    summary.setSl(summary.getSl() + 1);
                else
                    summary.setSl(summary.getSl() + investments[5]);
                summary.setCurrentValue(summary.getCurrentValue() + investments[1]);
                summary.setInvested(summary.getInvested() + investments[0]);
                summary.setOpenPrice(summary.getOpenPrice() + investments[4]);
                long currentDate = summary.getOpenDate();
                long opDate = op.getOpenDate();
                // Keeps the earliest open date of the run, replacing the initial 0 with the first
                // date seen.
                if (currentDate == 0 || currentDate > opDate) summary.setOpenDate(opDate);

                long[] dateRange = getDateRange(op);
                xirr.addWithdrawal(investments[0], dateRange[0]);
                xirr.addDeposit(investments[1], dateRange[1]);
                bucket.add(op);

                // Tracks the close state across the run. 0 or -1 plus an open operation gives -1
                // (all open so far). A closed operation after -1, or an open one after a real
                // date, gives -2 (mixed), which is never changed again. Closed operations
                // otherwise keep the latest close date.
                long summaryEnd = summary.getCloseDate();
                long opEnd = op.getCloseDate();
                if (summaryEnd != -2 && (opEnd != 0 || summaryEnd != -1)) {
                    if (opEnd == 0) summary.setCloseDate(summaryEnd > 0 ? -2L : -1L);
                    else if (summaryEnd == -1) summary.setCloseDate(-2L);
                    else if (opEnd > summaryEnd || summaryEnd == 0) summary.setCloseDate(opEnd);
                }
            }
            addSummary(summary, xirr, bucket, summaries);
        }
        // The single entry is keyed by tipo and holds the summaries. Summaries are added even when
        // empty, so getItemViewType can always read groups.get(0).
        groups.add(new AbstractMap.SimpleEntry<>(tipo, summaries));
        itemCount = summaries.size();
    }

    /**
     * Flat list mode: keeps every operation when no ticker is set, or only those whose symbol
     * equals ticker, and picks selected among them. A null or empty input adds no entry to groups,
     * so itemCount must be 0 to stop any row from indexing groups.get(0).
     */
    private void buildFromAlerts(List<PortfolioOperation> operations) {
        if (operations == null || operations.isEmpty()) {
            itemCount = 0;
            return;
        }
        List<PortfolioOperation> filtered = new ArrayList<>();
        selected = null;
        for (PortfolioOperation op : operations) {
            if (ticker == null || op.getSimbolo().equals(ticker)) {
                filtered.add(op);
                if (op.isOpen()) selected = op;
            }
        }
        if (selected == null && !filtered.isEmpty()) selected = filtered.get(0);
        groups.add(new AbstractMap.SimpleEntry<>(tipo, filtered));
        itemCount = filtered.size();
    }

    /**
     * After this, clicks and menu items that need the host become no-ops. It suits the host being
     * destroyed while holders still exist.
     */
    void clearListener() {
        listener = null;
    }

    /**
     * Rebuilds everything from state and returns the computeTotals triple, or null on failure. tab
     * is used only in portfolio mode, where 2 leaves out the alert group. Rows are bound on a
     * later layout pass, so the totals computed after notifyDataSetChanged are ready when
     * TipoHolder.bind reads them.
     */
    double[] load(MovementRepository.PortfolioState state, int tab) {
        try {
            groups.clear();
            if (tipo == 0) {
                buildFromTipos(state, tab);
            } else if (resumen) {
                buildFromResumen(state.getInvestments());
            } else {
                buildFromAlerts(state.getInvestments());
            }
            notifyDataSetChanged();
            return computeTotals();
        } catch (Exception ex) {
            AppUtils.logError(ex);
            return null;
        }
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        if (tipo == 0) return R.layout.list_item_tipos;
        if (PortfolioEntry.isSpecialId(tipo)) return R.layout.list_item_alert;
        PortfolioOperation op = groups.get(0).getValue().get(position);
        if (op.isOpen()) return resumen ? R.layout.list_item_resumen_abierta : R.layout.list_item_inver_abierta;
        return resumen ? R.layout.list_item_resumen_cerrada : R.layout.list_item_inver_cerrada;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = holder.getItemViewType();
        if (viewType == R.layout.list_item_tipos) {
            int groupId = groups.get(position).getKey();
            // The group card's stop badge is computed from all its operations each time it binds.
            byte stopState = computeStopState(groups.get(position).getValue());
            ((TipoHolder) holder).bind(groupId, stopState);
        } else {
            PortfolioOperation op = groups.get(0).getValue().get(position);
            if (viewType == R.layout.list_item_alert) ((AlertHolder) holder).bind(op);
            else if (resumen) ((ResumenHolder) holder).bind(op);
            else ((InverHolder) holder).bind(op);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(viewType, parent, false);
        if (viewType == R.layout.list_item_tipos) return new TipoHolder(view);
        else if (viewType == R.layout.list_item_alert) return new AlertHolder(view);
        else if (resumen) return new ResumenHolder(view);
        return new InverHolder(view);
    }

    /**
     * Callbacks the adapter uses to hand navigation and editing to the host activity. The View
     * arrays carry shared-element views for transitions and may contain null slots.
     */
    public interface Listener {
        void onCloseOperation(PortfolioOperation operation);

        void onOpenSummary(View[] transitionViews, PortfolioOperation operation);

        void onAddInvestment(View[] transitionViews, int groupId);

        void onEditOperation(View[] transitionViews, PortfolioOperation operation, int action);

        void onOpenPortfolio(View[] transitionViews, int groupId);

        void onPortfolioAction(int groupId, boolean delete);

        void onOpenOperation(View[] transitionViews, int operationId, boolean isOpen);
    }

    /**
     * A portfolio card. The group id is stored as txtTipo's tag in bind and read back by the
     * click, popup and menu handlers, so bind must run before any of them.
     */
    class TipoHolder extends RecyclerView.ViewHolder implements PopupMenu.OnMenuItemClickListener {
        /**
         * Shared-element views passed to onOpenPortfolio, rebuilt on each bind.
         */
        View[] viewArray;
        private final TextView txtTipo;
        private final TextView txtVar;
        private final TextView txtValIni;
        private final TextView txtValAct;
        private final TextView txtTxtIni;
        private final TextView txtTir;
        private final TextView txtStops;
        private final View layoutCard;

        TipoHolder(View view) {
            super(view);
            this.txtTipo = (TextView) view.findViewById(R.id.txt_tipo);
            txtVar = (TextView) view.findViewById(R.id.var);
            txtValIni = (TextView) view.findViewById(R.id.val_inv_ini);
            txtValAct = (TextView) view.findViewById(R.id.val_inv_act);
            txtTxtIni = (TextView) view.findViewById(R.id.txt_inv_ini);
            txtTir = (TextView) view.findViewById(R.id.txt_tir);
            txtStops = (TextView) view.findViewById(R.id.stops);
            layoutCard = view.findViewById(R.id.layout_card_view_tipo);

            final ImageButton editButton = (ImageButton) view.findViewById(R.id.edit_inv);
            editButton.setFocusable(false);
            editButton.setOnClickListener(this::showPopup);
            view.setOnClickListener(this::openPortfolio);
        }

        /**
         * Opens the group only when its list is non-empty and a listener is set. Otherwise,
         * including after clearListener, it shows the empty-portfolio toast.
         */
        private void openPortfolio(View view) {
            int groupId = (int) txtTipo.getTag();
            for (Map.Entry<Integer, List<PortfolioOperation>> entry : groups) {
                if (entry.getKey() == groupId && entry.getValue().size() > 0 && listener != null) {
                    listener.onOpenPortfolio(viewArray, groupId);
                    return;
                }
            }
            Toast.makeText(MyApp.context, R.string.empty_portfolio, Toast.LENGTH_SHORT).show();
        }

        /**
         * Uses reflection to find PopupMenu's private field named "mPopup" and call
         * setForceShowIcon(true) on it so menu icons show. If any step throws, the error is logged
         * and the menu still opens without forced icons.
         */
        private void showPopup(View anchorView) {
            PopupMenu popupMenu = new PopupMenu(fragment.getActivity(), anchorView);
            try {
                for (Field field : PopupMenu.class.getDeclaredFields()) {
                    if (field.getName().equals("mPopup")) {
                        field.setAccessible(true);
                        Object menuPopupHelper = field.get(popupMenu);
                        Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                        Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", Boolean.TYPE);
                        setForceIcons.invoke(menuPopupHelper, true);
                        break;
                    }
                }
            } catch (Exception ex) {
                AppUtils.logError(ex);
            }
            Menu menu = popupMenu.getMenu();
            popupMenu.getMenuInflater().inflate(R.menu.popup_menu_cartera, menu);
            // The edit item is hidden for regular ids, so only other groups can be edited from
            // this menu.
            if (PortfolioEntry.isRegularId((int) txtTipo.getTag()))
                menu.findItem(R.id.pmnuEdit).setVisible(false);
            popupMenu.setOnMenuItemClickListener(this);
            popupMenu.show();
        }

        /**
         * Fills a card from the sums and calculators computeTotals stored under groupId.
         * Transition names carry the group id so each card's views are distinct for the
         * shared-element transition.
         */
        void bind(final int groupId, byte stopState) {
            final Context context = fragment.getContext();
            ViewCompat.setTransitionName(txtTipo, "holder_cartera_tipo" + groupId);
            ViewCompat.setTransitionName(txtValAct, "holder_cartera_actual" + groupId);
            ViewCompat.setTransitionName(txtVar, "holder_cartera_varic" + groupId);
            ViewCompat.setTransitionName(txtTxtIni, "holder_cartera_txtValIni" + groupId);
            ViewCompat.setTransitionName(layoutCard, "holder_cartera_card" + groupId);

            txtTipo.setTag(groupId);
            viewArray = new View[]{layoutCard, txtTipo, txtValAct, txtVar, txtTxtIni};

            // The special group shows only a title and, when alertCount is positive, the number of
            // alerts. Value, variation and rate are hidden.
            if (PortfolioEntry.isSpecialId(groupId)) {
                txtValAct.setVisibility(View.GONE);
                txtVar.setVisibility(View.GONE);
                txtTir.setVisibility(View.GONE);
                txtTipo.setText(context.getString(R.string.cart_alerta));
                if (alertCount > 0) {
                    txtTxtIni.setVisibility(View.VISIBLE);
                    txtTxtIni.setText(context.getString(R.string.txt_cant_alert));
                    txtValIni.setVisibility(View.VISIBLE);
                    txtValIni.setText(NumberFormat.getNumberInstance().format(alertCount));
                } else {
                    txtTxtIni.setVisibility(View.GONE);
                    txtValIni.setVisibility(View.GONE);
                }
            } else {
                txtValAct.setVisibility(View.VISIBLE);
                txtValAct.setText(AppUtils.formatDefaultCurrencyWithRound("ARS", groupId,
                        valActual.get(groupId)));
                txtTipo.setText(context.getString(R.string.cartera_aux,
                        PortfolioEntry.getSymbolById(tipos, groupId)));
                // A positive initial value requires at least one operation in this group, and that
                // operation also created the group's stats entry read just below. Zero or less
                // hides the investment, variation and rate lines.
                double initialValue = invIni.get(groupId);
                if (initialValue > 0.0) {
                    txtTxtIni.setVisibility(View.VISIBLE);
                    txtTxtIni.setText(context.getString(R.string.txt_inv_ini));
                    txtValIni.setVisibility(View.VISIBLE);
                    txtValIni.setText(AppUtils.formatDefaultCurrencyWithRound("ARS", groupId, initialValue));
                    txtVar.setVisibility(View.VISIBLE);
                    txtTir.setVisibility(View.VISIBLE);
                    double tir = stats.get(groupId).getRate();
                    InvestmentFragment.formatValue(txtVar, tir);
                } else {
                    txtTxtIni.setVisibility(View.GONE);
                    txtValIni.setVisibility(View.GONE);
                    txtVar.setVisibility(View.GONE);
                    txtTir.setVisibility(View.GONE);
                }
            }
            final GradientDrawable background = (GradientDrawable) txtStops.getBackground();

            // Same styling as applyStopStyle, but the alert group gets alert texts for all three
            // states, state 3 included.
            switch (stopState) {
                case 1:
                    txtStops.setText(context.getString(PortfolioEntry.isSpecialId(groupId) ? R.string.alert_group_menor_a : R.string.stop_loss_group));
                    txtStops.setTextColor(ContextCompat.getColor(context, R.color.rojo));
                    background.setColor(ContextCompat.getColor(context, R.color.stop_loss_background));
                    txtStops.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    txtStops.setText(context.getString(PortfolioEntry.isSpecialId(groupId) ? R.string.alert_group_mayor_a : R.string.stop_gain_group));
                    txtStops.setTextColor(ContextCompat.getColor(context, R.color.primaryDarkColor));
                    background.setColor(ContextCompat.getColor(context, R.color.stop_gain_background));
                    txtStops.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    txtStops.setText(context.getString(PortfolioEntry.isSpecialId(groupId) ? R.string.alert_ambos_group : R.string.stop_ambos_group));
                    txtStops.setTextColor(ContextCompat.getColor(context, R.color.secondaryColor));
                    background.setColor(ContextCompat.getColor(context, R.color.secondaryLightColor));
                    txtStops.setVisibility(View.VISIBLE);
                    break;
                default:
                    txtStops.setText("");
                    background.setColor(Color.TRANSPARENT);
                    txtStops.setVisibility(View.GONE);
                    break;
            }
            txtStops.setBackground(background);
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (listener != null) {
                int menuItemId = item.getItemId();
                int groupId = (int) txtTipo.getTag();

                if (menuItemId == R.id.pmnuAgrInverDesdeCart) {
                    View[] views = new View[3];
                    if (PortfolioEntry.isCustomId(groupId)) {
                        views[1] = txtTipo;
                    } else {
                        views[0] = txtTipo;
                    }
                    listener.onAddInvestment(views, groupId);

                } else {
                    listener.onPortfolioAction(groupId, menuItemId == R.id.pmnuDelete);
                }
            }
            return false;
        }
    }

    /**
     * A summary row from buildFromResumen. It reuses InverHolder's binding and menu flow and
     * overrides the hooks so figures come from the precomputed summary fields, not
     * ReturnCalculator, and detail opens the summary screen.
     */
    class ResumenHolder extends InverHolder {
        private final TextView lbSimbolo;
        private final TextView lbTipo;
        private final TextView operCerrada;
        private final TextView txtSupDer;
        private final TextView txtPcioPromIni;
        private final TextView txtPcioPromFin;
        private final TextView pcioPromIni;
        private final TextView pcioPromFin;
        private final TextView txtHora;
        private final TextView txtCentral;
        private final View includeSimbolos;
        private final ImageView imageSimbol;
        private final TextView txtGraficoHiperlink;

        /**
         * These fields are separate from InverHolder's and are found in the same inflated summary
         * layout. The row label is set once to the rate text, and the average open price lines
         * start visible.
         */
        ResumenHolder(View view) {
            super(view);
            lbSimbolo = (TextView) view.findViewById(R.id.lb_simbolo);
            lbTipo = (TextView) view.findViewById(R.id.lb_tipo);
            operCerrada = (TextView) view.findViewById(R.id.oper_cerrada);
            txtSupDer = (TextView) view.findViewById(R.id.txt_sup_der);
            txtHora = (TextView) view.findViewById(R.id.txt_hora);
            txtCentral = (TextView) view.findViewById(R.id.txt_central);
            imageSimbol = (ImageView) view.findViewById(R.id.image_simbol);
            includeSimbolos = view.findViewById(R.id.include_simbolos);
            txtGraficoHiperlink = (TextView) view.findViewById(R.id.txt_grafico_hiperlink);

            ((TextView) view.findViewById(R.id.txt_util)).setText(R.string.inver_tir);
            pcioPromIni = (TextView) view.findViewById(R.id.pcio_prom_ini);
            pcioPromIni.setVisibility(View.VISIBLE);
            txtPcioPromIni = (TextView) view.findViewById(R.id.txt_pcio_prom_ini);
            txtPcioPromIni.setVisibility(View.VISIBLE);
            pcioPromFin = (TextView) view.findViewById(R.id.pcio_prom_fin);
            txtPcioPromFin = (TextView) view.findViewById(R.id.txt_pcio_prom_fin);

        }

        @Override
        void bindPrice(PortfolioOperation op, Context context) {
            String currency = op.readCurrency(null);
            if (currency == null) currency = "";
            double valAct = op.getCurrentValue();
            double inv = valAct - op.getInvested();
            double var = op.getIrr();
            bindTotals(op.getType(), valAct, inv, var, currency, context, util, montoIngr);
        }

        @Override
        void openEditor(int action) {
            PortfolioOperation op = (PortfolioOperation) editButton.getTag();
            if (action == 2) {
                View[] views = PortfolioEntry.isCustomId(tipo)
                        ? new View[]{null, fragment.typeText, lbSimbolo}
                        : new View[]{fragment.typeText, lbTipo, lbSimbolo};
                listener.onEditOperation(views, op, action);
            } else {
                listener.onCloseOperation(op);
            }
        }

        @Override
        boolean bindStop(PortfolioOperation op, TextView stopView) {
            byte stopState = Byte.parseByte(op.getStopState());
            applyStopStyle(MyApp.context, stopView, stopState, false);
            return false;
        }

        @Override
        void onDetailAction() {
            if (listener == null) return;
            PortfolioOperation op = (PortfolioOperation) editButton.getTag();
            listener.onOpenSummary(viewArray, op);
        }

        @Override
        void bind(PortfolioOperation op) {
            super.bind(op);
            final int instrument = op.getType();

            editButton.setVisibility(op.isOpen() ? View.VISIBLE : View.INVISIBLE);
            lbTipo.setText(AppUtils.groupNameOf(instrument));
            AppUtils.bindInvestment(op, lbTipo, lbSimbolo, imageSimbol, false);
            bindPriceLabels(op, txtSupDer, txtHora, txtCentral, operCerrada);

            if (instrument == 9) {
                txtPcioPromIni.setVisibility(View.GONE);
                pcioPromIni.setVisibility(View.GONE);
            } else {
                pcioPromIni.setText(AppUtils.formatDefaultCurrencyWithRound(op.readCurrency(null), op.getType(),
                        op.getOpenPrice()));
                txtPcioPromIni.setVisibility(View.VISIBLE);
                pcioPromIni.setVisibility(View.VISIBLE);
            }

            // For summaries, sl holds the average closing price set by addSummary. It is 0 when
            // every operation was open, which hides the closing line.
            double precioPromFin = op.getSl();
            if (precioPromFin == 0 || instrument == 9) {
                pcioPromFin.setVisibility(View.GONE);
                txtPcioPromFin.setVisibility(View.GONE);
            } else {
                pcioPromFin.setText(AppUtils.formatDefaultCurrencyWithRound(op.readCurrency(null), op.getType(), precioPromFin));
                pcioPromFin.setVisibility(View.VISIBLE);
                txtPcioPromFin.setVisibility(View.VISIBLE);
            }
            Context context = MyApp.context;
            bindPrice(op, context);

            // A chart link is built only for open rows of types 1, 3, 4 and 5. Types 4 and 5 also
            // need a non-empty description. Without a link, the view is made invisible and
            // unfocusable so it takes no clicks or focus.
            String url = null;
            if (op.isOpen()) {
                if (instrument == 1 || instrument == 3) {
                    url = "BCBA:".concat(op.getSimbolo());
                } else if (instrument == 4) {
                    String co = op.getDescription();
                    if (co != null && !co.equals("")) {
                        url = co.concat("USD");
                    }
                } else if (instrument == 5) {
                    String co = op.getDescription();
                    if (co != null && !co.equals("")) {
                        url = co;
                    }
                }
            }
            if (url != null) {
                txtGraficoHiperlink.setText(Html.fromHtml(context.getString(R.string.hiperlink_url, url)));
                txtGraficoHiperlink.setMovementMethod(LinkMovementMethod.getInstance());
                txtGraficoHiperlink.setVisibility(View.VISIBLE);
                txtGraficoHiperlink.setFocusable(true);
                txtGraficoHiperlink.setFocusableInTouchMode(true);
            } else {
                txtGraficoHiperlink.setVisibility(View.INVISIBLE);
                txtGraficoHiperlink.setFocusable(false);
                txtGraficoHiperlink.setFocusableInTouchMode(false);
            }

            // The summary id is the id of the first operation in its run, so transition names stay
            // unique per summary row.
            int groupId = op.getId();
            ViewCompat.setTransitionName(cardInver, "holder_resumen_card" + groupId);
            ViewCompat.setTransitionName(imageSimbol, "holder_resumen_imagen" + groupId);
            ViewCompat.setTransitionName(lbTipo, "holder_resumen_tipo" + groupId);
            ViewCompat.setTransitionName(lbSimbolo, "holder_resumen_simb" + groupId);
            ViewCompat.setTransitionName(txtSupDer, "holder_resumen_txtSupDer" + groupId);
            ViewCompat.setTransitionName(txtCentral, "holder_resumen_txtCentral" + groupId);
            ViewCompat.setTransitionName(txtHora, "holder_resumen_hora" + groupId);
            ViewCompat.setTransitionName(operCerrada, "holder_resumen_operCerr" + groupId);
            ViewCompat.setTransitionName(includeSimbolos, "holder_resumen_rounded" + groupId);
            ViewCompat.setTransitionName(poscCompra, "holder_resumen_posc" + groupId);

            viewArray = new View[]{cardInver, imageSimbol, lbSimbolo,
                    txtSupDer, txtCentral, txtHora, operCerrada, includeSimbolos, poscCompra};
        }

        @Override
        protected void buildMenu(PopupMenu popupMenu) {
            Menu menu = popupMenu.getMenu();
            MenuItem menuItem = menu.findItem(R.id.pmnuAgregar);
            menuItem.setVisible(true);
            PortfolioOperation op = (PortfolioOperation) editButton.getTag();
            if (op.getType() == 9) {
                menu.findItem(R.id.pmnuEdit).setVisible(false);
                menuItem.setTitle(R.string.aumentar_plzf);
            } else {
                menu.findItem(R.id.pmnuEdit).setTitle(R.string.cerrar);
            }
            menu.findItem(R.id.pmnuDetall).setVisible(false);
            menu.findItem(R.id.pmnuDelete).setVisible(false);
            menu.findItem(R.id.pmnuSplit).setVisible(false);
            menu.findItem(R.id.pmnuDividEspecie).setVisible(false);
            popupMenu.show();
        }

        @Override
        protected void showPopup(View anchorView) {
            PortfolioOperation op = (PortfolioOperation) editButton.getTag();
            if (op.isOpen()) {
                super.showPopup(anchorView);
            }
        }
    }

    /**
     * A single-operation row and the base of ResumenHolder. bind stores the operation as
     * editButton's tag, which the click and menu handlers read back, and subclasses replace the
     * bindPrice, openEditor, bindStop, onDetailAction and buildMenu hooks.
     */
    class InverHolder extends RecyclerView.ViewHolder implements PopupMenu.OnMenuItemClickListener {

        final TextView cant;
        final TextView txtCant;
        final TextView montoIngr;
        final TextView util;
        final TextView poscCompra;
        final TextView txtMtoIngr;
        final TextView fechaCompra;
        final ImageButton editButton;
        final TextView txtStop;
        final View cardInver;
        /**
         * Four transition slots: symbol label, symbol image or null, stop indicator or null, and
         * card.
         */
        View[] viewArray;

        InverHolder(View view) {
            super(view);
            cant = (TextView) view.findViewById(R.id.cant);
            txtCant = (TextView) view.findViewById(R.id.txt_cant);
            montoIngr = (TextView) view.findViewById(R.id.monto_ingr);
            util = (TextView) view.findViewById(R.id.util);
            poscCompra = (TextView) view.findViewById(R.id.posc_compra);
            fechaCompra = (TextView) view.findViewById(R.id.fecha_compra);
            editButton = (ImageButton) view.findViewById(R.id.edit_inv);
            txtStop = (TextView) view.findViewById(R.id.txt_stop);
            txtMtoIngr = (TextView) view.findViewById(R.id.txt_mto_ingr);
            cardInver = view.findViewById(R.id.card_inver);

            view.setOnClickListener(this::onCardClick);
            editButton.setFocusable(false);
            editButton.setOnClickListener(this::showPopup);
        }

        /**
         * Delegates to the overridable hook, so a card tap opens an operation here and a summary
         * in ResumenHolder.
         */
        private void onCardClick(View view) {
            onDetailAction();
        }

        /**
         * Same action as the default onDetailAction but not overridable, so the menu's detail item
         * always opens the operation screen.
         */
        private void openDetail() {
            if (listener == null) return;
            PortfolioOperation op = (PortfolioOperation) editButton.getTag();
            listener.onOpenOperation(viewArray, op.getId(), op.isOpen());
        }

        /**
         * Recomputes with strategy 3: gain is investments[1] minus investments[0], and
         * investments[3] is the percentage shown, or only the amount when it is NaN.
         */
        void bindPrice(PortfolioOperation op, Context context) {
            String currency = op.readCurrency(null);
            if (currency == null) currency = "";
            double[] investments = ReturnCalculator.computeReturns(op, (byte) 3);
            double valAct = investments[1];
            double inv = valAct - investments[0];
            double var = investments[3];
            bindTotals(op.getType(), valAct, inv, var, currency, context, util, montoIngr);
        }

        /**
         * Passes the fragment's labels as transition views with an empty first slot, and the
         * action code from the menu: 1 edit, 2 add, 3 dividend.
         */
        void openEditor(int action) {
            listener.onEditOperation(
                    new View[]{null, fragment.typeLabel, fragment.symbolLabel},
                    (PortfolioOperation) editButton.getTag(), action);
        }

        /**
         * True when the stop indicator is shown, so bind can name it and add it to the
         * transitions.
         */
        boolean bindStop(PortfolioOperation op, TextView stopView) {
            return setStopStatus(MyApp.context, stopView, op, false);
        }

        void onDetailAction() {
            if (listener == null) return;
            PortfolioOperation op = (PortfolioOperation) editButton.getTag();
            listener.onOpenOperation(viewArray, op.getId(), op.isOpen());
        }

        /**
         * Binds the shared parts of an operation row. In summary mode with a quoted operation, the
         * position text takes the place of the rate label. Type 9 rows label their quantity as a
         * rate (averaged in summaries) and show it as a percentage.
         */
        void bind(PortfolioOperation op) {
            final boolean unquoted = op.isUnquoted();
            final int instrument = op.getType();

            if (resumen && !unquoted) {
                poscCompra.setText(DetailsFragment.positionText(op));
                poscCompra.setVisibility(View.VISIBLE);
            } else {
                if (instrument == 9) {
                    txtCant.setText(resumen
                            ? R.string.txt_tasa_prom : R.string.txt_tasa);
                }
                poscCompra.setVisibility(View.GONE);
            }
            if (instrument != 9) txtCant.setText(R.string.cantidad);
            editButton.setTag(op);
            // A type 9 quantity is divided by 100 before percent formatting, so 45 is passed as
            // 0.45.
            cant.setText(instrument != 9 ? AppUtils.numberFormat().format(op.getCant())
                    : AppUtils.percentFormat().format(op.getCant() / 100.0));
            Context context = MyApp.context;
            bindPrice(op, context);
            String buyDate = CarteraAdapter.formatDate(op.getOpenDate());
            String sellDate = CarteraAdapter.formatDate(op.getCloseDate());
            // Open rows show only the start date plus the amount lines. Closed rows show start and
            // end dates and hide the amount.
            if (op.isOpen()) {
                montoIngr.setVisibility(View.VISIBLE);
                txtMtoIngr.setVisibility(View.VISIBLE);
                fechaCompra.setText(Html.fromHtml(context.getString(R.string.fecha_ini, buyDate)));
            } else {
                fechaCompra.setText(Html.fromHtml(context.getString(R.string.fecha_ini_fin, buyDate, sellDate)));
                montoIngr.setVisibility(View.GONE);
                txtMtoIngr.setVisibility(View.GONE);
            }
            viewArray = new View[4];
            viewArray[0] = fragment.symbolLabel;
            // The symbol image joins the transition only for types 1, 3, 4 and 5. Other types
            // leave the slot null.
            viewArray[1] = (instrument == 4
                    || instrument == 5
                    || instrument == 1
                    || instrument == 3)
                    ? fragment.symbolImage : null;
            final int operationId = op.getId();
            // Unquoted rows have no price to compare with stops, so the indicator is hidden and
            // left out of the transitions.
            if (unquoted) {
                txtStop.setVisibility(View.GONE);
            } else if (bindStop(op, txtStop)) {
                ViewCompat.setTransitionName(txtStop, "holder_inver_stop" + operationId);
                viewArray[2] = txtStop;
            }
            ViewCompat.setTransitionName(cardInver, "holder_inver_card" + operationId);
            viewArray[3] = cardInver;
        }

        /**
         * Hook called at the end of showPopup. The base version shows the menu as built, while
         * ResumenHolder adjusts items first, so an override must still call show.
         */
        protected void buildMenu(PopupMenu popupMenu) {
            popupMenu.show();
        }

        /**
         * Forces menu icons through the same reflection on the "mPopup" field as the portfolio
         * card, logging and going on if it fails. It then hides add and shows dividend and split
         * only for open type 1 or 3 operations before handing off to buildMenu.
         */
        protected void showPopup(View anchorView) {
            PopupMenu popupMenu = new PopupMenu(fragment.getActivity(), anchorView);
            try {
                Field[] fields = PopupMenu.class.getDeclaredFields();
                for (Field field : fields) {
                    if (field.getName().equals("mPopup")) {
                        field.setAccessible(true);
                        Object menuPopupHelper = field.get(popupMenu);
                        Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                        Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", Boolean.TYPE);
                        setForceIcons.invoke(menuPopupHelper, true);
                        break;
                    }
                }
            } catch (Exception ex) {
                AppUtils.logError(ex);
            }
            Menu menu = popupMenu.getMenu();
            popupMenu.getMenuInflater().inflate(R.menu.popup_menu_inver, menu);
            popupMenu.setOnMenuItemClickListener(this);
            menu.findItem(R.id.pmnuAgregar).setVisible(false);
            PortfolioOperation op = (PortfolioOperation) this.editButton.getTag();
            boolean showDiv = (op.getType() == 1
                    || op.getType() == 3) && op.isOpen();
            menu.findItem(R.id.pmnuDividEspecie).setVisible(showDiv);
            menu.findItem(R.id.pmnuSplit).setVisible(showDiv && op.isOpen());
            buildMenu(popupMenu);
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int menuItemId = item.getItemId();

            if (menuItemId == R.id.pmnuDetall) {
                openDetail();
            } else if (menuItemId == R.id.pmnuDelete) {
                DeleteDialog.newInstance((PortfolioOperation) editButton.getTag())
                        .show(fragment.getParentFragmentManager(), "dialog");
            } else if (menuItemId == R.id.pmnuEdit) {
                if (listener != null) openEditor(1);
            } else if (menuItemId == R.id.pmnuAgregar) {
                if (listener != null) openEditor(2);
            } else if (menuItemId == R.id.pmnuDividEspecie) {
                if (listener != null) openEditor(3);
            } else if (menuItemId == R.id.pmnuSplit) {
                DialogSplit.newInstance((Investment) editButton.getTag())
                        .show(fragment.getParentFragmentManager(), "dialog");
            }
            return false;
        }
    }

    /**
     * An alert row in the flat list. Each alert is an operation whose sl and sg are shown as the
     * lower and upper thresholds.
     */
    class AlertHolder extends RecyclerView.ViewHolder implements PopupMenu.OnMenuItemClickListener {
        private final TextView lbSimbolo;
        private final TextView lbTipo;
        private final TextView txtSupDer;
        private final TextView valMenorA;
        private final TextView fechaCompra;
        private final TextView valMayorA;
        private final TextView txtStop;
        private final TextView txtHora;
        private final TextView txtGraficoHiperlink;
        private final TextView txtCentral;
        private final ImageView imageSimbol;
        private final ImageButton editButton;

        AlertHolder(View view) {
            super(view);
            lbSimbolo = (TextView) view.findViewById(R.id.lb_simbolo);
            lbTipo = (TextView) view.findViewById(R.id.lb_tipo);
            imageSimbol = (ImageView) view.findViewById(R.id.image_simbol);
            txtSupDer = (TextView) view.findViewById(R.id.txt_sup_der);
            txtCentral = (TextView) view.findViewById(R.id.txt_central);
            valMenorA = (TextView) view.findViewById(R.id.val_menor_a);
            fechaCompra = (TextView) view.findViewById(R.id.fecha_compra);
            valMayorA = (TextView) view.findViewById(R.id.val_mayor_a);
            txtStop = (TextView) view.findViewById(R.id.txt_stop);
            txtGraficoHiperlink = (TextView) view.findViewById(R.id.txt_grafico_hiperlink);
            editButton = (ImageButton) view.findViewById(R.id.edit_inv);
            txtHora = (TextView) view.findViewById(R.id.txt_hora);
            editButton.setFocusable(false);
            editButton.setOnClickListener(this::showPopup);
        }

        /**
         * Same forced-icon reflection as the other popups, with the alert menu, whose delete and
         * edit items onMenuItemClick handles.
         */
        private void showPopup(View anchorView) {
            PopupMenu popupMenu = new PopupMenu(fragment.getActivity(), anchorView);
            try {
                Field[] fields = PopupMenu.class.getDeclaredFields();
                for (Field field : fields) {
                    if ("mPopup".equals(field.getName())) {
                        field.setAccessible(true);
                        Object menuPopupHelper = field.get(popupMenu);
                        Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                        Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", Boolean.TYPE);
                        setForceIcons.invoke(menuPopupHelper, true);
                        break;
                    }
                }
            } catch (Exception ex) {
                AppUtils.logError(ex);
            }
            MenuInflater menuInflater = popupMenu.getMenuInflater();
            Menu menu = popupMenu.getMenu();
            menuInflater.inflate(R.menu.popup_menu_alert, menu);
            popupMenu.setOnMenuItemClickListener(this);
            popupMenu.show();
        }

        /**
         * Binds thresholds, variation, date and chart link for one alert and stores it as
         * editButton's tag for the menu. bindPriceLabels runs after the variation is set, so it
         * can hide or recolour that label, and the threshold indicator uses the alert labels.
         */
        void bind(PortfolioOperation op) {
            editButton.setTag(op);
            lbSimbolo.setText(op.getDisplayName());
            String currency = op.readCurrency(null);
            valMenorA.setText(AppUtils.formatDefaultCurrencyWithRound(currency, op.getType(),
                    op.getSl()));
            valMayorA.setText(AppUtils.formatDefaultCurrencyWithRound(currency, op.getType(),
                    op.getSg()));

            Context context = fragment.getContext();
            NumberFormat numberFormat = AppUtils.percentFormat();
            double variation = op.getVariation();
            txtSupDer.setText(numberFormat.format(variation));
            String buyDate = CarteraAdapter.formatDate(op.getOpenDate());
            fechaCompra.setText(context.getString(R.string.fecha_alert, buyDate));
            bindPriceLabels(op, txtSupDer, txtHora, txtCentral, null);
            setStopStatus(fragment.getContext(), txtStop, op, true);
            AppUtils.bindInvestment(op, lbTipo, lbSimbolo, imageSimbol, false);
            txtGraficoHiperlink.setText(Html.fromHtml(context.getString(R.string.hiperlink_url, op.getSimbolo())));
            txtGraficoHiperlink.setMovementMethod(LinkMovementMethod.getInstance());

            ViewCompat.setTransitionName(lbTipo, "alert_tipo" + op.getId());
            ViewCompat.setTransitionName(lbSimbolo, "alert_simb" + op.getId());
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int menuItemId = item.getItemId();
            if (menuItemId == R.id.pmnuDelete) {
                DeleteDialog.newInstance((PortfolioOperation) editButton.getTag())
                        .show(fragment.getParentFragmentManager(), "dialog");
            } else if (menuItemId == R.id.pmnuEdit) {
                if (listener != null) {
                    listener.onEditOperation(
                            new View[]{fragment.typeText, lbTipo, lbSimbolo},
                            (PortfolioOperation) editButton.getTag(), 1);
                }
            }
            return false;
        }
    }
}
