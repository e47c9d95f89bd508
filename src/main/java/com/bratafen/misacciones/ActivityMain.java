/*
 * Hosts the main screen of a portfolio tracker and routes every navigation request from its
 * fragments and dialogs into fragment transactions on one shared container. Callbacks from
 * adapters, dialogs and fragments lead to one of several show methods. Most of these reuse
 * prepareTransitions and setupSharedTransitions to animate shared views with fades and a move. The
 * activity also runs a keep-screen-on mode whose start time, screenOnSince, drives a Handler timer
 * that periodically adds an intro fragment, and manages banner and interstitial ads plus CSV
 * import and export. The screen-on start time and the interstitial-pending flag survive recreation
 * through the saved instance state.
 */
package com.bratafen.misacciones;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.transition.TransitionSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ironsource.mediationsdk.IronSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.coins.AppUtils;
import app.coins.CsvHandler;
import coins.DeleteAllDialog;
import app.coins.MainViewModel;
import app.coins.PortfolioEntry;
import app.coins.PortfolioOperation;
import coins.SettingsFragment;
import app.rateapp.RateDialog;

/**
 * Receives results from ConfirmDialog, list actions from CarteraAdapter, chart data from
 * InvestmentFragment, add requests from EditInvestmentFragment and the finish signal from
 * InterstitialFragment, turning each into a fragment swap, dialog or ad action.
 */
