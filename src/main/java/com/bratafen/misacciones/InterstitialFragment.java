/*
 * Runs a start-up step that refreshes prices when needed, may show an interstitial or app-open ad,
 * and then reports to the host through OnFinishedListener. onCreate decides whether ads are
 * enabled and of which kind, starts loading the interstitial, reads two int extras from the
 * activity intent, and calls loadData. loadData decides from a DAO query and from preferences
 * whether to fetch. The fetch result, a two-second timeout, or an immediate 200 all reach
 * scheduleResult, which records the status and either shows the ad no sooner than one second after
 * loading began or finishes at once. notifyFinished hands the status and the extras to the
 * listener.
 */
package com.bratafen.misacciones;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import app.coins.AppUtils;
import app.coins.InvestmentFilter;
import app.coins.PciosFetchTask;
import app.coins.TaskGetSimb;

import kotlin.Unit;

public class InterstitialFragment extends Fragment {
    /**
     * Set in onCreate. When false, scheduleResult finishes without any ad.
     */
    boolean adsEnabled;
    /**
     * Set by removeSelf when its commit throws; onResume then retries the removal.
     */
    private boolean commitFailed = false;
    private InterstitialAd interstitialAd;
    /**
     * Holds the fetch-timeout handler so the timeout can be cancelled once a result arrives or the
     * fragment is destroyed.
     */
    private Handler handler;
    private OnFinishedListener listener;
    /**
     * Last status code passed to scheduleResult; it is reported as is to the listener.
     */
    int resultCode;
    int dataParam2;
    int dataParam1;

    /**
     * Whether the app-open ad was already shown in onCreate. When true, showAd does nothing more
     * on the timed path.
     */
    boolean adShown;
    /**
     * Selects the app-open ad path instead of the interstitial.
     */
    boolean useTimedAd;

