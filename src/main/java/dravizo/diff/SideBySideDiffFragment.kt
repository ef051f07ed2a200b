/*
 * One run of a side-by-side diff: start line and line count on each side, and its kind.
 */
package dravizo.diff

enum class SideBySideDiffFragmentType {
  UNCHANGED,
  ADDED,
  DELETED,
  MODIFIED
}

data class SideBySideDiffFragment(
  val leftStartLine: Int,
  val leftLineCount: Int,
  val rightStartLine: Int,
  val rightLineCount: Int,
  val type: SideBySideDiffFragmentType
)
