/*
 * Runs a two-step rate-the-app prompt that is stored in one SharedPreferences file. The companion
 * counts launches, records a first-launch time and shows the dialog with request code 1 once both
 * the launch and the day thresholds are met. In handleChoice, a positive answer to code 1 opens
 * the store question (code 3) and a negative one opens the feedback question (code 2). Clicking
 * either button on code 2 or 3 sets the "dsha" flag, which stops all later prompts. Each dialog
 * gets its texts and code from its arguments, and its buttons are rebound when it shows so that
 * every click goes through handleChoice.
 */
package app.rateapp

import android.app.AlertDialog
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.bratafen.misacciones.R
import com.google.firebase.analytics.FirebaseAnalytics

class RateDialog : DialogFragment() {

    /**
     * Assigned in onCreateDialog and read by handleChoice for codes 1 and 3; clicks only come from
     * a dialog that has been created, so it is set by then.
     */
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics

    companion object {

        /**
         * The first call with no stored timestamp stores the current time, so the wait is counted
         * from that call. Example: waitTimeDays 10 and stored t0 give true once now >= t0 +
         * 864,000,000 ms, and waitTimeDays 0 gives true at once.
         */
        private fun hasDaysElapsed(activity: FragmentActivity, waitTimeDays: Int): Boolean {
            val settings = activity.getSharedPreferences("com.bratafen.rateapp.rate", Context.MODE_PRIVATE)
            var firstLaunchTs = settings.getLong("com.bratafen.rateapp.dafl", 0)

            // A stored 0 is taken to mean that no timestamp has been saved yet.
            if (firstLaunchTs == 0L) {
                firstLaunchTs = System.currentTimeMillis()
                val editor = settings.edit()
                editor.putLong("com.bratafen.rateapp.dafl", firstLaunchTs)
                editor.apply()
            }

            // wait time in days, converted to milliseconds
            val threshold = firstLaunchTs + waitTimeDays * DateUtils.DAY_IN_MILLIS

            // The Int day count is multiplied by the Long DAY_IN_MILLIS, so the threshold is
            // computed as a Long and does not overflow Int.
            return System.currentTimeMillis() >= threshold
        }

        /**
         * onCreateDialog and bindButtons read these argument keys back; "dlgRateApp" holds the
         * message text and is also the string used as the fragment tag.
         */
        private fun createInstance(
            requestCode: Int,
            title: String,
            bpo: String,
            bne: String
        ): RateDialog {
            val fragment = RateDialog()
            val args = bundleOf(
                "rc" to requestCode,
                "dlgRateApp" to title,
                "bpo" to bpo,
                "bne" to bne
            )
            fragment.arguments = args
            return fragment
        }

        /**
         * Returns 0 when the package lookup fails, so feedback mails can show an app version of 0.
         */
        fun getVersionCode(activity: FragmentActivity): Long {
            var version: Long = 0
            try {
                val packageName = activity.packageName
                val packageManager = activity.packageManager
                val packageInfo = packageManager.getPackageInfo(packageName, 0)
                version = PackageInfoCompat.getLongVersionCode(packageInfo)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return version
        }

        /**
         * Uses the stored wait days, or 10 if none is stored; calling it also records the
         * first-launch time when none exists yet.
         */
        @JvmStatic
        fun checkDaysElapsed(activity: FragmentActivity): Boolean {
            val settings = activity.getSharedPreferences("com.bratafen.rateapp.rate", Context.MODE_PRIVATE)

            val waitTime = settings.getInt("com.bratafen.rateapp.wada", 10)
            return hasDaysElapsed(activity, waitTime)
        }

        /**
         * Uses the stored thresholds, or 10 days and 5 launches if none are stored, and each call
         * counts as one launch.
         */
        @JvmStatic
        fun checkLaunches(activity: FragmentActivity): Boolean {
            val settings = activity.getSharedPreferences("com.bratafen.rateapp.rate", Context.MODE_PRIVATE)

            val waitTime = settings.getInt("com.bratafen.rateapp.wada", 10)
            val launchNeeded = settings.getInt("com.bratafen.rateapp.wala", 5)

            return showIfNeeded(activity, waitTime, launchNeeded)
        }

        /**
         * Returns true only when it shows the dialog. A visible earlier prompt or the "dsha" flag
         * returns false before the counter changes. Otherwise the counter goes up even if nothing
         * is shown. Exceptions are swallowed and give false.
         */
        fun showIfNeeded(activity: FragmentActivity, waitTimeDays: Int, launchesThreshold: Int): Boolean {
            try {
                val fragment = activity.supportFragmentManager.findFragmentByTag("dlgRateApp") as RateDialog?
                if (fragment != null && !fragment.isRemoving) return false
                // Only reached when no fragment exists or it is being removed, so this dialog
                // check applies to a fragment that is on its way out.
                val fd: Dialog? = fragment?.dialog
                if (fd != null && fd.isShowing) return false

                val settings = activity.getSharedPreferences("com.bratafen.rateapp.rate", Context.MODE_PRIVATE)

                if (settings.getBoolean("com.bratafen.rateapp.dsha", false)) return false

                var launches = settings.getLong("com.bratafen.rateapp.laco", 0)
                // Example: threshold 5 and a stored count of 4 make this 5, and the dialog shows
                // if the days have also passed.
                launches++
                val editor = settings.edit()
                editor.putLong("com.bratafen.rateapp.laco", launches)
                editor.apply()

                // Because of short-circuiting, hasDaysElapsed runs only once the count reaches the
                // threshold, so unless checkDaysElapsed ran earlier, the first-launch time is
                // recorded at that point.
                if (launches >= launchesThreshold && hasDaysElapsed(activity, waitTimeDays)) {
                    val fm = activity.supportFragmentManager
                    val title: String = activity.getString(R.string.txt_rate)
                    val bpo = activity.getString(R.string.txt_rate_si)
                    val bne = activity.getString(R.string.txt_rate_no)
                    // Code 1 starts the flow. Follow-up dialogs use the tag "dialog", so the tag
                    // lookup above does not find them.
                    createInstance(1, title, bpo, bne).show(fm, "dlgRateApp")
                    return true
                }

            } catch (e: Exception) {
            }
            return false
        }

        /**
         * Stores the value that checkDaysElapsed and checkLaunches read; showIfNeeded uses only
         * its parameters.
         */
        fun setWaitDays(ctx: Context, waitTimeDays: Int) {

            val settings = ctx.getSharedPreferences("com.bratafen.rateapp.rate", Context.MODE_PRIVATE)
            val editor = settings.edit()
            editor.putInt("com.bratafen.rateapp.wada", waitTimeDays)
            editor.apply()

        }

        /**
         * Stores the launch threshold that checkLaunches reads.
         */
        fun setLaunchThreshold(ctx: Context, launchThreshold: Int) {

            val settings = ctx.getSharedPreferences("com.bratafen.rateapp.rate", Context.MODE_PRIVATE)
            val editor = settings.edit()
            editor.putInt("com.bratafen.rateapp.wala", launchThreshold)
            editor.apply()

        }

    }

    /**
     * Used per bindButtons() to register here each clicked button
     */
    private fun onPositiveClick(requestCode: Int, v: View) = handleChoice(requestCode, true)

    /**
     * Used per bindButtons() to register here each clicked button
     */
    private fun onNegativeClick(requestCode: Int, v: View) = handleChoice(requestCode, false)

    /**
     * Handles the answer given in the dialog shown for requestCode
     */
    private fun handleChoice(requestCode: Int, bPositive: Boolean) {

        // Throws if the fragment is no longer attached to an activity.
        val activity = requireActivity()

        val settings = activity.getSharedPreferences("com.bratafen.rateapp.rate", Context.MODE_PRIVATE)

        val params = Bundle()
        // An unknown code runs no branch, but the dialog is still dismissed below.
        when (requestCode) {

            // The flag is set whether the answer is yes or no, so showIfNeeded returns false on
            // every later call.
            3 -> { // " ¿ Quieres votar la app en Play Store ( ...) ?

                val editor = settings.edit()
                editor.putBoolean("com.bratafen.rateapp.dsha", true)
                editor.apply()

                if (bPositive) {
                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "SI_quiero_votar_app")
                    // The market scheme is handled by the store app; with no handler installed
                    // startActivity throws, and the dialog is still dismissed.
                    val uri = Uri.parse("market://details?id=" + activity.packageName)
                    val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                    try {
                        activity.startActivity(goToMarket)
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                } else
                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "NO_quiero_votar_app")

                // Records the yes/no answer to the store question in Firebase Analytics.
                mFirebaseAnalytics.logEvent("quiere_votar_app", params)
            }

            // Like code 3, this sets the suppress flag on either answer; no analytics event is
            // logged here.
            2 -> { // " no te ha gustado ...? "

                val editor = settings.edit()
                editor.putBoolean("com.bratafen.rateapp.dsha", true)
                editor.apply()

                // A negative answer only sets the flag and dismisses the dialog.
                if (bPositive) // respuesta positiva ==> manda un email
                {
                    val intentSend = Intent(Intent.ACTION_SEND)
                    val arrEmail = arrayOf("feedback@mail.example")
                    intentSend.putExtra(Intent.EXTRA_EMAIL, arrEmail)
                    intentSend.putExtra(Intent.EXTRA_CC, "")
                    try {
                        intentSend.putExtra(
                            Intent.EXTRA_SUBJECT,
                            "Feedback for Your Android App"
                        )

                        val androidOS = Build.VERSION.RELEASE
                        val version = getVersionCode(activity)
                        val brand = Build.BRAND
                        val model = Build.MODEL
                        val manufacturer = Build.MANUFACTURER

                        // The body lists the OS release, the version code from getVersionCode, the
                        // brand, the model and the manufacturer, one per line, below a dash line
                        // and a separator.
                        intentSend.putExtra(
                            android.content.Intent.EXTRA_TEXT,
                            ("-" +
                                    "\n                " +
                                    "\n                " +
                                    "\n                    " +
                                    "----------------------------------\n            " +
                                    "        " +
                                    "Device OS: Android\n            " +
                                    "        " +
                                    "Device OS version: " +
                                    androidOS +
                                    ""
                                    + "\n            " +
                                    "        " +
                                    "App Version: " +
                                    version +
                                    "" +
                                    "\n            " +
                                    "        " +
                                    "Device Brand: " +
                                    brand +
                                    "" +
                                    "\n            " +
                                    "        " +
                                    "Device Model: " +
                                    model +
                                    "\n            " +
                                    "        " +
                                    "Device Manufacturer: " +
                                    manufacturer).trimIndent().trimMargin()
                        )

                        // The message/rfc822 type limits the chooser to apps that handle mail.
                        intentSend.type = "message/rfc822" // set mail type
                        val titleForChooser: String =
                            activity.getString(R.string.txt_rate_send_feedback)
                        activity.startActivity(
                            Intent.createChooser(
                                intentSend, titleForChooser
                            )
                        )
                    } catch (e: Exception) {
                        // Any failure, including no app to send with, is only logged, and the
                        // dialog is still dismissed.
                        e.printStackTrace()
                    }
                }
            }

            // Code 1 never sets the flag itself. Prompts stop only after a follow-up button is
            // clicked, so cancelling a follow-up leaves later prompts possible.
            1 -> { // " Te gusta la app ? "

                if (bPositive) {
                    val title: String = getString(R.string.txt_rate_rate_app_store)
                    val bpo = getString(R.string.txt_rate_si)
                    val bne = getString(R.string.txt_rate_no)

                    // The follow-up is shown in the parent manager before this fragment dismisses
                    // itself at the end of handleChoice.
                    createInstance(3, title, bpo, bne).show(
                        parentFragmentManager,
                        "dialog"
                    )
                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "SI_gusta_app")
                } else {

                    val title: String = getString(R.string.txt_rate_feedback)
                    val bpo = getString(R.string.txt_rate_si)
                    val bne = getString(R.string.txt_rate_no)

                    createInstance(2, title, bpo, bne).show(
                        parentFragmentManager,
                        "dialog"
                    )
                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "NO_gusta_app")
                }

                mFirebaseAnalytics.logEvent("rankear_app", params)
            }

        }
        // Runs after every branch. It is needed because the replaced button listeners no longer
        // dismiss the dialog on their own.
        this.dismiss()
    }

    /**
     * Sets the button texts from the arguments and attaches the click handlers
     */
    private fun bindButtons(args: Bundle, dialog: AlertDialog, requestCode: Int, di: DialogInterface) {
        // These texts replace the placeholder labels set in onCreateDialog.
        val bpo = args.getString("bpo")
        val bne = args.getString("bne")

        val btnPos = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        btnPos.text = bpo
        // Setting the button's own listener replaces AlertDialog's built-in one, so a click does
        // not close the dialog until handleChoice calls dismiss.
        btnPos.setOnClickListener {v -> this.onPositiveClick(requestCode, v) }

        val btnNeg = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        btnNeg.text = bne
        btnNeg.setOnClickListener {v -> this.onNegativeClick(requestCode, v) }
    }

    /**
     * Builds an AlertDialog from the arguments; its buttons can only be customised after it is
     * shown.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val args = requireArguments()

        val requestCode = args.getInt("rc")
        val dlgRate = args.getString("dlgRateApp")
        // The placeholder buttons with null listeners are needed so that getButton returns buttons
        // to rebind later.
        val builder = AlertDialog.Builder(activity)
            .setMessage(dlgRate)
            .setPositiveButton("si", null)
            .setNegativeButton("no", null)

            builder.setTitle(R.string.txt_rate_title)

        val dialog = builder.create()
        // getButton returns null before the dialog is shown, so binding waits for the show
        // listener, which runs again on each show.
        dialog.setOnShowListener{ di -> bindButtons(args, dialog, requestCode, di) }

        // Done here so the analytics instance exists before any button can be clicked.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireActivity())

        return dialog
    }

}