    /**
     * Clears the handler reference, so repeated calls do nothing.
     */
    private void cancelPendingCallbacks() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }
    /**
     * On the timed path, the app-open ad is shown if one is available, and otherwise the step
     * finishes. On the interstitial path, a loaded ad is shown. With no ad loaded, the step
     * finishes at once.
     */
    private void showAd() {
        if (useTimedAd) {
            if (!adShown && isAdded()) {
                AppOpenAdManager appOpenAdManager = ((MyApp) getActivity().getApplication()).appOpenAdManager;
                if (appOpenAdManager.isAdAvailable()) {
                    appOpenAdManager.getAppOpenAd().show(getActivity());
                } else {
                    notifyFinished();
                }
            }
        } else if (interstitialAd != null) {
            // When the fragment is not attached, the ad is not shown here; onResume shows it later
            // while the reference is still set.
            if (isAdded()) {
                interstitialAd.show(getActivity());
            }
        } else {
            notifyFinished();
        }
    }

    private void loadData(SharedPreferences sharedPreferences) {
        // Captured once, so the staleness check and the one-second ad delay both measure from the
        // same start.
        long timestampMs = System.currentTimeMillis();

        LiveData<List<Integer>> typesWithoutPrice = MyDataBase.getInstance()
                .dao().observeTypesWithoutPrice();

        typesWithoutPrice.observe(this, new Observer<List<Integer>>() {
            @Override
            public void onChanged(final List<Integer> results) {
                // Removes itself on the first emission, so the refresh decision runs only once.
                typesWithoutPrice.removeObserver(this);

                boolean shouldUpdateUsd = false;
                boolean shouldUpdateFci = false;
                // Type 8 marks a fund refresh and any other type a USD refresh; the loop stops
                // early once both are set.
                for (Integer each : results) {
                    if (each == 8) {
                        shouldUpdateFci = true;
                    } else {
                        shouldUpdateUsd = true;
                    }
                    if (shouldUpdateFci && shouldUpdateUsd) {
                        break;
                    }
                }

                if (!shouldUpdateFci) {
                    int diaDelAnio = AppUtils.currentDayOfYear();
                    // Funds are also refreshed once per day: any day of the year other than the
                    // one stored in "pudf" triggers it.
                    shouldUpdateFci = diaDelAnio != sharedPreferences.getInt("pudf", 0);
                }
                if (!shouldUpdateUsd) {
                    // An empty USD_APP preference forces a refresh.
                    shouldUpdateUsd = PreferenceManager.getDefaultSharedPreferences(MyApp.context)
                            .getString("USD_APP","").equals("");
                }
                if (!shouldUpdateUsd) {
                    // stale if older than 5 minutes or more than 10 hours ahead
                    long lastSyncMs = sharedPreferences.getLong("fechora", 0);
                    // Example at time T: a last sync at T - 400000 ms is more than 300000 ms old,
                    // and one at T + 40000000 ms is more than 36000000 ms ahead; both force a
                    // refresh.
                    shouldUpdateUsd = lastSyncMs < (timestampMs - 300000) || lastSyncMs > (timestampMs + 36000000);
                }

                // A fetch also runs when the panels subscription is missing, even if no prices are
                // stale.
                if (shouldUpdateFci || shouldUpdateUsd || !MyFcmService.isPanelesSubscribed()) {
                    final InvestmentFilter filter = new InvestmentFilter()
                            .setIncludeOthers(shouldUpdateUsd)
                            .setIncludeFci(shouldUpdateFci);
                    // The price fetch starts only after the token arrives, and its status code is
                    // forwarded to scheduleResult.
                    MyFcmService.fetchFcmToken(fcmToken -> {
                        PciosFetchTask pciosFetchTask = new PciosFetchTask(filter);
                        pciosFetchTask.setCallback(statusCode -> {
                            scheduleResult(statusCode, timestampMs);
                            return Unit.INSTANCE;
                        });
                        pciosFetchTask.fetchPcios(Collections.singletonList(fcmToken));
                        handler = new Handler(Looper.myLooper());
                        // give up waiting for prices after 2 seconds
                        handler.postDelayed(() -> {
                            // Detaching the callback keeps a late fetch result from calling
                            // scheduleResult again after the timeout has reported status 2.
                            pciosFetchTask.setCallback(null);
                            scheduleResult(2, timestampMs);
                        }, 2000);

                        // The symbol update runs alongside the price fetch and is not waited on.
                        new TaskGetSimb(fcmToken, false).actualizarSimb(new int[]{1, 3, 6, 5, 4});
                        return Unit.INSTANCE;
                    });

                } else {
                    // Nothing to fetch, so the step completes with status 200 at once.
                    scheduleResult(200, timestampMs);
                }
            }
        });
    }

    /**
     * The remaining delay keeps the ad from appearing earlier than one second after loading began.
     * Example: a result 300 ms after the start waits 700 ms, and a result after 1500 ms waits 0.
     */
    private void scheduleResult(int statusCode, long timestampMs) {
        resultCode = statusCode;
        cancelPendingCallbacks();
        if (adsEnabled) {
            long delayRemainder = Math.max(((timestampMs + 1000L) - System.currentTimeMillis()), 0L);
            new Handler(Looper.myLooper()).postDelayed(this::showAd,
                    delayRemainder);
        } else {
            notifyFinished();
        }
    }

    /**
     * A null ad unit id skips all ad setup in onCreate, leaving ads disabled.
     */
    static InterstitialFragment newInstance(String adUnitId) {
        InterstitialFragment newInstance = new InterstitialFragment();
        Bundle args = new Bundle();
        args.putString("arp", adUnitId);
        newInstance.setArguments(args);
        return newInstance;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement OnFinishedListener. If it does not, the cast failure is
            // logged, listener stays null, and notifyFinished reports nothing.
            listener = (OnFinishedListener) context;
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Keeps this instance across configuration changes, so the pending fetch and the loaded ad
        // stay with it.
        setRetainInstance(true);

        String adUnitId = getArguments().getString("arp");
        if (adUnitId != null) {
            // The screen-on ad is enabled regardless of AppUtils.shouldShowAd, and showing it does
            // not reset the ad counter.
            boolean screenOnAd = adUnitId.equals(getString(R.string.interstitial_encendido));
            adsEnabled = screenOnAd || AppUtils.shouldShowAd();

            if (adsEnabled) {
                useTimedAd = false;
                if (adUnitId.equals(getString(R.string.interstitial_ini))) {
                    // A value of -1 disables ads; 0 keeps the interstitial; n > 0 uses the
                    // app-open ad on days of the year divisible by n. For example, with n = 3, day
                    // 42 uses it.
                    int timedAdFreq = sharedPreferences.getInt("p_a_i", 0);
                    if (timedAdFreq == -1) {
                        adsEnabled = false;
                    } else {
                        useTimedAd = timedAdFreq != 0 && (Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % timedAdFreq) == 0;
                    }
                }
            }

            if (adsEnabled) {
                if (useTimedAd) {
                    adShown = ((MyApp) activity.getApplication()).appOpenAdManager.showAdIfAvailable(activity);

                } else {
                    try {
                        InterstitialAd.load(activity, adUnitId, new AdRequest.Builder().build(),
                                new InterstitialAdLoadCallback() {
                                    @Override
                                    public void onAdLoaded(InterstitialAd interstitialAd) {
                                        InterstitialFragment.this.interstitialAd = interstitialAd;
                                        InterstitialFragment.this.interstitialAd.setFullScreenContentCallback(
                                                new FullScreenContentCallback() {
                                                    @Override
                                                    public void onAdDismissedFullScreenContent() {
                                                        notifyFinished();
                                                    }

                                                    @Override
                                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                                        notifyFinished();
                                                    }

                                                    @Override
                                                    public void onAdShowedFullScreenContent() {
                                                        InterstitialFragment.this.interstitialAd = null;
                                                        if (!screenOnAd) {
                                                            AppUtils.resetAdCounter();
                                                        }
                                                    }
                                                });
                                    }
                                });
                    } catch (Exception e) {
                        AppUtils.logError(e);
                    }
                }
            }
        }

        final Intent openingIntent = activity.getIntent();
        // Read before loadData so that they are set before any result can be reported.
        dataParam2 = openingIntent.getIntExtra("com.bratafen.misacciones.data2", 0);
        dataParam1 = openingIntent.getIntExtra("com.bratafen.misacciones.data1", 0);

        loadData(sharedPreferences);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View theView = inflater.inflate(R.layout.frgm_ini, container, false);
        int mShortAnimationDuration = getResources().getInteger(
                android.R.integer.config_shortAnimTime);
        ProgressBar mProgressView = theView.findViewById(R.id.login_status);
        mProgressView.animate().setDuration(mShortAnimationDuration);
        // Tints the spinner with the secondary color when it has an indeterminate drawable.
        if (mProgressView.getIndeterminateDrawable() != null) {
            mProgressView.getIndeterminateDrawable()
                    .setColorFilter(ContextCompat.getColor(theView.getContext(), R.color.secondaryColor), PorterDuff.Mode.SRC_IN);
        }
        return theView;
    }

    @Override
    public void onDestroy() {
        // Cancels the timeout so it cannot report a result after destruction.
        cancelPendingCallbacks();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, notifyFinished no longer reaches the host.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Completes a removal that failed earlier, and otherwise shows an interstitial that loaded
        // while the fragment was not attached.
        if (commitFailed) {
            getParentFragmentManager().beginTransaction()
                    .remove(this)
                    .commit();
        } else if (interstitialAd != null) {
            interstitialAd.show(getActivity());
        }
    }

    /**
     * If the commit throws, the removal is deferred to the next onResume through commitFailed.
     */
    void removeSelf() {
        try {
            getParentFragmentManager().beginTransaction()
                    .remove(this)
                    .commit();
        } catch (Exception e) {
            commitFailed = true;
        }
    }
    /**
     * Cancels the timeout before reporting, so the result is not overridden by a late status 2.
     */
    void notifyFinished() {
        cancelPendingCallbacks();
        if (listener != null) {
            listener.onFinished(resultCode, dataParam2, dataParam1);
        }
    }

    /**
     * The host activity implements this to receive the status code and the two intent extras, in
     * the same order in which they were read.
     */
    interface OnFinishedListener {
        void onFinished(int resultCode, int dataParam2, int dataParam1);
    }
}
