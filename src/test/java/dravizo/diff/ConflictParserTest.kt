/*
 * Checks that parseConflicts keeps only sections with a start marker, a splitter and an end
 * marker, in that order. The left range runs from the start marker to just before the newline
 * ahead of the splitter or the first base marker, so base sections are left out. The right range
 * runs from the line after the splitter to the end of the end-marker line.
 */
package dravizo.diff

import kotlin.test.Test
import kotlin.test.assertEquals

class ConflictParserTest {
  /**
   * Turns each conflict's ranges back into text so the expectations can be written as strings.
   */
  private fun sides(text: String): List<Pair<String, String>> = parseConflicts(FileText(text)).map {
    text.substring(it.leftRange.start.toInt(), it.leftRange.end.toInt()) to
        text.substring(it.rightRange.start.toInt(), it.rightRange.end.toInt())
  }

  @Test
  fun findsConflictsWithAndWithoutBase() {
    val text = "a\n<<<<<<< ours\nb\n=======\nc\n>>>>>>> theirs\nd\n" +
        "<<<<<<< ours\ne\n||||||| base\nf\n||||||| base\n=======\ng\n>>>>>>> theirs"
    assertEquals(
      listOf("<<<<<<< ours\nb" to "c\n>>>>>>> theirs", "<<<<<<< ours\ne" to "g\n>>>>>>> theirs"),
      sides(text)
    )
  }

  @Test
  fun dropsIncompleteSections() {
    // An end without a splitter, a splitter without a start, a start that never ends and an open
    // section at the end are all dropped.
    val text = "<<<<<<< no splitter\nx\n>>>>>>> a\n" +
        "=======\nno start\n>>>>>>> b\n" +
        "<<<<<<< no end\ny\n=======\nz\n" +
        "<<<<<<< complete\nv\n=======\nw\n>>>>>>> c\n" +
        "<<<<<<< open\n=======\n"
    assertEquals(listOf("<<<<<<< complete\nv" to "w\n>>>>>>> c"), sides(text))
  }
}
