/*
 * Uses the wrapped comparator first and breaks its ties by id, highest first: ids 7 and 3 give
 * compareValues(3, 7) < 0, so 7 comes first.
 */
package com.dranenia.entregador

import kotlin.comparisons.compareValues

class ComparadorPorIdDecrescente(
    private val comparator: Comparator<Entrega>
) : Comparator<Entrega> {

    override fun compare(a: Entrega, b: Entrega): Int {
            return comparator.compare(a, b).takeIf { it != 0 }
                ?: compareValues(b.id, a.id)
        }
}
