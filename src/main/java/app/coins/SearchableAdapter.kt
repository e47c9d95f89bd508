/*
 * Backs a searchable list of symbols. The adapter's items are the plain symbols, while
 * highlightedItems holds the styled text drawn in each row. updateItems stores a new mode and list
 * and re-runs the filter. The filter builds row texts, and publishResults refills both lists
 * together, keeping positions aligned. In mode 5 every symbol is shown plain and the search text
 * is ignored; otherwise only rows containing the search text are kept, with the match in bold.
 */
package app.coins

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView
import com.bratafen.misacciones.R

class SearchableAdapter(
    context: Context,
    private val itemLayoutId: Int
) : ArrayAdapter<String?>(context, itemLayoutId) {

    var items = ArrayList<SymbolRecord>()
        private set
    private val highlightedItems = ArrayList<Spannable>()

    /**
     * Last search text. performFiltering stores it so updateItems can re-apply the same search to
     * new data.
     */
    var filterText: CharSequence = ""

    var mode = 0
        private set

    /**
     * Resets every list and then filters again with the last text, so the visible rows follow the
     * new data. The symbols go in a new list, so a filter pass still running on its worker thread
     * keeps reading the old one.
     */
    fun updateItems(mode: Int, newItems: List<SymbolRecord>?) {
        this.mode = mode
        items = ArrayList(newItems.orEmpty())
        highlightedItems.clear()
        clear()
        filter.filter(filterText)
    }

    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            // A null constraint is saved as empty text. An empty filter matches at position 0 of
            // every text, so all rows are kept.
            filterText = constraint ?: ""
            val filter = filterText.toString()
            val highlighted = ArrayList<Pair<Spannable, String>>()

            if (mode == 5) {
                for (item in items) {
                    val text: Spannable = SpannableString(item.symbol)
                    highlighted.add(Pair(text, item.symbol))
                }
            } else {
                for (item in items) {
                    // A row with a description shows it through R.string.simb_text with the
                    // symbol, and the search runs over that whole text ignoring case. For example,
                    // "ap" in "XAPL" bolds characters 1 to 3.
                    val text = if (item.description != null) {
                        context.getString(R.string.simb_text, item.symbol, item.description)
                    } else {
                        item.symbol
                    }

                    val pos = text.indexOf(filter, 0, true)
                    if (pos > -1) {
                        val end = pos + filter.length
                        val spannable: Spannable = SpannableString(text)
                        // Start equals end only for an empty filter, which then adds the row
                        // without bold.
                        if (pos < end) {
                            spannable.setSpan(
                                StyleSpan(Typeface.BOLD),
                                pos,
                                end,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }
                        highlighted.add(Pair(spannable, item.symbol))
                    }
                }
            }

            return FilterResults().apply {
                values = highlighted
                count = highlighted.size
            }
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, filterResults: FilterResults) {
            // A null result leaves the current rows untouched.
            val values = filterResults.values ?: return
            val data = values as ArrayList<Pair<Spannable, String>>

            clear()
            highlightedItems.clear()

            for (item in data) {
                highlightedItems.add(item.first)
                add(item.second)
            }
            notifyDataSetChanged()
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val tv = (convertView
            ?: LayoutInflater.from(context).inflate(itemLayoutId, parent, false)) as TextView

        // Draws the styled text, not the adapter item, taken from highlightedItems at the same
        // position.
        tv.text = highlightedItems[position]
        return tv
    }
}
