package com.bratafen.misacciones

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.coins.AppUtils
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import java.util.Date

/** Internal helper class to load and show an app open ad.  */
class AppOpenAdManager(private val myApplication: MyApp) :
    Application.ActivityLifecycleCallbacks {

    /**
     * Cleared once the ad shows, so a loaded ad is shown at most once.
     */
    var appOpenAd: AppOpenAd? = null
    private var currentActivity: Activity? = null

    /**
     * Keep track of the time that the app open ad was loaded.
     */
    private var loadTime: Long = 0
    /**
     * Reassigned on every request; the previous callback may still be delivered.
     */
    private lateinit var loadCallback: AppOpenAd.AppOpenAdLoadCallback
    private var pendingShow = false

    init {
        // Registration lets the manager track whether an ActivityIni is visible, so the end of an
        // ad can be reported to it.
        myApplication.registerActivityLifecycleCallbacks(this)
    }

    /** Request an ad. */
    private fun requestAd() {
         try {
            // Have unused ad, no need to fetch another.
            if (isAdAvailable()) {
                return
            }
            loadCallback =
                object : AppOpenAd.AppOpenAdLoadCallback() {
                    /**
                     * Called when an app open ad has loaded.
                     *
                     * @param ad the loaded app open ad.
                     */
                    override fun onAdLoaded(ad: AppOpenAd) {
                        // Load time feeds isAdFresh; an ad older than four hours is treated as
                        // missing.
                        loadTime = Date().time
                        appOpenAd = ad
                        appOpenAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                                override fun onAdDismissedFullScreenContent() {
                                    isShowingAd = false
                                    // The ini fragment is notified on dismissal or failure so it
                                    // can continue whether the ad ran or not.
                                    notifyIniFragment()
                                }

                                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                    notifyIniFragment()
                                }

                                override fun onAdShowedFullScreenContent() {
                                    appOpenAd = null
                                    isShowingAd = true
                                    // The next ad is preloaded as soon as this one shows, so a
                                    // later open has one ready.
                                    requestAd()
                                    AppUtils.resetAdCounter()
                                }
                            }
                    }

                    /**
                     * Called when an app open ad has failed to load.
                     *
                     * @param loadAdError the error.
                     */
                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    }
                }
            val request = createAdRequest()
            AppOpenAd.load(
                    myApplication,
                    myApplication.getString(R.string.app_open_ads),
                    request,
                    AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                    loadCallback)
        }
        catch (e:Exception) {
            AppUtils.logError(e)
        }
    }

    /** Creates and returns ad request.  */
    private fun createAdRequest(): AdRequest {
        return AdRequest.Builder().build()
    }

    /** Shows the ad if one isn't already showing. */
    fun showAdIfAvailable( currentAct: Activity): Boolean {
        // Show only if no app open ad is showing and a fresh one is loaded.
        if (!isShowingAd && isAdAvailable()) {
            try {
                currentActivity = currentAct
                appOpenAd?.show(currentAct)
                return true
            }
            catch (e:Exception) {
                AppUtils.logError(e)
                return false
            }
        }
        // If the app open ad is not available yet, load the ad.
        if (!isAdAvailable()) {
            requestAd()
        }
        return false
    }

    /** Check if ad exists and can be shown.  */
    fun isAdAvailable(): Boolean {
        return appOpenAd != null && isAdFresh()
    }

    // A loaded ad is used only within four hours.
    private fun isAdFresh(): Boolean {
        val fourHoursInMillis = 4 * 60 * 60 * 1000L
        return (Date().time - loadTime < fourHoursInMillis)
    }

    private fun notifyIniFragment() {
        // Without a visible ActivityIni the notification is deferred until onActivityVisible sees
        // one.
        val currentAct0=currentActivity
        if (currentAct0==null) { // Se notifica cuando ActivityIni vuelva a estar visible
            pendingShow = true
            return
        }
        pendingShow = false
        // Only ActivityIni is ever stored in currentActivity, so this cast holds.
        val current=currentAct0 as ActivityIni
        val iniFragment = current.supportFragmentManager.findFragmentByTag("ini")
        if (iniFragment!=null) {
            (iniFragment as InterstitialFragment).notifyFinished()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Only ActivityIni is tracked; other activities leave the reference unchanged.
        if (activity is ActivityIni) {
            currentActivity = null
        }
    }

    /**
     * Started and resumed both call it; a pending notice is delivered once, because
     * notifyIniFragment clears pendingShow.
     */
    override fun onActivityStarted(activity: Activity) {
        onActivityVisible(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        onActivityVisible(activity)
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {
    }

    private fun onActivityVisible(activity: Activity) {
        if (activity is ActivityIni) {
            currentActivity = activity
            if (pendingShow) {
                notifyIniFragment()
            }
        }
    }

    companion object {
        private var isShowingAd = false
    }



}
