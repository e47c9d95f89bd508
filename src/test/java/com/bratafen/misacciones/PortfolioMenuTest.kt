/*
 * Robolectric tests for ActivityMain's toolbar menu that tap each item as a user would. They check
 * the effects: window flags and icons, an interstitial fragment shown on a timer, the preferences
 * and night mode the settings screen writes, and the intents started for sharing and for the
 * social page. Each test starts a new activity after setUp resets the database and backend. Timed
 * behaviour is driven by advancing the main looper's clock through ShadowLooper, so no test waits
 * in real time.
 */
package com.bratafen.misacciones

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.DialogFragment
import androidx.preference.ListPreference
import androidx.preference.SwitchPreferenceCompat
import coins.SettingsFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** The main menu of ActivityMain: keep the screen on, settings, invite friends, the social page. */
@RunWith(RobolectricTestRunner::class)
class PortfolioMenuTest {
    @Before
    fun setUp() = freshDatabaseAndBackend()

    /**
     * The default night mode is static, process-wide state, and the settings test sets it to
     * MODE_NIGHT_YES, so it is reset after every test to keep later tests from starting in dark
     * mode.
     */
    @After
    fun restoreTheme() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

    /**
     * setup() drives the activity through create, start, resume and visible, so the toolbar and
     * its menu exist when get() returns.
     */
    private fun startMain(): ActivityMain = Robolectric.buildActivity(ActivityMain::class.java).setup().get()

