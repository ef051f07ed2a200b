/*
 * Builds an edit operation from side-by-side line fragments, turning the left text into the right.
 * Both texts are split into lines, and two cursors track the current line on each side. Unchanged
 * gaps and UNCHANGED fragments become Retain ops, and other fragments become Replace ops. The line
 * break between two lines is emitted separately by setPositionAtLines, and the result is passed
 * through normalizeSoft.
 */
package dravizo.diff

import dravizo.editor.substring
import dravizo.operation.Op
import dravizo.operation.Operation
import dravizo.operation.normalizeSoft
import dravizo.text.Text
import dravizo.text.TextLines
import dravizo.text.TextRange
import dravizo.text.lines
import kotlin.math.max

fun computeDiffEdit(leftText: Text?, rightText: Text, diff: List<SideBySideDiffFragment>?): Operation {
  if (leftText == null || diff.isNullOrEmpty()) return Operation.empty()
  val rightLines = lines(rightText, false)
  val leftLines = lines(leftText, false)
  val ops = mutableListOf<Op>()
  var curLeftLine = 0
  var curRightLine = 0

  fun setPositionAtLines(leftStart: Int, rightStart: Int) {
    // Each cursor may advance by at most one line here; for example, with a cursor at 3, a target
    // of 5 fails the check.
    check(curLeftLine <= leftStart && curLeftLine + 1 >= leftStart && curRightLine <= rightStart && curRightLine + 1 >= rightStart)
    // No break is crossed when reaching the line count, so nothing follows the last line; with 3
    // lines, moving from 2 to 3 emits nothing.
    val newLineAtRight = rightStart > curRightLine && rightStart != rightLines.size
    val newLineAtLeft = leftStart > curLeftLine && leftStart != leftLines.size
    when {
      // A break on both sides is kept; a break on one side only is deleted or inserted.
      newLineAtLeft && newLineAtRight -> {
        ops += Op.Retain(1)
      }
      newLineAtLeft -> {
        ops += Op.Replace("\n", "")
      }
      newLineAtRight -> {
        ops += Op.Replace("", "\n")
      }
    }
    curLeftLine = leftStart
    curRightLine = rightStart
  }

  fun flushLinesUpToPosition(leftStart: Int, rightStart: Int) {
    val leftRange = lineRange(leftLines, curLeftLine, leftStart - curLeftLine)
    val rightRange = lineRange(rightLines, curRightLine, rightStart - curRightLine)
    // Lines between fragments are identical, so both sides must span the same length.
    check(leftRange.length == rightRange.length)
    if (leftRange.length > 0) {
      ops += Op.Retain(leftRange.length)
    }
    // The cursors are moved to one line before the target so that exactly one break is then
    // crossed; with cursor 2 and target 5, the cursor becomes 4 and stepping to 5 emits the break.
    curLeftLine = max(curLeftLine, leftStart - 1)
    curRightLine = max(curRightLine, rightStart - 1)
    setPositionAtLines(leftStart, rightStart)
  }

  diff.forEach { block ->
    check(!(block.leftLineCount == 0 && block.rightLineCount == 0))
    flushLinesUpToPosition(block.leftStartLine, block.rightStartLine)
    val leftRange = lineRange(leftLines, block.leftStartLine, block.leftLineCount)
    val rightRange = lineRange(rightLines, block.rightStartLine, block.rightLineCount)
    when (block.type) {
      SideBySideDiffFragmentType.UNCHANGED -> {
        check(leftRange.length == rightRange.length)
        if (leftRange.length > 0) {
          ops += Op.Retain(leftRange.length)
        }
      }
      else -> if (leftRange.length > 0 || rightRange.length > 0) {
        ops += Op.Replace(substring(leftText, leftRange), substring(rightText, rightRange))
      }
    }
    val nextLeftLine = block.leftStartLine + block.leftLineCount
    val nextRightLine = block.rightStartLine + block.rightLineCount
    curLeftLine = max(curLeftLine, nextLeftLine - 1)
    curRightLine = max(curRightLine, nextRightLine - 1)
    setPositionAtLines(nextLeftLine, nextRightLine)
  }
  // The remaining lines up to the end of both texts are retained.
  flushLinesUpToPosition(leftLines.size, rightLines.size)
  return Operation(ops).normalizeSoft()
}

// Range of the given lines; a start past the last line yields an empty range at the text end.
private fun lineRange(lines: TextLines, startLine: Int, lineCount: Int): TextRange =
  if (startLine >= lines.size) {
    // A start past the last line is allowed only for an empty run of lines.
    require(lineCount == 0)
    TextRange(lines.last().toChar, lines.last().toChar)
  } else {
    val from = lines[startLine].fromChar
    // The range runs from the first line's start to the last line's end; a count of 0 gives an
    // empty range at that line's start.
    val to = when (lineCount) {
      0 -> from
      else -> lines[startLine + lineCount - 1].toChar
    }
    TextRange(from, to)
  }
