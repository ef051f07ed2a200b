/*
 * Returns the characters of a Text's string between a range's start and end.
 */
package dravizo.editor

import dravizo.text.Text
import dravizo.text.TextRange

fun substring(text: Text, range: TextRange): String =
  text.string.substring(range.start.toInt(), range.end.toInt())
