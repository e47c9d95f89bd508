/*
 * Runs the app's startup screen. On first creation it checks that the installed version meets a
 * stored minimum and that Google Play Services is usable. It then routes on the "from" extra: it
 * shows a message dialog, imports synced investment rows from the intent extras into
 * ExcelSyncTask, or adds the InterstitialFragment. Dialogs report back through onDialogResult by
 * request code (2 to 5), and every path that continues ends in onFinished, which starts
 * ActivityMain in a cleared task.
 */
package com.bratafen.misacciones;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ironsource.mediationsdk.IronSource;

import androidx.appcompat.app.AppCompatActivity;

import app.coins.AppUtils;
import app.coins.TaskGetConfig;
import app.coins.ExcelSyncTask;
import app.coins.NotificationHelper;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ActivityIni extends AppCompatActivity implements InterstitialFragment.OnFinishedListener, ConfirmDialog.DialogResultListener {
    // Type codes of 10 and above are translated to their current type id
    private static final Map<Integer, Integer> typeMap = new HashMap<Integer, Integer>() {{
            put(10, 1);
            put(15, 3);
            put(30, 6);
            put(35, 5);
            put(36, 4);
            put(20, 2);
            put(90, 8);
    }};
    /**
     * Returns 0 when the package info cannot be read, and checkRequirements treats 0 as failing
     * the version check.
     */
    static int getVersionCode(Context ctx){
        PackageInfo info = null;
		try {
			info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
            AppUtils.logError(e);
		}
        return info != null? info.versionCode : 0;
    }
    /**
     * Returns true only when the version code is at least minVersion and Play Services reports
     * SUCCESS; otherwise it shows a dialog or toast and returns false. For example, minVersion 5
     * with version code 4 shows the request-code-2 dialog, whose result finishes the activity.
     */
    private boolean checkRequirements(int minVersion) {
        try {
            int currversion = getVersionCode(this);
            if (currversion == 0 || currversion < minVersion) {
                ConfirmDialog.newInstance(2, getString(R.string.txt_vers_app_tit), getString(R.string.minima_version), getString(R.string.positive_button), null).show(getSupportFragmentManager(), "dialog");
                return false;
            }
            final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            final int available = apiAvailability.isGooglePlayServicesAvailable(this);
            if(available != ConnectionResult.SUCCESS) {
                if(apiAvailability.isUserResolvableError(available)) {
                    // Request code 1 matches the check in onActivityResult, where RESULT_CANCELED
                    // prompts the user to install Play Services.
                    apiAvailability.getErrorDialog(this, available, 1).show();
                } else {
                    Toast.makeText(this.getApplicationContext(), R.string.playservices_unsupported, Toast.LENGTH_LONG).show();
                }
                return false;
            }
            return true;
        } catch (Exception e) {
            Toast.makeText(this.getApplicationContext(), R.string.playservices_unsupported, Toast.LENGTH_LONG).show();
            AppUtils.logError(e);
            return false;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ini);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        MyFcmService.launchFcmTopicsVerification();
        // Mobile Ads is initialised only when isPacExpired returns true; an exception here is
        // logged and onCreate continues.
        boolean checkPac = AppUtils.isPacExpired(prefs);
        if(checkPac){
            try {
                MobileAds.initialize(this);
            }catch (Exception e){
                AppUtils.logError(e);
            }
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        // "vam" defaults to 1, and that default also triggers a config refresh, as does an empty
        // "p_u_l". With nothing stored, minVersion is 1, TaskGetConfig runs, and any readable
        // version code passes the check.
        int minVersion = prefs.getInt("vam", 1);
        if(minVersion == 1  || prefs.getString("p_u_l", "").isEmpty()){
            new TaskGetConfig().actualizar();
        }
        // On recreation savedInstanceState is non-null, so checkRequirements is not called and the
        // whole routing block is skipped, which keeps dialogs and the fragment from being added
        // again here.
        final boolean firstRun = savedInstanceState == null;
        final boolean chequeo = firstRun && checkRequirements(minVersion);
        if (chequeo) {
            final Intent intent = getIntent();
            String from = intent.getStringExtra("com.bratafen.misacciones.from");
            // A switch on a null String throws NullPointerException, so a missing extra is mapped
            // to "" and reaches the default branch.
            if(from == null){
                from = "";
            }
            boolean requestAd = true;
            switch (from) {
                case "canal2_1":
                    ConfirmDialog.newInstance(5, getString(R.string.app_name), intent.getStringExtra("com.bratafen.misacciones.data1"), "", null ).show(getSupportFragmentManager(), "dialog");
                    break;
                case "canal3":
                    // A true data1 flag imports straight away through onDialogResult(3, true,
                    // null), skipping the confirmation dialog.
                    if (intent.getBooleanExtra("com.bratafen.misacciones.data1", false)) {
                        NotificationHelper.cancelSyncNotification(this);
                        onDialogResult(3, true, null);
                    } else {
                        // A "como" value of "E" selects the delete wording, and importSyncData
                        // later passes the same test to ExcelSyncTask.
                        boolean elimina = "E".equals(intent.getExtras().getString("como"));
                        ConfirmDialog.newInstance(3, getString(R.string.sincr_titulo), getString(R.string.msg_sincr, getString(elimina? R.string.msg_sincr_elim : R.string.msg_sincr_agreg)), null, null ).show(getSupportFragmentManager(), "dialog");
                    }
                    break;
                case "canal1":
                    // Falls through into default with requestAd false, so the fragment is created
                    // with a null ad unit.
                    requestAd = false;
                default:
                    NotificationHelper.cancelStopNotification();
                    showIniFragment(requestAd);
                    break;
            }
            // With readAgain false, the XML defaults are written only if they have not been
            // applied before.
            PreferenceManager.setDefaultValues(this, R.xml.preferencias, false);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                NotificationHelper.createNotificationChannels(this);
            }
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        IronSource.onPause(this);
    }
    @Override
    public void onResume() {
        super.onResume();
        IronSource.onResume(this);
    }
    @Override
    public void onFinished(int resultCode, int itemId, int tipo) {
        // A result of 200 signals a normal finish with no toast; 2 or below reports a connection
        // error, and any other value reports an init error.
        if (resultCode <= 2) {
            Toast.makeText(this.getApplicationContext(), R.string.error_conex, Toast.LENGTH_LONG).show();
        } else if (resultCode != 200) {
            Toast.makeText(this.getApplicationContext(), R.string.error_ini, Toast.LENGTH_LONG).show();
        }
        Intent intent = new Intent(this, ActivityMain.class);
        // The item and type extras are forwarded only when itemId is at least 1, so
        // onFinished(200, 0, 0) opens the main screen plainly.
        if(itemId >= 1){
            intent.putExtra("com.bratafen.misacciones.from", "canal1").putExtra("com.bratafen.misacciones.data2", itemId).putExtra("com.bratafen.misacciones.data1", tipo);
        }
        // NEW_TASK with CLEAR_TASK removes this activity from the back stack, so Back from the
        // main screen does not return here. For example, onFinished(1, 7, 3) shows the
        // connection-error toast and opens ActivityMain with data2 7 and data1 3.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_CANCELED from the Play Services error dialog only shows the install hint; the
        // activity stays open.
        if(requestCode == 1 && resultCode == RESULT_CANCELED){
            Toast.makeText(this.getApplicationContext(), R.string.playservices_install, Toast.LENGTH_SHORT).show();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onDialogResult(int requestCode, boolean positiveResult, Serializable data) {
        // The version dialog always closes this activity, and a positive answer also opens the
        // store listing.
        if(requestCode == 2){
            finish();
            if(positiveResult) {
                openPlayStore(this);
            }
        }else if(requestCode == 5){
            onFinished(200, 0, 0);
        }else if(requestCode == 3){
            // A positive answer imports the rows. A non-zero result is a string resource id shown
            // in dialog 4, whose answer adds the fragment without an ad. A negative answer or a
            // successful import adds the fragment with an ad.
            if(positiveResult){
                final int result = importSyncData();
                if(result > 0){
                    ConfirmDialog.newInstance(4, getString(R.string.sincr_error_titulo), getString(result), null, "" ).show(getSupportFragmentManager(), "dialog");
                    return;
                }
            }
            showIniFragment(true);
        }else if(requestCode == 4){
            showIniFragment(false);
        }
    }
    /**
     * Returns 0 on success or a string resource id describing the failure. Each remaining extra is
     * a pipe-separated row: 0 symbol, 1 type code, 2 start time, 3 to 7 quantity, price,
     * commission, sl and sg, 8 the value passed to TYPES.create, 9 divid, and optionally 10 to 12
     * the end time, end price and end commission.
     */
    private int importSyncData() {
        int cant = 0;
        int result = 0;
        // Locale.US parsing expects '.' as the decimal mark and ',' for grouping, so "1,234.5"
        // yields 1234.5.
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        Bundle bundle = getIntent().getExtras();
        // Removing the routing extras and "como" leaves only row entries for the loop below.
        bundle.remove("com.bratafen.misacciones.from");
        bundle.remove("com.bratafen.misacciones.data1");
        String como = bundle.getString("como");
        bundle.remove("como");
        List<Investment> lista = new ArrayList<>();
        boolean newFormat = true;
        String[] elementos;
        // Any row that throws, for example from a short array or a bad number, is logged and
        // skipped while the other keys are still processed.
        for (String key : bundle.keySet()) {
            try {
                elementos = bundle.getString(key).split("\\|");
                Investment investment;
                // A numeric symbol below 100 means the payload is invalid
                if(newFormat){
                    try{
                        if(Integer.parseInt(elementos[0]) < 100){
                            return R.string.sincr_error_msj;
                        }
                    }catch (Exception es){
                        // Once one symbol fails to parse as an integer, newFormat stays false and
                        // later rows skip the numeric-symbol check.
                        newFormat = false;
                    }
                }
                int posis = Integer.parseInt(elementos[8]);
                investment = Investment.TYPES.create( posis );
                investment.setSimbolo(elementos[0].toUpperCase(Locale.US).trim());
                int type = Integer.parseInt(elementos[1]);
                // Codes below 10 are used as they are. A code such as 36 becomes 4, while a code
                // of 10 or above missing from typeMap fails when unboxed and drops that row.
                if(type >= 10){
                    type = typeMap.get(type);
                }
                investment.setType(type);
                investment.setCartera(type);
                investment.setFechaIni(Long.parseLong(elementos[2]));
                investment.setCant(nf.parse(elementos[3]).doubleValue());
                investment.setPrecioIni(nf.parse(elementos[4]).doubleValue());
                investment.setComisIni(nf.parse(elementos[5]).doubleValue());
                investment.setSl(nf.parse(elementos[6]).doubleValue());
                investment.setSg(nf.parse(elementos[7]).doubleValue());
                investment.setDivid(nf.parse(elementos[9]).doubleValue());
                // Any row longer than 10 fields must carry all three closing fields; a length of
                // 11 or 12 throws and the row is skipped.
                if(elementos.length > 10){
                    investment.setFechaFin(Long.parseLong(elementos[10]));
                    investment.setPrecioFin(nf.parse(elementos[11]).doubleValue());
                    investment.setComisFin(nf.parse(elementos[12]).doubleValue());
                }
                lista.add(investment);
            } catch (Exception e) {
                AppUtils.logError(e);
            }
        }
        // Rows are synced only when at least one parsed; the toast then reports the count. Zero
        // rows returns sincr_error_sin_datos to onDialogResult.
        cant = lista.size();
        if(cant > 0){
            new ExcelSyncTask("E".equals(como) ).syncRows(lista);
            String msj = getString(R.string.cant_sincr, cant) ;
            Toast.makeText(this.getApplicationContext(), msj, Toast.LENGTH_SHORT).show();
        }else{
            result = R.string.sincr_error_sin_datos;
        }
        return result;
    }
    private void showIniFragment(boolean requestAd) {
        FragmentManager fm = getSupportFragmentManager();
        // A fragment is added only when none tagged "ini" exists, so repeated calls do not stack
        // fragments. A false requestAd passes a null ad unit id.
        InterstitialFragment fragment = (InterstitialFragment) fm.findFragmentByTag("ini");
        if (fragment == null) {
            fragment = InterstitialFragment.newInstance(requestAd? getString(R.string.interstitial_ini): null);
            fm.beginTransaction().add(R.id.fragment_container, fragment, "ini").commit();
        }
    }
    /**
     * Tries the market: URI first and falls back to the web listing when no activity handles it.
     */
    static void openPlayStore(Context ctx){
        final String appPackageName = ctx.getPackageName();
        try {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }
}
