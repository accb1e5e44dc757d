/*
 * Compares two deliveries only by whether their id is in idsEntregasDestaque, which is read on
 * every call. For example, if a is highlighted and b is not, compareValues(0, 1) is negative, so a
 * sorts first.
 */
package com.dranenia.entregador

import androidx.compose.runtime.MutableState
import kotlin.comparisons.compareValues

// Ordena as entregas em destaque primeiro.
class ComparadorEntregasDestaque(
    private val idsEntregasDestaque: MutableState<Set<Int>>
) : Comparator<Entrega> {

    override fun compare(a: Entrega, b: Entrega): Int {
            return compareValues(
                if (idsEntregasDestaque.value.contains(b.id)) 1 else 0,
                if (idsEntregasDestaque.value.contains(a.id)) 1 else 0
            )
        }
}
