/*
 * Provides app-wide helpers that other code calls statically: locale-aware number, percent,
 * currency and date formatters, a fixed table of investment group names, theme-dependent colors
 * and HTML, and small view and fragment helpers. Several helpers keep shared state in the default
 * SharedPreferences: a generated push id, an ad counter, a "pac" timestamp and a stored USD
 * record, so every caller reads and writes the same values. The group table is built from
 * MyApp.context when the object first initializes, so that context must be set before any helper
 * here is used.
 */
package app.coins

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.util.Pair
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.core.graphics.drawable.DrawableCompat
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.bratafen.misacciones.MyApp
import com.bratafen.misacciones.MyDataBase
import com.bratafen.misacciones.MyFcmService
import com.bratafen.misacciones.R
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import kotlinx.coroutines.launch
import java.math.RoundingMode
import java.security.SecureRandom
import java.text.DateFormat
import java.text.NumberFormat
import java.util.Calendar
import java.util.Currency
import java.util.GregorianCalendar
import java.util.Locale
import kotlin.math.absoluteValue

object AppUtils {

    /**
     * Returns a new formatter on each call, so callers may change it freely; with no grouping and
     * at most two decimals, 1234.567 prints as 1234.57 using the default locale's decimal
     * separator.
     */
    @JvmStatic
    fun decimalFormat(): NumberFormat {
        val decimal = NumberFormat.getNumberInstance(Locale.getDefault())
        decimal.isGroupingUsed = false
        decimal.minimumFractionDigits = 0
        decimal.maximumFractionDigits = 2
        return decimal
    }

    /**
     * The locale is fixed to Spanish (Argentina) whatever the device uses; the input is a
     * fraction, so 0.1234 is shown as 12.34 percent, with at most two decimals.
     */
    @JvmStatic
    fun percentFormat(): NumberFormat {
        val format = NumberFormat.getPercentInstance(Locale("es", "AR"))
        format.minimumFractionDigits = 0
        format.maximumFractionDigits = 2
        return format
    }

    @JvmStatic
    fun shortDateFormat(): DateFormat {
        return DateFormat.getDateInstance(DateFormat.SHORT)
    }

    /**
     * Same layout as decimalFormat but keeps up to eight decimals, so a quantity such as
     * 0.00012345 is not rounded away.
     */
    @JvmStatic
    fun numberFormat(): NumberFormat {
        val fmt = NumberFormat.getNumberInstance(Locale.getDefault())
        fmt.isGroupingUsed = false
        fmt.minimumFractionDigits = 0
        fmt.maximumFractionDigits = 8
        return fmt
    }

    /**
     * Parses with the default locale, so the decimal separator must match the device: in a comma
     * locale "12,5" gives 12.5. Null or empty input gives 0.0, and text that does not start with a
     * number makes parse throw ParseException to the caller.
     */
    @JvmStatic
    @Throws(Exception::class)
    fun parseNumber(str: String?): Double {
        var ret = 0.0
        if (str != null && str.isNotEmpty()) {
            val fmt = NumberFormat.getInstance(Locale.getDefault())
            ret = fmt.parse(str)?.toDouble() ?: 0.0
        }
        // Text equal to the locale's NaN symbol parses to NaN, which is rejected here instead of
        // being returned.
        if (ret.isNaN()) {
            throw Exception("double con valor NaN")
        }
        return ret
    }

    /**
     * Prints locally and records the exception as a non-fatal Crashlytics report; it does not
     * rethrow.
     */
    @JvmStatic
    fun logError(e: Exception) {
        e.printStackTrace()
        FirebaseCrashlytics.getInstance().recordException(e)
    }

    // lista de grupos de inversiones
    private val groupNames = linkedMapOf(
        1 to MyApp.context.getString(R.string.group_acc),
        2 to MyApp.context.getString(R.string.group_bono),
        3 to MyApp.context.getString(R.string.group_ced),
        4 to MyApp.context.getString(R.string.group_crypto),
        5 to MyApp.context.getString(R.string.group_divisa),
        8 to MyApp.context.getString(R.string.group_fci),
        6 to MyApp.context.getString(R.string.group_opc),
        7 to MyApp.context.getString(R.string.group_on),
        9 to MyApp.context.getString(R.string.group_plzf)
    )

    // grupos que groupsList(true) deja afuera
    private val unquotedGroupIds = setOf(8, 9)

    /**
     * Both branches keep the insertion order of groupNames, so group 8 is listed between 5 and 6
     * when included; each call builds new PortfolioEntry objects.
     */
    @JvmStatic
    fun groupsList(withoutUnquoted: Boolean): List<PortfolioEntry> {
        // true leaves out groups 8 and 9 (funds and fixed terms); false returns every group.
        return if (withoutUnquoted) {
            (groupNames - unquotedGroupIds)
                .map { (id, name) ->
                    PortfolioEntry(id, name)
                }
        } else {
            groupNames.map {
                PortfolioEntry(it.key, it.value)
            }
        }
    }

