/*
 * Pairs a left and a right range with a type; leftType always equals rightType.
 */
package dravizo.diff

import dravizo.text.TextRange

data class DiffChange(val leftRange: TextRange, val rightRange: TextRange, val rightType: DiffType, val spaceOnly: Boolean = false) {
  val leftType: DiffType = rightType
}
