/*
 * Splits input.text into the pieces between successive matches of input.finder, yielding each as
 * an index range and finally the tail after the last match. hasNext and next call advance only
 * while state is -1, and next resets it to -1 after returning, so repeated hasNext calls never
 * skip a piece.
 */
package app.match

import java.util.NoSuchElementException

class MatchIterator(private val input: MatchInput) : Iterator<IntRange> {
    private var state = -1
    private var current: IntRange? = null
    private var position: Int = 0.coerceIn(0, input.text.length)
    private var nextSearch: Int = position

    private fun advance() {
        val searchPos = nextSearch
        if (searchPos < 0) {
            state = 0
            current = null
            return
        }
        val text = input.text
        if (searchPos > text.length) {
            current = IntRange(position, text.lastIndex)
            nextSearch = -1
        } else {
            @Suppress("UNCHECKED_CAST")
            val search = (input.finder as (CharSequence, Int) -> Pair<Int, Int>?)(text, searchPos)
            if (search == null) {
                current = IntRange(position, text.lastIndex)
                nextSearch = -1
            } else {
                val matchStart = search.first
                val matchLength = search.second
                // For text "a,b" and a finder matching ",", the first search gets (1, 1), yields
                // 0..0 and moves position to 2; the next search misses and yields the tail 2..2.
                current = position until matchStart
                position = matchStart + matchLength
                // An empty match would be found again at the same index, so the next search starts
                // one past it: matchStart 3 with length 0 gives position 3 and nextSearch 4.
                nextSearch = position + if (matchLength == 0) 1 else 0
            }
        }
        state = 1
    }

    override fun hasNext(): Boolean {
        if (state == -1) {
            advance()
        }
        return state == 1
    }

    override fun next(): IntRange {
        if (state == -1) {
            advance()
        }
        if (state == 0) {
            throw NoSuchElementException()
        }
        val result = current as IntRange
        current = null
        state = -1
        return result
    }
}
