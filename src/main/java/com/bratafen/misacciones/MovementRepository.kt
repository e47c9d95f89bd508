/*
 * A ViewModel that merges a groups query and a filtered investments query into one PortfolioState.
 * The companion turns numeric filter codes into bound pairs for the DAO's filterInvestments.
 * observeCartInvestments builds one mediator, once. Both of its callbacks write into a shared
 * PortfolioState and emit it only after each half has arrived.
 */
package com.bratafen.misacciones

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.ViewModel
import app.coins.PortfolioEntry
import app.coins.PortfolioOperation

class MovementRepository : ViewModel()
{
    companion object QUERIES {
        fun queryInvestmentsWith(pCartera: Int, pType: Int, pState: Int, pDirection: Int): LiveData<List<PortfolioOperation>> {
            // pState 1 gives the range 0..0, 2 gives 1..Long.MAX_VALUE, and any other code gives
            // 0..Long.MAX_VALUE.
            val from = when(pState) {
                1 -> 0L
                2 -> 1L
                else -> 0L
            }
            val to = when(pState) {
                1 -> 0L
                else -> Long.MAX_VALUE
            }
            // A value of 0 means no upper bound
            val carteraRange = Pair<Int,Int>(
                pCartera,
                when(pCartera) {
                         // So a pCartera of 0 becomes 0..Int.MAX_VALUE and 3 becomes 3..3; the
                         // type code below is mapped the same way.
                         0 -> Int.MAX_VALUE
                    else -> pCartera
                }
            )
            val typeRange = Pair<Int,Int>(
                pType,
                when(pType) {
                        0 -> Int.MAX_VALUE
                   else -> pType
                }
            )

            // Direction -1 gives the pair (0, -1), 1 gives (1, 0), and any other value gives (1,
            // -1); the DAO's query decides how they are applied.
            val minInverDir = when(pDirection) {
                 -1 -> 0
                    else -> 1
            }
            val maxInverDir = when(pDirection) {
                 1 -> 0
                    else -> -1
            }

            // The !! turns a null result from filterInvestments into a NullPointerException.
            return MyDataBase.getInstance().dao()
                .filterInvestments(
                    carteraRange.first, carteraRange.second,
                    typeRange.first, typeRange.second,
                    from, to,
                    minInverDir, maxInverDir)!!
        }
    }

    /**
     * Both callbacks change this one instance and emit it again, so every emission is the same
     * reference, and its lists change on later updates.
     */
    private val cartInvestments = PortfolioState(null, null)
    private var finalData: MediatorLiveData<PortfolioState>? = null

    /**
     * Holds no value until setSelection runs, so the switchMap below starts no investments query
     * and the mediator cannot emit before then.
     */
    private val selection =  MutableLiveData<Int>()

    fun getLabelById(pId: Int): LiveData<String> {
        return MyDataBase.getInstance().dao().observeGroupName(pId)
    }

    /**
     * setValue must run on the main thread, and each new value makes the switchMap run the query
     * again.
     */
    fun setSelection(p: Int) {
        selection.value = p
    }

    fun getSelection(): Int {
        return selection.value ?: 0
    }

    fun observeCartInvestments(cartera: Int, type: Int, direction: Int): LiveData<PortfolioState> {
        // The first call's arguments fix the filters, and later calls return the cached mediator
        // whatever they pass.
        finalData?.let{ return it }

        val micro = MediatorLiveData<PortfolioState>()

        // A cartera of 0 draws entries from observeGroupsSorted, and any other value from
        // observeGroups.
        when(cartera) {
            0 ->
                micro.addSource(MyDataBase.getInstance().dao().observeGroupsSorted()) {
                    applyCartUpdate(micro, it)
                }

            else ->
                micro.addSource(MyDataBase.getInstance().dao().observeGroups()) {
                    applyCartUpdate(micro, it)
                }
        }

        micro.addSource(selection.switchMap { pos ->
            queryInvestments(cartera, type, direction, pos)
        } ) {
            applyInvestmentUpdate(micro, it)
        }

        finalData = micro
        return finalData!!
    }

    /**
     * position is passed as the state code, e.g. 2 selects the from/to range 1..Long.MAX_VALUE.
     */
    private fun queryInvestments(cartera: Int, type: Int, direction: Int, position: Int): LiveData<List<PortfolioOperation>> {
        return queryInvestmentsWith(cartera, type, position, direction)
    }

    /**
     * A null list clears its half, and nothing is emitted again until both halves are non-null.
     */
    private fun applyCartUpdate(micro: MediatorLiveData<PortfolioState>, entries: List<PortfolioEntry>?) {
        cartInvestments.carts = entries

        if(cartInvestments.carts != null && cartInvestments.investments != null)
            micro.value = cartInvestments
    }

    private fun applyInvestmentUpdate(micro: MediatorLiveData<PortfolioState>, investments: List<PortfolioOperation>?) {
        cartInvestments.investments = investments

        if(cartInvestments.carts != null && cartInvestments.investments != null)
            micro.value = cartInvestments
    }

    class PortfolioState(

        var carts: List<PortfolioEntry>?,
        var investments: List<PortfolioOperation>?)
        {
            /**
             * Compares both lists by value, and hashCode below combines the same two fields, so
             * the two stay consistent.
             */
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (javaClass != other?.javaClass) return false

                other as PortfolioState

                if (carts != other.carts) return false
                if (investments != other.investments) return false

                return true
            }

            override fun hashCode(): Int {
                var result = carts?.hashCode() ?: 0
                result = 31 * result + (investments?.hashCode() ?: 0)
                return result
            }

            override fun toString(): String {
                return "CartYInver(carteras=$carts, inver=$investments)"
            }


        }
}
