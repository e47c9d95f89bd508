/*
 * Builds its layout in code: two labelled bars from values[0] and values[1], then a text for
 * values[2] formatted by InvestmentFragment.formatValue. The two labels take transition names from
 * the names array, and onViewCreated releases any postponed enter transition once the view exists.
 */
package com.bratafen.misacciones

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.coins.AppUtils

/**
 * Chart of a portfolio's values as handed over by InvestmentFragment: invested and current value,
 * each a bar as long as its share of the larger one, and the variation.
 */
class PortfolioChartFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val values = args.getDoubleArray("values")!!
        val names = args.getStringArray("names")
        val root = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        // Bars scale to the larger magnitude, with 1.0 as a floor so that two zero values do not
        // divide by zero. For 500 and -1000 the max is 1000, giving bars 400 and 800 pixels wide.
        val max = maxOf(Math.abs(values[0]), Math.abs(values[1]), 1.0)
        listOf(R.string.lbl_invertido to values[0], R.string.lbl_valor_actual to values[1]).forEachIndexed { i, (label, value) ->
            val text = TextView(requireContext()).apply {
                text = getString(label) + ": " + AppUtils.decimalFormat().format(value)
                // getOrNull leaves a label without a transition name when the names array is
                // missing or short, instead of throwing.
                transitionName = names?.getOrNull(i)
            }
            // Index 0 is the invested bar in gray; index 1 is the current value in a teal color.
            val bar = View(requireContext()).apply { setBackgroundColor(if (i == 0) Color.GRAY else Color.rgb(0, 150, 136)) }
            root.addView(text)
            root.addView(bar, LinearLayout.LayoutParams((800 * Math.abs(value) / max).toInt(), 48))
        }
        root.addView(TextView(requireContext()).apply { InvestmentFragment.formatValue(this, values[2]) })
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        startPostponedEnterTransition()
    }

    companion object {
        @JvmStatic
        fun newInstance(id: Int, values: DoubleArray, transitionNames: Array<String?>) = PortfolioChartFragment().apply {
            arguments = Bundle().apply {
                putDoubleArray("values", values)
                putStringArray("names", transitionNames)
            }
        }
    }
}
