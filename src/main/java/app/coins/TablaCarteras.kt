package app.coins

import android.os.Parcel
import android.os.Parcelable

class TablaCarteras(var id: Int, val simbolo: String) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(id)
        out.writeString(simbolo)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TablaCarteras) return false
        return id == other.id && simbolo == other.simbolo
    }

    override fun hashCode(): Int {
        // Uses the same fields as equals, so equal objects always have equal hash codes.
        return id * 31 + simbolo.hashCode()
    }

    override fun toString(): String = "TablaCarteras(id=$id, simbolo=$simbolo)"

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TablaCarteras> =
            object : Parcelable.Creator<TablaCarteras> {
                override fun createFromParcel(parcel: Parcel): TablaCarteras =
                    TablaCarteras(parcel.readInt(), parcel.readString()!!)
                override fun newArray(size: Int): Array<TablaCarteras?> = arrayOfNulls(size)
            }

        @JvmStatic
        fun isSpecialId(id: Int): Boolean = id == 20
        @JvmStatic
        fun isWithinLimit(id: Int): Boolean = id <= 20
        @JvmStatic
        fun isRegularId(id: Int): Boolean = id < 20 && id != 0

        /**
         * Returns 0 when no entry matches, and 0 is not a regular id.
         */
        fun getIdBySymbol(detallCart: List<TablaCarteras>, cartera: String): Int =
            detallCart.firstOrNull { it.simbolo == cartera }?.id ?: 0

        @JvmStatic
        fun getSymbolById(detallCart: List<TablaCarteras>, id: Int): String =
            detallCart.firstOrNull { it.id == id }?.simbolo ?: ""
    }
}
