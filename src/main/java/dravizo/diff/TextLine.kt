/*
 * Contracts for a line's text and a source of lines, and the three line-ending kinds.
 */
package dravizo.diff

interface TextLine {
  val text: String
}

interface TextLinesProvider {
  val lines: List<TextLine>
}

enum class LineEnding {
  LF,
  CRLF,
  CR
}
