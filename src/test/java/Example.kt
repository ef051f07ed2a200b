/*
 * Runs the library end to end and prints each result. It parses merge conflicts from marked text
 * and turns a line diff into a retain/replace edit. It then stores anchors by character offset and
 * looks one up by id, and finally writes an undo event to JSON through a hand-built serializer.
 * Each step uses only the text or values built just before it.
 */
import dravizo.diff.FileText
import dravizo.diff.SideBySideDiffFragment
import dravizo.diff.SideBySideDiffFragmentType
import dravizo.diff.computeDiffEdit
import dravizo.diff.parseConflicts
import dravizo.intervals.AnchorStorage
import dravizo.intervals.addAnchors
import dravizo.intervals.asSequence
import dravizo.intervals.resolve
import dravizo.intervals.root
import dravizo.operation.BorderKind
import dravizo.operation.WithIdentifier
import dravizo.text.Text
import fleet.api.workspace.document.GlobalUndoEventSerializerDelegate
import fleet.api.workspace.document.UndoApi
import kotlinx.serialization.json.Json

data class Anchor(override val myId: Pair<Long, BorderKind>) : WithIdentifier<Pair<Long, BorderKind>>

fun main() {
  val merged = "a\n<<<<<<< ours\nb\n=======\nc\n>>>>>>> theirs\nd"
  for (conflict in parseConflicts(FileText(merged))) {
    // The left range starts at the start marker and ends before the splitter line, so this prints
    // left [<<<<<<< ours, b] and right [c, >>>>>>> theirs].
    val left = merged.substring(conflict.leftRange.start.toInt(), conflict.leftRange.end.toInt())
    val right = merged.substring(conflict.rightRange.start.toInt(), conflict.rightRange.end.toInt())
    println("conflict: left ${left.lines()}, right ${right.lines()}")
  }

  val fragments = listOf(
    SideBySideDiffFragment(1, 1, 1, 1, SideBySideDiffFragmentType.MODIFIED),
    SideBySideDiffFragment(3, 0, 3, 1, SideBySideDiffFragmentType.ADDED)
  )
  val edit = computeDiffEdit(Text("a\nb\nc"), Text("a\nB\nc\nd"), fragments)
  println("edit of a/b/c into a/B/c/d: ${edit.toString().replace("\n", "\\n")}")

  val ids = Array(4) { Anchor(it.toLong() to BorderKind.START) }
  /**
   * The offsets must not decrease, and two anchors may share an offset, as anchors 1 and 2 do at
   * 7.
   */
  val storage = AnchorStorage.empty<Anchor>().zipper().addAnchors(longArrayOf(3, 7, 7, 20), ids).root()
  println("anchors: ${storage.asSequence().map { (anchor, offset) -> "${anchor.myId.first}@$offset" }.toList()}")
  /**
   * resolve gives the anchor paired with its offset, so this prints 7.
   */
  println("anchor 2 resolves to offset ${storage.resolve(2L to BorderKind.START)?.second}")

  val event = UndoApi.GlobalUndoEvent.Failed("nothing to undo")
  /**
   * The delegate writes the same JSON as the generated serializer, as UndoApiTest checks.
   */
  println("undo event: ${Json.encodeToString(GlobalUndoEventSerializerDelegate(), event)}")
}
