/*
 * Ids an element exposes; anchors use a number paired with a border kind.
 */
package dravizo.operation

/**
 * The two borders of an interval.
 */
enum class BorderKind {
  START,
  END
}

interface WithIdentifier<I> {
  val myId: I
}