    /**
     * Unknown ids give an empty string rather than null, so the result can go straight into a
     * view.
     */
    @JvmStatic
    fun groupNameOf(groupId: Int): String {
        return groupNames[groupId] ?: ""
    }

    /**
     * Reverse lookup by display name: it collects every id whose name equals strTipo and returns
     * the last one in table order. The match is exact and in the language the names were loaded
     * in; a name that matches nothing leaves the map empty and last() throws
     * NoSuchElementException.
     */
    @JvmStatic
    fun groupIdForType(strTipo: String): Int {
        val groupPieces = linkedMapOf<Int, String>()
        groupNames.entries.forEach {
            if (it.value == strTipo) {
                groupPieces[it.key] = it.value
            }
        }
        return groupPieces.entries.last().key
    }

    @JvmStatic
    fun isPacExpiredNow(): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.context)
        return isPacExpired(prefs)
    }

    /**
     * A missing "pac" entry reads as 0, which is always before now, so having no stored timestamp
     * counts as expired; the value is compared as epoch milliseconds.
     */
    @JvmStatic
    fun isPacExpired(prefs: SharedPreferences?): Boolean {
        var ret = true
        val sharedPrefs = prefs ?: PreferenceManager.getDefaultSharedPreferences(MyApp.context)
        sharedPrefs?.let {
            val pac = it.getLong("pac", 0L)
            ret =  pac < System.currentTimeMillis()
        }
        return ret
    }

    /**
     * Uses the default time zone, so the result runs from 1 to 365, or 366 in a leap year, and
     * changes at local midnight.
     */
    @JvmStatic
    fun currentDayOfYear(): Int {
        val calendar = GregorianCalendar.getInstance()
        calendar.timeInMillis = System.currentTimeMillis()
        return calendar.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * Only negative amounts turn red; zero and positive amounts take the theme color.
     */
    @JvmStatic
    fun colorizeByValue(v: TextView, amount: Double) {
        val context = v.context
        val colorId = if (amount < 0.0)
        R.color.rojo
        else themeColorRes(context)
        v.setTextColor(ContextCompat.getColor(context, colorId))
    }

    /**
     * Formats the computed ratio into the pcio_recupero string. With quantity 10, price 100, fee
     * 10 and operation 1: total 1000, numerator 1010, denominator 10 × (1 − 0.01) = 9.9, ratio ≈
     * 102.0202, which UP rounding at two decimals shows as 102.03.
     */
    @JvmStatic
    fun formatRecoveryPrice(
        tipo: Int,
        operation: Int,
        quantity: Double,
        price: Double,
        fee: Double,
        simb: String?
    ): String {
        // A zero quantity or price would divide by zero in the ratio and a zero fee would just
        // reproduce the price, so these cases and group 9 return an empty string.
        if (quantity == 0.0 ||
            price == 0.0 ||
            fee == 0.0 || tipo == 9
        ) {
            return ""
        }
        try {
            // Operation 1 rounds up; any other value rounds down.
            val roundingMode = if (operation == 1) RoundingMode.UP
            else RoundingMode.DOWN
            val totalOperation = quantity * price
            val op = operation.toDouble()
            val ratio = (totalOperation + fee * op) / (quantity * (1 - op * (fee / totalOperation)))
            return String.format(
                MyApp.context.getString(com.bratafen.misacciones.R.string.pcio_recupero),
                formatCurrency(
                    simb,
                    tipo,
                    ratio,
                    roundingMode
                )
            )
        } catch (e: Exception) {
            // Failures such as an unknown currency code raised inside formatCurrency are logged
            // and turned into an empty string, so callers never see the exception.
            logError(e)
        }
        return ""
    }

    @JvmStatic
    fun formatDefaultCurrencyWithRound(simbolo: String?, tipo: Int, amount: Double): String {
        return formatCurrency(simbolo, tipo, amount)
    }

    /**
     * Always uses the Spanish (Argentina) currency layout; only the currency varies. simb must be
     * an ISO 4217 code, as Currency.getInstance throws IllegalArgumentException otherwise. Group 4
     * amounts below 1 in magnitude keep up to eight decimals, so 0.00001234 shows all its digits,
     * while 1.5 or any other group stays at two.
     */
    @JvmStatic
    fun formatCurrency(
        simb: String?,
        tipo: Int,
        amount: Double,
        roundingMode: RoundingMode = RoundingMode.HALF_DOWN
    ): String {
        val fmt = NumberFormat.getCurrencyInstance(Locale("es", "AR"))
        // Null or empty symbols fall back to ARS.
        val currency = (if (simb.isNullOrEmpty()) "ARS" else simb)
        fmt.currency = Currency.getInstance(currency)
        val min = 0
        var max = 2
        fmt.roundingMode = roundingMode
        if (tipo == 4) {
            if (amount.absoluteValue < 1) {
                max = 8
            }
        }
        fmt.minimumFractionDigits = min
        fmt.maximumFractionDigits = max
        return fmt.format(amount)
    }

    /**
     * Drops the first two hex digits, the alpha byte, so 0xFF123456 becomes "#123456"; a null
     * context throws at the !!.
     */
    @JvmStatic
    fun colorToHex(context: Context?, colorRes: Int): String {
        val c = ContextCompat.getColor(context!!, colorRes)
        return "#${Integer.toHexString(c).substring(2)}"
    }

    /**
     * Returns the dark brand color resource in light mode and the regular one in dark mode.
     */
    @JvmStatic
    fun themeColorRes(ctx: Context): Int {
        return if (isLightMode(ctx)) {
            R.color.primaryDarkColor
        } else {
            R.color.primaryColor
        }
    }

    /**
     * Retorna true si la app esta corriendo en modo de color claro
     */
    private fun isLightMode(context: Context): Boolean {
        // A forced dark or light mode decides; any other value defers to the system night-mode flag.
        val nightMode = AppCompatDelegate.getDefaultNightMode()
        if (nightMode == AppCompatDelegate.MODE_NIGHT_YES) {
            return false
        }
        if (nightMode == AppCompatDelegate.MODE_NIGHT_NO) {
            return true
        }
        val currentNightMode =
            context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return currentNightMode != Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * In dark mode every occurrence of the substring "black" in the markup becomes "#FFFFFF"; in
     * light mode the text comes back unchanged.
     */
    @JvmStatic
    fun htmlForTheme(ctx: Context, textoHtml: String): String {
        if (isLightMode(ctx)) {
            // ok
        } else {
            return textoHtml.replace("black", "#FFFFFF")
        }
        return textoHtml
    }

    /**
     * Does nothing for a null icon. The icon is centered by its bounds rather than by padding, so
     * the button must already be laid out: before measuring its width is 0 and the offset turns
     * negative.
     */
    @JvmStatic
    fun setButtonIcon(button: Button, icon: Drawable?, colorised: Boolean) {
        if (icon == null) return
        button.setPadding(0, 0, 0, 0)
        // For a 100 px button and a 24 px icon the offset is 38, so the icon spans 38 to 62.
        val padd = (button.width - icon.intrinsicWidth) / 2
        icon.setBounds(padd, 0, padd + icon.intrinsicWidth, icon.intrinsicHeight)
        button.setCompoundDrawables(icon, null, null, null)
        if (colorised) {
            val wrap = DrawableCompat.wrap(icon)
            DrawableCompat.setTint(
                wrap,
                ContextCompat.getColor(
                    MyApp.context,
                    R.color.secondaryColor
                )
            )
        }
    }

    /**
     * Returns the stored push id, creating it on first use; either way the id is subscribed as a
     * messaging topic on every call, so repeated calls re-subscribe the same topic.
     */
    @JvmStatic
    fun getOrCreatePushId(): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.context)
        var pushKey =
            prefs.getString("pkid", null)
        if (pushKey == null) {
            // create new pushKey
            val random = SecureRandom()
            val sb = StringBuilder(8)
            repeat(8) {
                sb.append("0123456789ABCDEFGHJKLMNOPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"[random.nextInt(60)])
            }
            pushKey = sb.toString()
            // apply() writes to disk in the background, but the next getString already sees the
            // new value.
            prefs.edit().putString(
                "pkid", pushKey)
                .apply()
        }
        MyFcmService.subscribeToTopic(pushKey)
        return pushKey
    }

    /**
     * The id is read before removal so its topic can still be unsubscribed; with no stored id only
     * the removal happens.
     */
    @JvmStatic
    fun clearPushId() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.context)
        val pkey = prefs.getString("pkid", null)
        prefs.edit().remove("pkid").apply()
        if (pkey != null) {
            MyFcmService.unsubscribeFromTopic(pkey)
        }
    }

    /**
     * Returns an uncommitted transaction with forward and back animations set; the caller must add
     * its operations and commit it, and the annotation silences lint's CommitTransaction check on
     * this method.
     */
    @SuppressLint("CommitTransaction")
    @JvmStatic
    fun beginAnimatedTransaction(activity: FragmentActivity): FragmentTransaction {
        val t = activity.supportFragmentManager.beginTransaction()
        t.setCustomAnimations(
            R.anim.avanzando_in,
            R.anim.avanzando_out,
            R.anim.volviendo_in,
            R.anim.volviendo_out
        )
        return t
    }

    /**
     * Appends one (symbol, type) pair per entry in list order; a null or empty list adds nothing,
     * and an entry with a null symbol throws at the !!.
     */
    @JvmStatic
    fun addSymbols(
        todosLosSimb: MutableList<Pair<String, Int>>,
        inversiones: List<InvestmentEntry>?
    ) {
        inversiones?.let { entries ->
            if (entries.isNotEmpty()) {
                entries.forEach {
                    todosLosSimb.add(Pair(it.symbol!!, it.type))
                }
            }
        }
    }

    /**
     * Once a messaging token arrives, launches on the IO dispatcher in the activity's
     * lifecycleScope, so the work is cancelled if the activity is destroyed first.
     */
    @JvmStatic
    fun registerFcmListener(activity: AppCompatActivity) {
        MyFcmService.fetchFcmToken { token ->
            activity.lifecycleScope.launch(kotlinx.coroutines.Dispatchers.IO) {
                // All cached prices are deleted before the fetch, so the price table stays empty
                // until the new prices arrive.
                MyDataBase.getInstance().dao().deleteAllPrices()
                val filter = InvestmentFilter()
                    .setIncludeOthers(true)
                    .setIncludeFci(true)
                val fetchTask = PciosFetchTask(filter)
                // Any response other than 200 shows the error_ini message; success is silent.
                fetchTask.callback = { response ->
                    if (response != 200) {
                        Toast.makeText(
                            MyApp.context,
                            R.string.error_ini,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
                fetchTask.fetchPcios(listOf(token))
            }
        }
    }

    /**
     * Shows the symbol, the group name and the icon of an investment
     */
    @JvmStatic
    fun bindInvestment(
        inver: PortfolioOperation,
        view: TextView?,
        simb: TextView,
        imagen: ImageView,
        showIcon: Boolean
    ) {
        val groupId = inver.type

        simb.text = inver.simbolo
        view?.text = groupNameOf(groupId)

        // Unquoted investments hide the icon. Otherwise Coil loads imageUrl asynchronously,
        // cropped to a circle; without a URL the old bitmap is cleared so a reused view keeps no
        // previous image, and showIcon true collapses the space while false keeps it.
        if (inver.isUnquoted()) {
            imagen.visibility = View.GONE
        } else {
            if (!inver.imageUrl.isNullOrEmpty()) {
                imagen.visibility = View.VISIBLE
                coil.Coil.imageLoader(imagen.context)
                    .enqueue(
                        coil.request.ImageRequest.Builder(imagen.context)
                            .data(inver.imageUrl)
                            .target(imagen)
                            .transformations(coil.transform.CircleCropTransformation())
                            .build()
                    )
            } else {
                imagen.setImageBitmap(null)
                imagen.visibility = if (showIcon) View.GONE else View.INVISIBLE
            }
        }
    }

    /**
     * Compares the stored count plus one with the step size, 8 by default. Below it the new count
     * is saved and false returned; at or above it true is returned without advancing, and the
     * count goes to 0 only when reset is true. With step 8 and a stored 6, a call saves 7 and
     * returns false, the next returns true, and shouldShowAd keeps returning true until
     * resetAdCounter; called below the step, resetAdCounter just advances the count.
     */
    @JvmStatic
    private fun tickAdCounter(reset: Boolean): Boolean {
        var yes = true
        val prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.context)
        val stepSize = prefs.getInt("p_a_l", 8)
        val count = prefs.getLong("pdaf", 0L) + 1L
        if (count >= stepSize) {
            if (reset) {
                prefs.edit().putLong("pdaf", 0L).apply()
            }
        } else {
            prefs.edit().putLong("pdaf", count).apply()
            yes = false
        }
        return yes
    }

    @JvmStatic
    fun shouldShowAd(): Boolean {
        return tickAdCounter(false)
    }

    @JvmStatic
    fun resetAdCounter() {
        tickAdCounter(true)
    }

    @JvmStatic
    fun usdRates(compra: Boolean): DoubleArray {
        val prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.context)
        // A missing "USD_APP" entry is parsed as an empty string; the result always has two
        // elements.
        val str = prefs.getString("USD_APP", "") ?:""
        val usdRecord = ParsedRecord(str)
        // The pair order flips with the direction: buying gives the first stored rate first,
        // selling gives the second first.
        return if (compra) {
            doubleArrayOf(usdRecord.price, usdRecord.change)
        } else {
            doubleArrayOf(usdRecord.change, usdRecord.price)
        }
    }

}
