/*
 * Edit operations serializable with kotlinx.serialization: a list of steps that either keep a
 * length of text or replace deleted text with inserted text.
 */
package dravizo.operation

import kotlinx.serialization.Serializable

@Serializable
sealed class Op {
  @Serializable
  data class Retain(val length: Long) : Op()

  @Serializable
  data class Replace(val deleted: String, val inserted: String) : Op()
}

@Serializable
data class Operation(val ops: List<Op>) {
  companion object {
    fun empty(): Operation = Operation(emptyList())
  }
}

/**
 * Merges neighbouring retains and neighbouring replaces, and drops the empty ones.
 */
fun Operation.normalizeSoft(): Operation {
  val merged = mutableListOf<Op>()
  for (op in ops) {
    val last = merged.lastOrNull()
    when {
      // Dropping an empty step lets its neighbours merge: Retain 2, a Replace of two empty
      // strings, then Retain 3 become Retain 5.
      op is Op.Retain && op.length == 0L -> {}
      op is Op.Replace && op.deleted.isEmpty() && op.inserted.isEmpty() -> {}
      op is Op.Retain && last is Op.Retain -> merged[merged.size - 1] = Op.Retain(last.length + op.length)
      op is Op.Replace && last is Op.Replace ->
        merged[merged.size - 1] = Op.Replace(last.deleted + op.deleted, last.inserted + op.inserted)
      else -> merged += op
    }
  }
  return Operation(merged)
}
