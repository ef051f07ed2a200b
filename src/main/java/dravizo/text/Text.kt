/*
 * Splits a string into line ranges at each '\n' and nowhere else. The last line always runs to the
 * end of the string, so text ending in a newline gets an empty last range, and empty text gets one
 * empty range.
 */
package dravizo.text

class Text(val string: String)

data class TextRange(val start: Long, val end: Long) {
  val length: Long get() = end - start
}

/**
 * Character bounds of one line inside its text.
 */
class LineRange(val fromChar: Long, val toChar: Long)

typealias TextLines = List<LineRange>

/**
 * A text has one line more than it has newlines. Without includeLineEnd a line's range stops
 * before its newline.
 */
fun lines(text: Text, includeLineEnd: Boolean): TextLines {
  val string = text.string
  val lines = mutableListOf<LineRange>()
  var from = 0
  while (true) {
    val newline = string.indexOf('\n', from)
    if (newline < 0) {
      lines += LineRange(from.toLong(), string.length.toLong())
      return lines
    }
    // For "a\nb", includeLineEnd gives ranges 0..2 and 2..3, and without it gives 0..1 and 2..3.
    lines += LineRange(from.toLong(), if (includeLineEnd) newline + 1L else newline.toLong())
    from = newline + 1
  }
}
