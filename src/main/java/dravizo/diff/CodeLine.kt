/*
 * Text line with a nullable index and an offset; Empty is a blank line with index and offset zero.
 */
package dravizo.diff

class CodeLine(override val text: String, val index: Int?, val offset: Int) : TextLine {
  companion object {
    val Empty = CodeLine("", 0, 0)
  }
}
