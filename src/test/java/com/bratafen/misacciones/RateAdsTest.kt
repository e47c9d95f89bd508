/*
 * Checks the rate-app prompt, the update notice and the ad requests by opening ActivityMain and
 * ActivityIni under Robolectric. The prompt's state lives in its own preferences file (the rate
 * property), read through the DAFL, LACO and DSHA keys. Each test seeds that file or the app
 * preferences, opens a screen with main or ini, and inspects dialogs by fragment tag, started
 * intents, or the ad views and requests. The dialog chains are answered by clicking buttons and
 * then calling settle, so their follow-up steps can run.
 */
package com.bratafen.misacciones

import android.app.AlertDialog
import android.content.Intent
import android.widget.FrameLayout
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rate-app prompt and update notice on the main screen, and the ad requests of splash and main. */
@RunWith(RobolectricTestRunner::class)
class RateAdsTest {
    private val rate get() = app.getSharedPreferences("com.bratafen.rateapp.rate", 0)
    private val market get() = "market://details?id=${app.packageName}"
    /**
     * Eleven days of milliseconds before now.
     */
    private val daysAgo11 get() = System.currentTimeMillis() - 11 * 86_400_000L

    @Before
    fun setUp() = freshDatabaseAndBackend()

    @Test
    fun ratePromptWaitsForLaunchCountAndDays() {
        rate.edit().putLong(LACO, 9).commit()
        // With no DAFL stored, the first check only stamps DAFL with the current time and shows
        // nothing, whatever LACO is.
        assertNull("days counted from the first check", main().supportFragmentManager.findFragmentByTag("dlgRateApp"))
        assertTrue(rate.getLong(DAFL, 0) > 0)

        rate.edit().putLong(DAFL, daysAgo11).putLong(LACO, 3).commit()
        // Each main() raises LACO by one. Going from 3 to 4 is still too early, while the next
        // launch, from 4 to 5, shows the prompt.
        assertNull("4th launch", main().supportFragmentManager.findFragmentByTag("dlgRateApp"))
        assertEquals(4L, rate.getLong(LACO, 0))
        assertEquals(app.getString(R.string.txt_rate), main().shownDialog("dlgRateApp").message)
    }

