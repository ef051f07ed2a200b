/*
 * Immutable value holding a start line, a line count and an mdText string.
 */
package dravizo.diff

data class CodeDocWidget(val startLine: Int, val linesCount: Int, val mdText: String)
