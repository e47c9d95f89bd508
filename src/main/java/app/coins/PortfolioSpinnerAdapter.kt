/*
 * Feeds a spinner with portfolio ids as its items and their symbols as row labels. When includeAll
 * is set, an extra first entry with id 0 is added, labelled from R.string.group_defecto.
 * setEntries rebuilds both lists in step, so item n and labels[n] belong together. Closed and
 * drop-down rows are drawn the same way, showing the label.
 */
package app.coins

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.bratafen.misacciones.R

class PortfolioSpinnerAdapter(
    context: Context,
    private val itemLayoutId: Int,
    private val includeAll: Boolean
) : ArrayAdapter<Int?>(context, itemLayoutId) {

    val labels = mutableListOf<String>()
    /**
     * Row count reported to the spinner. It is set from labels.size only after both lists are
     * filled.
     */
    private var count = 0

    fun setEntries(entries: List<PortfolioEntry>?) {
        clear()
        labels.clear()
        count = 0

        if (includeAll) {
            add(0)
            labels.add(context.getString(R.string.group_defecto))
        }

        entries?.let {
            for (entry in it) {
                add(entry.id)
                labels.add(entry.symbol)
            }
        }

        count = labels.size
        notifyDataSetChanged()
    }

    override fun getCount(): Int = count

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        bindView(position, convertView, parent)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        bindView(position, convertView, parent)

    /**
     * Reuses convertView when given, else inflates itemLayoutId. The layout's root must be a
     * TextView or the cast fails.
     */
    private fun bindView(position: Int, convertView: View?, parent: ViewGroup): TextView {
        val tv = (convertView
            ?: LayoutInflater.from(context).inflate(itemLayoutId, parent, false)) as TextView

        tv.text = labels[position]
        return tv
    }
}