    @Test
    fun rateDialogsLeadToStoreOrFeedback() {
        // LACO 4 with DAFL 11 days back makes the very next main() show the prompt.
        rate.edit().putLong(DAFL, daysAgo11).putLong(LACO, 4).commit()
        val liked = answerRatePrompt(AlertDialog.BUTTON_POSITIVE, R.string.txt_rate_rate_app_store)
        assertEquals(market, shadowOf(liked).nextStartedActivity.dataString)
        assertTrue(rate.getBoolean(DSHA, false))
        // Once DSHA is set, the prompt never comes back.
        assertNull("never again", main().supportFragmentManager.findFragmentByTag("dlgRateApp"))

        rate.edit().putBoolean(DSHA, false).commit()
        // DSHA was reset above so that the prompt shows again for the negative path.
        val disliked = answerRatePrompt(AlertDialog.BUTTON_NEGATIVE, R.string.txt_rate_feedback)
        val chooser = shadowOf(disliked).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertArrayEquals(arrayOf("feedback@mail.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertTrue(rate.getBoolean(DSHA, false))
    }

    @Test
    fun agreeingToRateWithNoStoreAppKeepsTheAppRunning() {
        // With this set, Robolectric throws when no activity resolves the intent, so the market
        // link has no taker.
        shadowOf(app).checkActivities(true)
        rate.edit().putLong(DAFL, daysAgo11).putLong(LACO, 4).commit()
        // No activity is started, yet DSHA is still set and the test reaches its end.
        assertNull(shadowOf(answerRatePrompt(AlertDialog.BUTTON_POSITIVE, R.string.txt_rate_rate_app_store)).nextStartedActivity)
        assertTrue(rate.getBoolean(DSHA, false))
    }

    @Test
    fun updateNoticeWhenVauIsAboveTheInstalledVersion() {
        // vau 2 is above the installed version code.
        prefs.edit().putInt("vau", 2).commit()
        val main = main()
        val notice = main.shownDialog()
        assertEquals(app.getString(R.string.txt_vers_app_msg), notice.message)
        // That launch shows the notice instead of counting toward the rate prompt, so LACO stays
        // 0.
        assertEquals("no rate check on that launch", 0L, rate.getLong(LACO, 0))
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(market, shadowOf(main).nextStartedActivity.dataString)
        // The notice is not shown twice for the same vau, and the later launch counts again, so
        // LACO becomes 1.
        assertNull("once per version", main().supportFragmentManager.findFragmentByTag("dialog"))
        assertEquals(1L, rate.getLong(LACO, 0))
    }

    @Test
    fun adFreeExpiredAsksForBannerInterstitialAndAppOpenGetsNoneAndGoesOn() {
        // config already stored (no refresh to race p_a_i) and the ad counter due (8th launch)
        prefs.edit().putInt("vam", 0).putString("p_u_l", "https://api.example/logos/").putLong("pdaf", 7).commit()
        val ini = ini()
        // The splash fragment is tagged "ini". With pdaf due and no ad-free period, ads are on but
        // the timed ad is not used.
        val splash = ini.supportFragmentManager.findFragmentByTag("ini") as InterstitialFragment
        assertTrue(splash.adsEnabled && !splash.useTimedAd)
        val next = LaunchApp.waitForNextActivity(ini)!!
        val main = Robolectric.buildActivity(ActivityMain::class.java, next).setup().get()
        // The main screen then puts an AdView banner in its adView frame.
        assertTrue(main.findViewById<FrameLayout>(R.id.adView)!!.getChildAt(0) is AdView)

        prefs.edit().putInt("p_a_i", 1).commit() // the app-open ad on every day of the year
        // No app-open request is pending before the timed splash starts.
        assertNull(appOpenRequest())
        val timed = ini()
        val timedSplash = timed.supportFragmentManager.findFragmentByTag("ini") as InterstitialFragment
        assertTrue(timedSplash.adsEnabled && timedSplash.useTimedAd && !timedSplash.adShown)
        assertNotNull("app-open ad requested", appOpenRequest())
        // The ad never loads, but the splash still moves on to the next activity.
        assertNotNull(LaunchApp.waitForNextActivity(timed))
    }

    @Test
    fun adFreePeriodAsksForNoBanner() {
        prefs.edit().putLong("pac", System.currentTimeMillis() + 86_400_000L).commit()
        val main = main()
        // While "pac" is in the future, the banner frame stays empty.
        assertEquals(0, main.findViewById<FrameLayout>(R.id.adView)!!.childCount)
    }

    /** A main screen whose rate prompt is answered with [button], then the follow-up, which asks [followUp], with yes. */
    private fun answerRatePrompt(button: Int, followUp: Int): ActivityMain = main().also {
        // Clicking a button only queues the dialog's handling, so settle runs it before the
        // follow-up dialog is read.
        it.shownDialog("dlgRateApp").getButton(button).performClick()
        settle()
        val next = it.shownDialog()
        assertEquals(app.getString(followUp), next.message)
        next.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
    }

    /**
     * settle lets the rate check and any dialog from onCreate finish before the test looks.
     */
    private fun main(): ActivityMain = Robolectric.buildActivity(ActivityMain::class.java).setup().get().also { settle() }

    /** AppOpenAdManager keeps the callback of its last AppOpenAd.load in a private field. */
    private fun appOpenRequest(): Any? = AppOpenAdManager::class.java.getDeclaredField("loadCallback")
        .apply { isAccessible = true }.get((app as MyApp).appOpenAdManager)

    /**
     * Keys inside the rate preferences file. Tests write them before a launch and read them after.
     */
    companion object {
        const val DAFL = "com.bratafen.rateapp.dafl"
        const val LACO = "com.bratafen.rateapp.laco"
        const val DSHA = "com.bratafen.rateapp.dsha"
    }
}