    private val ActivityMain.menu get() = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)!!.menu

    /** Taps an item of the toolbar's menu, as the user does. */
    private fun ActivityMain.tap(id: Int) = assertTrue(menu.performIdentifierAction(id, 0))

    /**
     * createdFromResId gives the drawable resource the icon was built from, so the on/off toggle
     * can be checked by resource id.
     */
    private fun ActivityMain.iconOf(id: Int) = shadowOf(menu.findItem(id).icon).createdFromResId

    @Test
    fun keepScreenOnShowsTheIntroEveryPeriodUntilTurnedOff() {
        val main = startMain()
        // Reads the private static field by reflection, so the timing below follows the activity's
        // own period; getLong(null) works only because the field is static.
        val period = ActivityMain::class.java.getDeclaredField("autoOffDelayMillis").apply { isAccessible = true }.getLong(null)
        // These are lambdas, not values, because the intro fragment comes and goes and must be
        // looked up again at each check.
        val intro = { main.supportFragmentManager.findFragmentByTag("ini") }
        // Infix calls bind tighter than !=, so this reads as (flags and FLAG_KEEP_SCREEN_ON) != 0.
        val keptOn = { main.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }

        // Turning the screen on first shows a confirmation dialog tagged "dialog", and the flag is
        // set only after its positive button.
        main.tap(R.id.action_encendido)
        val dialog = waitFor("dialog", advanceClock = true) { main.supportFragmentManager.findFragmentByTag("dialog") as? DialogFragment }
        (dialog.requireDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(keptOn())
        // While the screen is kept on, the item shows the "visible off" icon, which is the action
        // the next tap performs.
        assertEquals(R.drawable.ic_menu_visible_off, main.iconOf(R.id.action_encendido))
        // Two cycles are checked to show that the timer starts again after each intro, not just
        // once.
        repeat(2) {
            // No intro one second before the period ends and an intro one second later pins the
            // delay to the period, within a second.
            ShadowLooper.idleMainLooper(period - 1000, TimeUnit.MILLISECONDS)
            assertNull(intro())
            ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)
            assertTrue(intro() is InterstitialFragment)
            // it refreshes the quotes, then leaves and the countdown starts again
            waitFor<Boolean>("intro gone", advanceClock = true) { intro() == null }
        }

        // Turning it off needs no dialog: the flag, the icon and a toast change at once.
        main.tap(R.id.action_encendido)
        assertFalse(keptOn())
        assertEquals(R.drawable.ic_menu_visible_on, main.iconOf(R.id.action_encendido))
        assertEquals("La pantalla ya puede apagarse", ShadowToast.getTextOfLatestToast())
        // Idling two full periods afterwards shows that no timer is left pending.
        ShadowLooper.idleMainLooper(2 * period, TimeUnit.MILLISECONDS)
        assertNull(intro())

        // within the ad-free period no intro comes, and the screen can be let off again
        prefs.edit().putLong("pac", System.currentTimeMillis() + 86_400_000L).commit()
        main.tap(R.id.action_encendido)
        val again = waitFor("dialog", advanceClock = true) { main.supportFragmentManager.findFragmentByTag("dialog") as? DialogFragment }
        (again.requireDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After two periods the screen is still kept on, so the ad-free state neither shows the
        // intro nor turns the flag off.
        ShadowLooper.idleMainLooper(2 * period, TimeUnit.MILLISECONDS)
        assertTrue(keptOn())
        assertNull(intro())
        main.tap(R.id.action_encendido)
        assertFalse(keptOn())
    }

    /** A theme change recreates every live activity; those left by earlier tests in this JVM belong to
     *  a main looper that is gone, so AppCompat is made to forget them. */
    private fun forgetEarlierActivities(main: ActivityMain) {
        // sActivityDelegates holds weak references. The !== identity check keeps only main's
        // delegate, and it also drops references already cleared, because their get() returns
        // null.
        val field = AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        (field.get(null) as MutableCollection<java.lang.ref.WeakReference<AppCompatDelegate>>).removeAll { it.get() !== main.delegate }
    }

    @Test
    fun settingsAppliesTheThemeAndStoresTheStopAlertsSwitch() {
        val main = startMain()
        main.tap(R.id.action_settings)
        // The fragment's view must exist before preferences are looked up in it, so the wait goes
        // on until it is attached.
        val settings = waitFor("settings", advanceClock = true) {
            (main.supportFragmentManager.findFragmentById(R.id.fragment_container) as? SettingsFragment)?.takeIf { it.view != null }
        }
        // This must run before the theme changes, because the change recreates every delegate
        // still in the set.
        forgetEarlierActivities(main)
        val theme = settings.findPreference<ListPreference>(main.getString(R.string.pref_key_theme))!!
        theme.performClick()
        // The list preference shows its choices as an AlertDialog owned by a DialogFragment, so
        // the first such dialog among the fragments is taken.
        val choice = waitFor("theme choice", advanceClock = true) { main.supportFragmentManager.fragments.firstNotNullOfOrNull {
            (it as? DialogFragment)?.dialog as? AlertDialog } }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // Item 2 must both store the value "2" and switch the process to MODE_NIGHT_YES.
        choice.listView.performItemClick(null, 2, 2)    // "Oscuro"
        ShadowLooper.idleMainLooper()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals("2", prefs.getString(main.getString(R.string.pref_key_theme), null))

        val stops = settings.findPreference<SwitchPreferenceCompat>(main.getString(R.string.pref_key_alertas_stops))!!
        assertTrue(stops.isChecked)
        stops.performClick()
        // The default of true means this passes only if the click really wrote false.
        assertFalse(prefs.getBoolean(main.getString(R.string.pref_key_alertas_stops), true))
    }

    @Test
    fun inviteFriendsOffersAShareChooser() {
        val main = startMain()
        main.tap(R.id.action_invite_friends)
        // nextStartedActivity returns the intent main started most recently and removes it from
        // the queue.
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Invitar con", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString())
        // The chooser wraps the real ACTION_SEND intent in its EXTRA_INTENT extra.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        assertEquals(main.getString(R.string.invite_friends), share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun socialPageOpensInABrowserOrToastsWithoutOne() {
        val main = startMain()
        // With checkActivities(true), starting an intent that no activity resolves is not silently
        // recorded as started, so the first tap must take the no-browser path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        main.tap(R.id.action_ir_a_face)
        assertEquals("No hay un navegador instalado", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivity)

        // The app's URL must equal this one for the registered resolve info to match and for the
        // data check below to pass.
        val page = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example.page"))
        shadowOf(main.packageManager).addResolveInfoForIntent(page, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "org.browser"; name = "org.browser.Main" }
        })
        main.tap(R.id.action_ir_a_face)
        val opened = shadowOf(main).nextStartedActivity
        assertNotNull(opened)
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(page.data, opened.data)
    }
}
