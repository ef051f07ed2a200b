/*
 * Narrows a text-lines provider so that its line list holds CodeLine items.
 */
package dravizo.diff

interface CodeLinesProvider : TextLinesProvider {
  override val lines: List<CodeLine>
}
