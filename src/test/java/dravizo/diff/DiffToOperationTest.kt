/*
 * Checks that computeDiffEdit turns zero-based line fragments into a retain/replace Operation over
 * the left text. applyTo replays that operation and rebuilds the right text, which shows the edit
 * is consistent with both texts. The tests also cover UNCHANGED fragments, which leave the result
 * as it is, along with a missing left text, an empty fragment list and a fragment with no lines on
 * either side.
 */
package dravizo.diff

import dravizo.diff.SideBySideDiffFragmentType.*
import dravizo.operation.Op
import dravizo.operation.Operation
import dravizo.text.Text
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class DiffToOperationTest {
  /**
   * Retain copies text through, and Replace asserts that the deleted text really sits at the
   * current position before inserting.
   */
  private fun applyTo(text: String, operation: Operation): String {
    val result = StringBuilder()
    var position = 0
    for (op in operation.ops) when (op) {
      is Op.Retain -> result.append(text, position, (position + op.length).toInt()).also { position += op.length.toInt() }
      is Op.Replace -> {
        assertEquals(op.deleted, text.substring(position, position + op.deleted.length))
        result.append(op.inserted)
        position += op.deleted.length
      }
    }
    // The operation must consume the whole left text, not just a prefix.
    assertEquals(text.length, position)
    return result.toString()
  }

  private val left = "a\nb\nc\nd\ne"
  private val right = "a\nB\nc\ne\nf\ng"

  @Test
  fun turnsLineDiffIntoEdit() {
    val changes = listOf(
      SideBySideDiffFragment(1, 1, 1, 1, MODIFIED),
      SideBySideDiffFragment(3, 1, 3, 0, DELETED),
      SideBySideDiffFragment(5, 0, 4, 2, ADDED)
    )
    val edit = computeDiffEdit(Text(left), Text(right), changes)
    assertEquals(right, applyTo(left, edit))
    // Retain(2) keeps "a\n". A modified line leaves its newline out, while the deleted line d
    // takes its own "\n" with it. The lines added after the final line e have no newline to
    // follow, so the insert starts with one: "\nf\ng".
    assertEquals(
      listOf(Op.Retain(2), Op.Replace("b", "B"), Op.Retain(3), Op.Replace("d\n", ""), Op.Retain(1), Op.Replace("", "\nf\ng")),
      edit.ops
    )
    // Unchanged fragments between the changes give the same edit.
    val withUnchanged = listOf(
      SideBySideDiffFragment(0, 1, 0, 1, UNCHANGED), changes[0], SideBySideDiffFragment(2, 1, 2, 1, UNCHANGED),
      changes[1], SideBySideDiffFragment(4, 1, 3, 1, UNCHANGED), changes[2]
    )
    assertEquals(edit, computeDiffEdit(Text(left), Text(right), withUnchanged))
  }

  @Test
  fun emptyWithoutLeftTextOrFragmentsAndRejectsEmptyFragments() {
    // A null left text, or no fragments at all, gives the empty operation.
    assertEquals(Operation.empty(), computeDiffEdit(null, Text(right), listOf(SideBySideDiffFragment(1, 1, 1, 1, MODIFIED))))
    assertEquals(Operation.empty(), computeDiffEdit(Text(left), Text(right), emptyList()))
    // A fragment with zero lines on both sides fails with IllegalStateException.
    assertFailsWith<IllegalStateException> {
      computeDiffEdit(Text(left), Text(right), listOf(SideBySideDiffFragment(1, 0, 1, 0, MODIFIED)))
    }
  }
}
