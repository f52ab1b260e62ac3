/*
 * Compares triples by their nullable Int middle element. For example, null, 3, 1 sorts to null, 1,
 * 3, and two nulls compare equal.
 */
package com.obtevan.kalaamscar.screen

import kotlin.Triple

// Orders by the second element, nulls first.
class LendToDashComparator : Comparator<Triple<*, Int?, *>> {

    override fun compare(a: Triple<*, Int?, *>, b: Triple<*, Int?, *>): Int {
        val ia = a.second
        val ib = b.second
        return if (ia == ib) 0 else if (ia == null) -1 else if (ib == null) 1 else ia.compareTo(ib)
    }
}
