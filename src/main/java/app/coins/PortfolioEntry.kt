/*
 * Pairs a numeric id with a symbol string, and can travel either as a Parcelable or as a
 * Serializable. The companion classifies ids against the threshold 20 and looks entries up in a
 * list by id or by symbol.
 */
package app.coins

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

class PortfolioEntry(var id: Int, val symbol: String) : Parcelable, Serializable {

    override fun describeContents(): Int = 0

    /**
     * Writes id before symbol; createFromParcel must read them back in that same order.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(id)
        out.writeString(symbol)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PortfolioEntry) return false
        return id == other.id && symbol == other.symbol
    }

    override fun hashCode(): Int {
        return id * 31 + symbol.hashCode()
    }

    override fun toString(): String = "PortfolioEntry(id=$id, symbol=$symbol)"

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PortfolioEntry> =
            object : Parcelable.Creator<PortfolioEntry> {
                override fun createFromParcel(parcel: Parcel): PortfolioEntry =
                    PortfolioEntry(parcel.readInt(), parcel.readString()!!)
                override fun newArray(size: Int): Array<PortfolioEntry?> = arrayOfNulls(size)
            }

        /**
         * For example, id 20 is special and within the limit but neither regular nor custom. Id 0
         * is within the limit but not regular. Id 21 is custom only.
         */
        @JvmStatic
        fun isSpecialId(id: Int): Boolean = id == 20
        @JvmStatic
        fun isWithinLimit(id: Int): Boolean = id <= 20
        @JvmStatic
        fun isRegularId(id: Int): Boolean = id < 20 && id != 0
        @JvmStatic
        fun isCustomId(id: Int): Boolean = !isWithinLimit(id)

        /**
         * Returns the id of the first entry whose symbol matches, or 0 when none does.
         * getSymbolById works the same way, returning the first match's symbol or an empty string.
         */
        @JvmStatic
        fun getIdBySymbol(detallCart: List<PortfolioEntry>, cartera: String): Int =
            detallCart.firstOrNull { it.symbol == cartera }?.id ?: 0

        @JvmStatic
        fun getSymbolById(detallCart: List<PortfolioEntry>, id: Int): String =
            detallCart.firstOrNull { it.id == id }?.symbol ?: ""
    }
}