public class ActivityMain extends AppCompatActivity implements ConfirmDialog.DialogResultListener,
    CarteraAdapter.Listener, InvestmentFragment.ValuesCallback, EditInvestmentFragment.PortfolioAddListener,
    InterstitialFragment.OnFinishedListener {

  /**
   * Read once, when the class loads, from the default shared preferences under key "p_a_p"; if the
   * key is absent it falls back to 300000 ms, that is five minutes. Later changes to the
   * preference are not seen until the process restarts.
   */
  private static final long autoOffDelayMillis = PreferenceManager.getDefaultSharedPreferences(MyApp.context)
      .getLong("p_a_p", 300000L);

  private AdView bannerAd;
  private InterstitialAd interstitialAd;

  private MainViewModel viewModel;
  private MenuItem screenOnMenuItem;

  /**
   * Wall-clock time in milliseconds when keep-screen-on started; 0 means the mode is off, and
   * every check on this mode tests for a value above 0.
   */
  private long screenOnSince;
  private Handler handler;
  private FirebaseAnalytics analytics;

  /**
   * Set when a details or chart screen asks for an interstitial; saved as "bli" so that a
   * recreated activity loads the ad again.
   */
  private boolean interstitialPending;

  /**
   * Converts the display width from pixels to density-independent units for the adaptive banner.
   * For example, 1080 px at density 2.625 gives 411.43, and the int cast truncates it to 411.
   */
  private static AdSize computeAdSize(Activity act) {
    Display display = act.getWindowManager().getDefaultDisplay();
    DisplayMetrics outMetrics = new DisplayMetrics();
    display.getMetrics(outMetrics);
    float widthPixels = outMetrics.widthPixels;
    float density = outMetrics.density;
    int adWidth = (int) (widthPixels / density);
    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(act, adWidth);
  }

  /**
   * Builds the tag for an investment list fragment: id 7 with no operation gives "inv7", and id 7
   * with an operation whose id is 12 gives "inv712".
   */
  static String buildFragmentTag(int id, PortfolioOperation operation) {
    return "inv" + id + (operation == null ? "" : operation.getId());
  }

  /**
   * Runs from the delayed Handler, so it looks the fragment up by tag "ini" first and adds it only
   * when it is not already shown.
   */
  private void showIntroFragment() {
    FragmentManager fm = getSupportFragmentManager();
    InterstitialFragment intro = (InterstitialFragment) fm.findFragmentByTag("ini");
    if (intro == null) {
      String msg = getString(R.string.interstitial_encendido);
      intro = InterstitialFragment.newInstance(msg);
      FragmentTransaction transaction = fm.beginTransaction();
      transaction = transaction.add(R.id.fragment_container, intro, "ini");
      // Allowing state loss lets the timer fire after onSaveInstanceState without throwing; the
      // added fragment may then be lost on recreation.
      transaction.commitAllowingStateLoss();
    }
  }

  private void showCartDeleteResult(Boolean result) {
    int resString = result ? R.string.elim_cart_hecho : R.string.elim_cart_err;
    Toast.makeText(ActivityMain.this, resString, Toast.LENGTH_LONG).show();
  }

  /**
   * Opens the chart screen with shared-element animations; the interstitial starts loading here so
   * it can be ready by the time the user presses back.
   */
  private void showChartFragment(int id, double[] values, View[] views) {
    prepareInterstitial();
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction transaction = fm.beginTransaction();
    Fragment currentFrag = fm.findFragmentById(R.id.fragment_container);
    Fade enterTransition = new Fade();
    Fade exitTransition = new Fade();

    String[] transitionNames = prepareTransitions(transaction, views, enterTransition, exitTransition);

    PortfolioChartFragment newFrag = PortfolioChartFragment.newInstance(id, values, transitionNames);
    setupSharedTransitions(newFrag, currentFrag, exitTransition, enterTransition);

    transaction.replace(R.id.fragment_container, newFrag, "frc").addToBackStack(null).commit();
  }

  /**
   * Opens the editor with the same fade-and-move animation as the other detail screens; views may
   * hold null slots, which are passed on as null transition names.
   */
  private void showEditFragment(PortfolioOperation operation, int position, View[] views) {

    FragmentManager fm = getSupportFragmentManager();
    Fragment currentFrag = fm.findFragmentById(R.id.fragment_container);
    FragmentTransaction transaction = fm.beginTransaction();
    Fade enterTransition = new Fade();
    Fade exitTransition = new Fade();

    String[] transitionNames = prepareTransitions(transaction, views, enterTransition, exitTransition);

    EditInvestmentFragment newFrag = EditInvestmentFragment.newInstance(operation, position, transitionNames);
    setupSharedTransitions(newFrag, currentFrag, exitTransition, enterTransition);

    transaction.replace(R.id.fragment_container, newFrag, "fre").addToBackStack(null).commit();
  }

  private void showEntryFragment(View[] views, int id, PortfolioOperation operation) {
    replaceMainFragment(views, id, operation, false);
  }

  /**
   * Chooses among three cases. A null views array and no alarm means first launch: a plain replace
   * with no back-stack entry. An alarm launch adds a blank "inv0" list first, then replaces it
   * with the target and puts that on the back stack. Otherwise a shared-element transition is
   * used.
   */
  private void replaceMainFragment(View[] views, int id, PortfolioOperation operation,
      boolean fromAlarm) {
    if (views == null || fromAlarm) {
      if (fromAlarm) {
        // The blank list sits under the target, so pressing back from the alarm-opened portfolio
        // lands on the main list instead of closing the activity.
        InvestmentFragment blankFrag = InvestmentFragment.newInstance(0, null, null);
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, blankFrag,
            buildFragmentTag(0, null)).commit();
      }
      InvestmentFragment frag = InvestmentFragment.newInstance(id, operation, null);
      // Id 0 is the main list and appears without animation; any other id slides in through the
      // helper's animated transaction.
      FragmentTransaction transaction = id == 0 ? getSupportFragmentManager().beginTransaction() :
          AppUtils.beginAnimatedTransaction(ActivityMain.this);
      transaction.replace(R.id.fragment_container, frag, buildFragmentTag(id, operation));
      // At first launch this is false, so the initial list is not on the back stack and back
      // leaves the activity.
      if (views != null || fromAlarm) {
        transaction.addToBackStack(null);
      }
      transaction.commit();
    } else {
      // Shared-element path, used when a list item passed its views.
      FragmentManager fm = getSupportFragmentManager();
      FragmentTransaction transaction = fm.beginTransaction();
      Fragment currentFrag = fm.findFragmentById(R.id.fragment_container);
      Fade enterTransition = new Fade();
      Fade exitTransition = new Fade();

      String[] transitionNames = prepareTransitions(transaction, views, enterTransition, exitTransition);
      InvestmentFragment newFrag = InvestmentFragment.newInstance(id, operation, transitionNames);
      setupSharedTransitions(newFrag, currentFrag, exitTransition, enterTransition);
      transaction.replace(R.id.fragment_container, newFrag, buildFragmentTag(id, operation)).addToBackStack(null).commit();
    }
  }

  /**
   * Restarts the intro timer: it resets screenOnSince to now, drops any pending callback so only
   * one timer is active, and posts showIntroFragment after delay ms.
   */
  private void scheduleIntroFragment(long delay) {
    screenOnSince = System.currentTimeMillis();
    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
    }
    // Bound to the calling thread's Looper; all callers run on the main thread.
    handler = new Handler(Looper.myLooper());
    handler.postDelayed(this::showIntroFragment, delay);
  }

  /**
   * Does nothing when AppUtils.shouldShowAd() is false; otherwise it marks an ad as pending and
   * starts loading one.
   */
  private void prepareInterstitial() {
    if (!AppUtils.shouldShowAd()) return;
    interstitialPending = true;
    loadInterstitialAd();
  }

  /**
   * Skips loading while a loaded ad is still held. The field is cleared when the ad is shown or
   * dismissed, so each shown ad allows exactly one later load.
   */
  private void loadInterstitialAd() {
    if (interstitialAd != null) return;
    try {
      AdRequest adRequest = new AdRequest.Builder().build();
      InterstitialAd.load(ActivityMain.this, getString(R.string.interstitial_detall),
          adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitial) {
              interstitialAd = interstitial;
              // Clearing the reference on both show and dismiss lets onBackPressed skip a stale ad
              // and lets loadInterstitialAd fetch a new one.
              interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                  interstitialAd = null;
                }

                @Override
                public void onAdShowedFullScreenContent() {
                  interstitialAd = null;
                }
              });
            }
          });
    } catch (Exception e) {
      // A failure to start the load is only logged; interstitialAd stays null, so no ad is shown
      // on back.
      AppUtils.logError(e);
    }
  }

  /**
   * Loads nothing until RateDialog.checkDaysElapsed reports true; the view stays in its container
   * but empty.
   */
  private void loadBannerAd(@NonNull AdView adView) {
    // The size must be set before loadAd, and it is computed from the current orientation's width.
    if (!RateDialog.checkDaysElapsed(ActivityMain.this)) return;
    AdRequest adRequest = new AdRequest.Builder().build();
    adView.setAdSize(computeAdSize(ActivityMain.this));
    try {
      adView.loadAd(adRequest);
    } catch (Exception e) {
      AppUtils.logError(e);
    }
  }

  /**
   * Waits for the wallets LiveData to deliver a non-empty list, shows the name dialog once with
   * that list, then unregisters itself. An empty list leaves the observer attached until data
   * arrives or the activity is destroyed.
   */
  private void showCartNameDialog(int id) {
    LiveData<List<PortfolioEntry>> wallets = viewModel.getWallets();
    wallets.observe(ActivityMain.this, new Observer<List<PortfolioEntry>>() {

      @Override
      public void onChanged(List<PortfolioEntry> portfolioEntries) {
        if (!portfolioEntries.isEmpty()) {
          CartNameDialog dialog = new CartNameDialog();
          Bundle data = new Bundle();
          FragmentManager fm = getSupportFragmentManager();
          // Id 0 means a new portfolio, so "argse" is left out and the dialog sees no id to edit.
          if (id != 0) {
            data.putInt("argse", id);
          }
          // Copied into an ArrayList because putSerializable needs a Serializable list.
          data.putSerializable("argsc", new ArrayList<>(portfolioEntries));
          dialog.setArguments(data);
          dialog.show(fm, "dialog");
          wallets.removeObserver(this);
        }
      }
    });
  }

  /**
   * Dialog type 1; its positive result in onDialogResult clears the push id and shows this dialog
   * again, now with the value from getOrCreatePushId.
   */
  private void showSyncCodeDialog() {
    ConfirmDialog dialog = ConfirmDialog.newInstance(1, getString(R.string.sincr_titulo),
        getString(R.string.sincr_msj, AppUtils.getOrCreatePushId()), "", null);
    dialog.show(getSupportFragmentManager(), "dialog");
  }

  /**
   * Dialog type 3; wid rides along as the dialog's data and comes back as the Serializable in
   * onDialogResult.
   */
  private void showDeleteCartDialog(int wid) {
    ConfirmDialog dialog = ConfirmDialog.newInstanceWithIcon(3, getString(R.string.elim_cart_tit),
        getString(R.string.elim_cart_descr), null, null, wid, R.drawable.ic_warning);
    dialog.show(getSupportFragmentManager(), "dialog");
  }

  private void showScreenOnDialog() {
    ConfirmDialog dialog = ConfirmDialog.newInstance(2, getString(R.string.pant_enc_titulo),
        getString(R.string.pant_enc_msj), null, null);
    dialog.show(getSupportFragmentManager(), "dialog");
  }

  /**
   * Pairs the two fades across both fragments so forward and back navigation use the same
   * animations. A 300 ms move is used for shared views in both directions.
   */
  private void setupSharedTransitions(Fragment newFrag, Fragment currentFrag,
      Fade exitTransition, Fade enterTransition) {
    currentFrag.setExitTransition(exitTransition);
    newFrag.setReturnTransition(exitTransition);
    newFrag.setEnterTransition(enterTransition);
    currentFrag.setReenterTransition(enterTransition);
    TransitionSet transitions = new TransitionSet();
    Transition changeBounds = TransitionInflater.from(ActivityMain.this)
        .inflateTransition(android.R.transition.move);
    transitions.addTransition(changeBounds);
    transitions.setDuration(300);
    newFrag.setSharedElementEnterTransition(transitions);
    // Both fragments hold their enter transition until startPostponedEnterTransition is called on
    // them, so shared views move only after the target layout exists.
    newFrag.postponeEnterTransition();
    currentFrag.setSharedElementReturnTransition(transitions);
    currentFrag.postponeEnterTransition();
  }

  /**
   * Sets up the fades and registers each non-null view as a shared element under its own
   * transition name. It returns the names in the same positions as views so the new fragment can
   * assign them to matching views.
   */
  private String[] prepareTransitions(FragmentTransaction transaction, View[] views,
      Fade enterTransition, Fade exitTransition) {
    // The fade-out runs 0 to 150 ms and the fade-in 150 to 300 ms, back to back, matching the 300
    // ms shared move.
    exitTransition.setDuration(150);
    enterTransition.setDuration(150);
    enterTransition.setStartDelay(150);
    // Reordering must be allowed for postponed shared-element transitions to run correctly.
    transaction.setReorderingAllowed(true);
    String[] transitionNames = new String[views.length];
    for (int i = 0; i < views.length; ++i) {
      if (views[i] != null) {
        String transitionName = views[i].getTransitionName();
        // Shared views are excluded from both fades so only the move transition animates them.
        exitTransition.excludeTarget(transitionName, true);
        enterTransition.excludeTarget(transitionName, true);
        transitionNames[i] = transitionName;
        transaction.addSharedElement(views[i], transitionName);
      } else {
        // A null slot keeps later entries at their original indexes.
        transitionNames[i] = null;
      }
    }
    return transitionNames;
  }

  private Intent createInviteIntent() {
    Intent shareIntent = new Intent();
    shareIntent.setAction(Intent.ACTION_SEND);
    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_friends));
    shareIntent.setType("text/plain");
    return Intent.createChooser(shareIntent, getString(R.string.action_invite_friends_title));
  }

  /**
   * Handles results from the confirm dialogs by type. 1 regenerates the sync code, 2 turns
   * keep-screen-on on, 3 deletes the wallet whose id is in data, and 6 opens the store page.
   * Negative answers and other types do nothing.
   */
  @Override
  public void onDialogResult(int type, boolean ok, Serializable data) {
    if (type == 1) {
      if (ok) {
        // Clearing first makes the reshown dialog carry a fresh code from getOrCreatePushId.
        AppUtils.clearPushId();
        showSyncCodeDialog();
      }
    } else if (type == 2) {
      if (ok) {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        screenOnSince = System.currentTimeMillis();

        screenOnMenuItem.setIcon(R.drawable.ic_menu_visible_off);

        // The repeating intro timer is only started when AppUtils.isPacExpiredNow() is true.
        if (AppUtils.isPacExpiredNow()) {
          scheduleIntroFragment(autoOffDelayMillis);
        }
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "si");
        analytics.logEvent("pantalla_encendida", bundle);
      }
    } else if (type == 3) {
      if (ok) {
        // Type 3 dialogs are created with the wallet id as data, so this cast receives an Integer.
        Integer wid = (Integer) data;
        viewModel.deleteWallet(wid).observe(ActivityMain.this, ActivityMain.this::showCartDeleteResult);
      }
    } else if (type == 6) {
      if (ok) {
        ActivityIni.openPlayStore(ActivityMain.this);
      }
    }
  }

  @Override
  public void onCloseOperation(PortfolioOperation operation) {
    // Opens the operation fragment under tag "frcp" with the animated transaction and no shared
    // elements; back returns to the list.
    OperationFragment frag = OperationFragment.newInstance(operation);
    AppUtils.beginAnimatedTransaction(ActivityMain.this)
        .replace(R.id.fragment_container, frag, "frcp").addToBackStack(null).commit();
  }

  @Override
  public void onOpenSummary(View[] views, PortfolioOperation operation) {
    showEntryFragment(views, operation.getCartera(), operation);
  }

  @Override
  public void onAddInvestment(View[] views, int wid) {
    // A new operation starts with one unit and the chosen wallet. A regular wallet id is also used
    // as the type; any other id falls back to type 1.
    PortfolioOperation operation = new PortfolioOperation();
    operation.setCartera(wid);
    operation.setPosis(1);
    if (PortfolioEntry.isRegularId(wid)) {
      operation.setType(wid);
    } else {
      operation.setType(1);
    }
    showEditFragment(operation, 0, views);
  }

  @Override
  public void onEditOperation(View[] views, PortfolioOperation operation, int position) {
    showEditFragment(operation, position, views);
  }

  @Override
  public void onOpenPortfolio(View[] views, int id) {
    showEntryFragment(views, id, null);
  }

  @Override
  public void addPortfolio() {
    showCartNameDialog(0);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {

    // 4: export destination chosen, 5: CSV file to import chosen
    if (requestCode == 4 && resultCode == RESULT_OK) {
      // A cancelled picker or an empty result is ignored.
      if (resultData != null && resultData.getData() != null) {
        CsvHandler csvHandler = new CsvHandler(ActivityMain.this);
        csvHandler.exportDatabaseToCSVFile(resultData.getData());
      }
    } else if (requestCode == 5 && resultCode == RESULT_OK) {
      if (resultData != null && resultData.getData() != null) {
        CsvHandler csvHandler = new CsvHandler(ActivityMain.this);
        csvHandler.importCsvToDatabase(resultData.getData());
      }
    }
    // Called after the local handling so fragments that started their own requests still get their
    // results.
    super.onActivityResult(requestCode, resultCode, resultData);
  }

  @Override
  public void onBackPressed() {
    FragmentManager fm = getSupportFragmentManager();
    Fragment currentFragment = fm.findFragmentById(R.id.fragment_container);
    // The interstitial appears only when leaving a details or chart screen and an ad is already
    // loaded; back navigation then continues normally.
    if (interstitialAd != null &&
            (currentFragment instanceof DetailsFragment || currentFragment instanceof PortfolioChartFragment)) {
      interstitialAd.show(ActivityMain.this);
      interstitialPending = false;
    }
    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_main);
    Toolbar toolbar = findViewById(R.id.toolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);
    }

    viewModel = new ViewModelProvider(this).get(MainViewModel.class);

    if (savedInstanceState != null) {
      // After recreation the screen-on state comes back from "bpe"; the keep-screen-on flag is set
      // again because a new window does not carry it over.
      screenOnSince = savedInstanceState.getLong("bpe");
      if (screenOnSince > 0) {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Remaining time of the current period. For example, a start 120000 ms ago with the 300000
        // ms default gives a delay of 180000 ms, and the timer resumes from there.
        long delay = screenOnSince + autoOffDelayMillis - System.currentTimeMillis();
        if (delay >= 0) {
          scheduleIntroFragment(delay);
        }
      }
      // A pending interstitial from before recreation is reloaded so it is still ready when back
      // is pressed.
      if (savedInstanceState.getBoolean("bli")) {
        loadInterstitialAd();
      }
    } else {
      // Only on a fresh start is the first fragment placed; after recreation the fragment manager
      // restores the existing stack.
      Intent data = getIntent();
      int id = data.getIntExtra("com.bratafen.misacciones.data2", 0);
      String fromAlarm = data.getStringExtra("com.bratafen.misacciones.from");
      // The portfolio id comes from the "com.bratafen.misacciones.data2" extra, 0 when absent. The
      // alarm path is taken only when the "from" extra equals "canal1".
      replaceMainFragment(null, id, null, fromAlarm != null && fromAlarm.equals("canal1"));
      // Shortcuts are rebuilt once per fresh launch, not on every recreation.
      viewModel.rebuildShortcuts();
    }

    // The banner view is created and attached only when AppUtils.isPacExpiredNow() is true;
    // bannerAd stays null otherwise, so the lifecycle methods skip it.
    if (AppUtils.isPacExpiredNow()) {
      FrameLayout adContainer = findViewById(R.id.adView);
      bannerAd = new AdView(this);
      bannerAd.setAdUnitId(getString(R.string.banner_main_id));
      adContainer.addView(bannerAd);
      loadBannerAd(bannerAd);
    }

    // analytics is read by onDialogResult and the screen-on menu action, so it must be set before
    // either can run.
    analytics = FirebaseAnalytics.getInstance(this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_main, menu);

    screenOnMenuItem = menu.findItem(R.id.action_encendido);
    // The icon reflects the restored state; screenOnMenuItem is kept so onDialogResult can change
    // it later.
    if (screenOnSince > 0) {
      screenOnMenuItem.setIcon(R.drawable.ic_menu_visible_off);
    } else {
      screenOnMenuItem.setIcon(R.drawable.ic_menu_visible_on);
    }

    return true;
  }

  @Override
  public void onDestroy() {
    if (bannerAd != null) {
      bannerAd.destroy();
    }
    // Cancels the pending intro callback so it cannot touch this activity after it is destroyed.
    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
    }
    MyFcmService.launchTopicOnCloseVerification();
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == R.id.action_agregar) {
      try {
        InvestmentFragment investmentFragment = (InvestmentFragment)
            getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Id 0 and empty views are the defaults when the container does not show a non-empty
        // portfolio list. If the container holds another fragment type, the cast throws, the catch
        // logs it and no editor opens.
        int portfolioId = 0;
        View[] views = new View[3];
        // A portfolio is preselected only when the list has items and its type is not 0.
        if (investmentFragment.emptyText.getVisibility() != View.VISIBLE && investmentFragment.type != 0) {
          portfolioId = investmentFragment.type;
          // The type label goes into slot 1 for regular ids and slot 0 otherwise. This decides
          // which transition name position the editor receives.
          if (PortfolioEntry.isRegularId(investmentFragment.type)) {
            views[1] = investmentFragment.typeText;
          } else {
            views[0] = investmentFragment.typeText;
          }
        }
        PortfolioOperation operation = new PortfolioOperation();
        operation.setCartera(portfolioId);
        operation.setPosis(1);
        if (PortfolioEntry.isRegularId(portfolioId)) {
          operation.setType(portfolioId);
        } else {
          operation.setType(1);
        }
        showEditFragment(operation, 0, views);

      } catch (Exception e) {
        AppUtils.logError(e);
      }
      return true;
    }

    if (id == R.id.action_encendido) {
      // Tapping while the mode is on turns it off at once: it clears the flag, resets
      // screenOnSince to 0, cancels the timer and logs "no". When the mode is off, it only asks
      // first, and the dialog result turns it on.
      if (screenOnSince > 0) {
        screenOnSince = 0;
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        item.setIcon(R.drawable.ic_menu_visible_on);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "no");
        analytics.logEvent("pantalla_encendida", bundle);
        if (handler != null) {
          handler.removeCallbacksAndMessages(null);
        }
        Toast.makeText(this, R.string.pant_enc_toast, Toast.LENGTH_SHORT).show();
      } else {
        showScreenOnDialog();
      }
      return true;
    }

    if (id == R.id.action_ir_a_face) {
      try {
        String uri = "https://www.facebook.com/example.page";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        startActivity(intent);
      } catch (ActivityNotFoundException e) {
        // Without an app that handles ACTION_VIEW for the URI, a toast is shown and the error
        // logged.
        Toast.makeText(this, R.string.no_browser, Toast.LENGTH_LONG).show();
        AppUtils.logError(e);
      }
      return true;
    }

    if (id == R.id.action_settings) {
      SettingsFragment frag = new SettingsFragment();
      AppUtils.beginAnimatedTransaction(ActivityMain.this).replace(R.id.fragment_container, frag)
          .addToBackStack(null).commit();
      return true;
    }

    if (id == R.id.action_mostrar_codigo_sincr) {
      showSyncCodeDialog();
      return true;
    }

    if (id == R.id.action_delete_all) {
      DeleteAllDialog dialog = DeleteAllDialog.newInstance(null);
      dialog.show(getSupportFragmentManager(), "dialog");
      return true;
    }

    if (id == R.id.action_csv_export) {
      CsvHandler csvHandler = new CsvHandler(ActivityMain.this);
      // Request code 4 comes back to onActivityResult with the chosen destination URI.
      csvHandler.exportDatabaseToCsv(4);
      return true;
    }

    if (id == R.id.action_csv_import) {
      // The picker allows any text MIME type; the result arrives with request code 5.
      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("text/*");

      startActivityForResult(intent, 5);
      return true;
    }

    if (id == R.id.action_invite_friends) {
      Intent intent = createInviteIntent();
      if (intent != null) {
        startActivity(intent);
      }
      return true;
    }

    if (id == R.id.reset_cotiz) {
      AppUtils.registerFcmListener(ActivityMain.this);
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // The banner and the IronSource SDK are paused and resumed with the activity.
    if (bannerAd != null) {
      bannerAd.pause();
    }
    IronSource.onPause(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    if (bannerAd != null) {
      bannerAd.resume();
    }
    IronSource.onResume(this);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // These keys are read back in onCreate: "bpe" holds the screen-on start (0 when off) and "bli"
    // holds whether an interstitial was pending.
    outState.putLong("bpe", screenOnSince);
    outState.putBoolean("bli", interstitialPending);
  }

  /**
   * delete leads to the delete confirmation. Otherwise the portfolio name dialog opens with the
   * wallet id.
   */
  @Override
  public void onPortfolioAction(int wallId, boolean delete) {
    if (delete) {
      showDeleteCartDialog(wallId);
    } else {
      showCartNameDialog(wallId);
    }
  }

  @Override
  public void onOpenOperation(View[] views, int operationId, boolean isOpen) {
    // Starts loading an interstitial so one may be ready when back is pressed from the details
    // screen.
    prepareInterstitial();

    FragmentManager fm = getSupportFragmentManager();
    Fragment currentFrag = fm.findFragmentById(R.id.fragment_container);
    FragmentTransaction transaction = fm.beginTransaction();
    Fade enterTransition = new Fade();
    Fade exitTransition = new Fade();

    String[] transitionNames = prepareTransitions(transaction, views, enterTransition, exitTransition);

    DetailsFragment newFrag = DetailsFragment.newInstance(operationId, isOpen, transitionNames);
    setupSharedTransitions(newFrag, currentFrag, exitTransition, enterTransition);

    transaction.replace(R.id.fragment_container, newFrag, "frd").addToBackStack(null).commit();
  }

  @Override
  public void onValuesReady(int id, double[] values, View[] views) {
    showChartFragment(id, values, views);
  }

  @Override
  public void onFinished(int resultCode, int dataParam2, int dataParam1) {
    FragmentManager fm = getSupportFragmentManager();
    // The intro fragment was added under tag "ini"; it is removed if still present.
    InterstitialFragment intro = (InterstitialFragment) fm.findFragmentByTag("ini");
    if (intro != null) {
      intro.removeSelf();
    }
    // Every finished intro restarts the full delay, so the intro returns every autoOffDelayMillis
    // while the timer is active.
    scheduleIntroFragment(autoOffDelayMillis);
  }
}
