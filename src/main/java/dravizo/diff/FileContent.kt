/*
 * Lines of a file with an optional line ending; EmptyText has neither.
 */
package dravizo.diff

class FileContent(val lineEnding: LineEnding?, override val lines: List<CodeLine>) : CodeLinesProvider {
  companion object {
    val EmptyText = FileContent(null, emptyList())
  }
}
