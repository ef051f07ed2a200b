/*
 * Cuts a text into lines once, at construction, keeping each line's text with its start and end
 * offsets; MergeConflict pairs one range per side.
 */
package dravizo.diff

import dravizo.text.Text
import dravizo.text.TextRange
import dravizo.text.lines

/**
 * A file's text split in lines; each line's end stands before its newline.
 */
class FileText(text: String) {
  class Line(val lineText: String, val start: Int, val end: Int)

  val lines: List<Line> = lines(Text(text), false).map {
    Line(text.substring(it.fromChar.toInt(), it.toChar.toInt()), it.fromChar.toInt(), it.toChar.toInt())
  }
}

data class MergeConflict(val leftRange: TextRange, val rightRange: TextRange)
