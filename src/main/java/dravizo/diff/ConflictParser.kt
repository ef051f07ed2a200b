/*
 * Scans a file's lines for conflict-marker blocks and returns a MergeConflict holding a left and a
 * right character range for each complete block. Three offsets carry state across lines: the block
 * start, where the left side ends and where the right side begins. A start marker resets all
 * three, and an end marker emits a conflict only if all three were set.
 */
package dravizo.diff

import dravizo.text.TextRange

private const val CONFLICT_START = "<<<<<<<"
private const val BASE_SPLITTER = "|||||||"
private const val CONFLICT_SPLITTER = "======="
private const val CONFLICT_END = ">>>>>>>"

fun parseConflicts(text: FileText): List<MergeConflict> {
  val conflicts = mutableListOf<MergeConflict>()
  var start = -1
  var splitterStart = -1
  var splitterEnd = -1
  for (line in text.lines) {
    val lineText = line.lineText
    when {
      lineText.startsWith(CONFLICT_START) -> {
        start = line.start
        // A section left without its end marker is dropped here.
        splitterStart = -1
        splitterEnd = -1
      }
      (lineText.startsWith(BASE_SPLITTER) && splitterStart < 0) -> {
       // Only the first base marker counts; the left side ends just before this line, so the base
       // section stays out of it.
       splitterStart = line.start - 1
      }
      lineText == CONFLICT_SPLITTER -> {
        // With no base marker, the left side ends just before the splitter line.
        if (splitterStart < 0) splitterStart = line.start - 1
        // The right side begins one character past the splitter line's end.
        splitterEnd = line.end + 1
      }
      lineText.startsWith(CONFLICT_END) -> {
        if (start >= 0 && splitterStart > 0 && splitterEnd > 0)
          conflicts += MergeConflict(
            leftRange = TextRange(start.toLong(), splitterStart.toLong()),
            rightRange = TextRange(splitterEnd.toLong(), line.end.toLong())
          )
        start = -1
        splitterStart = -1
        splitterEnd = -1
      }
    }
  }
  return conflicts
}
