/*
 * Tests an anchor storage that keeps identified anchors in offset order. It is edited only through
 * zippers that point at one anchor, or at the position just past the last. The fixture places
 * anchor n at offset 10n, with enough anchors to span many chunks. The tests cover appending,
 * inserting inside a chunk, lookup by id, index and offset, shifting and removal. They also check
 * that heavy, transient and copied views agree, that calling root on an edited zipper leaves the
 * older storage as it was, and that inserts, shifts and moves which would break offset order or id
 * uniqueness are rejected.
 */
package dravizo.intervals

import dravizo.operation.BorderKind
import dravizo.operation.WithIdentifier
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull

class AnchorsTest {
  /**
   * The id pairs an anchor number with a border kind, and resolve matches the whole pair.
   */
  data class Anchor(override val myId: Pair<Long, BorderKind>) : WithIdentifier<Pair<Long, BorderKind>>

  private fun id(n: Int) = n.toLong() to BorderKind.START
  private fun anchors(numbers: IntRange) = numbers.map { Anchor(id(it)) }.toTypedArray()
  /**
   * Gives anchor numbers with their offsets, in storage order.
   */
  private fun AnchorStorage<Anchor>.listed() = asSequence().map { (anchor, offset) -> anchor.myId.first.toInt() to offset }.toList()
  /**
   * Null when the zipper sits past the last anchor.
   */
  private fun AnchorsZipper<*, Anchor>.number() = current()?.first?.myId?.first?.toInt()

  // Anchor n at offset 10 * n, added in one batch: several chunks under several levels.
  private fun storage(count: Int = 3000): AnchorStorage<Anchor> =
    AnchorStorage.empty<Anchor>().zipper().addAnchors(LongArray(count) { 10L * it }, anchors(0 until count)).root()

  /**
   * Checks both the ordered listing and a lookup by id for every expected anchor.
   */
  private fun assertResolves(storage: AnchorStorage<Anchor>, expected: List<Pair<Int, Long>>) {
    assertEquals(expected, storage.listed())
    for ((n, offset) in expected) assertEquals(Anchor(id(n)) to offset, storage.resolve(id(n)))
  }

  @Test
  fun addsAnchorsAndListsThemInOrder() {
    // goToNth(3000) is the position just past the last anchor, so each add appends there.
    var zipper = storage().zipper().goToNth(3000)
    for (n in 3000 until 3500) zipper = zipper.addAnchors(longArrayOf(10L * n), arrayOf(Anchor(id(n))))
    // Forty anchors between 12340 and 12350 overfill the chunk they go in.
    val inserted = zipper.root().zipper().goToChar(12345)
      .addAnchors(LongArray(40) { 12341L + it / 5 }, anchors(5000 until 5040))
    // After inserting, the zipper still points at the anchor it stood on before.
    assertEquals(1235, inserted.number())
    // sortedBy is stable, so the five anchors that share an offset keep their insertion order.
    val expected = (0 until 3500).map { it to 10L * it } + (5000 until 5040).map { it to 12341L + (it - 5000) / 5 }
    assertResolves(inserted.root(), expected.sortedBy { it.second })
  }

  @Test
  fun findsAnchorsByIdIndexAndOffset() {
    val storage = storage()
    assertResolves(storage, (0 until 3000).map { it to 10L * it })
    assertNull(storage.resolve(id(3000)))
    // Number 5 exists only with START, so an END id with the same number is not found.
    assertNull(storage.resolve(5L to BorderKind.END))
    assertNull(AnchorStorage.empty<Anchor>().resolve(id(0)))
    val zipper = storage.zipper()
    assertEquals(1500, storage.goToId(id(1500))?.number())
    assertEquals(1501, zipper.goToNth(1500).goToNext().number())
    assertEquals(1499, zipper.goToNth(1500).goToPrev().number())
    // The index equal to the count is allowed and has no current anchor, but one beyond it throws.
    assertNull(zipper.goToNth(3000).current())
    assertFailsWith<NoSuchElementException> { zipper.goToNth(3001) }
    // On an anchor, between two anchors, before the first and past the last.
    for (n in 0 until 3000) {
      assertEquals(n, zipper.goToChar(10L * n).number())
      // An offset between two anchors lands on the later one; for n = 0, offset -5 lands on the
      // first anchor.
      assertEquals(n, zipper.goToChar(10L * n - 5).number())
    }
    val end = zipper.goToChar(29995)
    assertNull(end.current())
    // currentAcc counts the anchors before the position and holds the offset of the last of them:
    // 3000 anchors, the last at 29990.
    assertEquals(3000 to 29990L, end.currentAcc.anchorsCount to end.currentAcc.charCount)
    // A transient zipper walks every anchor across chunks.
    assertEquals((0 until 3000).toList(), generateSequence(zipper.asTransient()) { it.goToNext() }
      .map { it.number() }.takeWhile { it != null }.toList())
  }

  @Test
  fun followsShiftsAndRemovals() {
    val storage = storage()
    // Shifting from anchor 1000 adds 5 to the offsets of anchor 1000 and every anchor after it.
    val shifted = storage.zipper().goToNth(1000).shiftSinceCurrent(5).root()
    assertResolves(shifted, (0 until 3000).map { it to 10L * it + if (it >= 1000) 5 else 0 })

    val removed = mutableListOf<Pair<Int, Long>>()
    // The callback receives anchors 995 to 1094 with their offsets in order, and the zipper then
    // lands on 1095.
    val zipper = storage.zipper().goToNth(995).removeNextN(100) { anchor, offset -> removed += anchor.myId.first.toInt() to offset }
    assertEquals((995 until 1095).map { it to 10L * it }, removed)
    assertEquals(1095, zipper.number())
    val rest = zipper.root()
    assertResolves(rest, ((0 until 995) + (1095 until 3000)).map { it to 10L * it })
    assertNull(rest.resolve(id(1000)))

    // Removing the last 100 anchors leaves the zipper past the end.
    val tail = storage.zipper().goToNth(2900).removeNextN(100)
    assertNull(tail.current())
    assertResolves(tail.root(), (0 until 2900).map { it to 10L * it })
    val none = storage.zipper().removeNextN(3000).root()
    assertEquals(emptyList(), none.listed())
    assertNull(none.resolve(id(0)))
  }

  @Test
  fun viewsKeepPositionAndOlderStoragesStay() {
    val storage = storage()
    val zipper = storage.zipper().goToNth(1234)
    val heavy = zipper.asHeavy()
    assertIs<IntervalsMetrics>(heavy.currentAcc)
    assertEquals(zipper.current(), heavy.current())
    assertEquals(1234 to 12330L, heavy.currentAcc.anchorsCount to heavy.currentAcc.charCount)
    // A copy, a persistent view rebuilt from a transient one and a heavy view rebuilt from a
    // transient one all keep the same current anchor.
    for (view in listOf(zipper.copy(), zipper.asTransient().asPersistent(), zipper.asTransient().asHeavy())) {
      assertEquals(zipper.current(), view.current())
    }
    var walker = zipper.asTransient()
    repeat(50) { walker = walker.goToNext() }
    // Walking the transient walker 50 steps leaves the zipper it came from on anchor 1234.
    assertEquals(1284 to 1234, walker.number() to zipper.number())

    val before = storage.listed()
    storage.zipper().goToNth(10).addAnchors(longArrayOf(95), arrayOf(Anchor(id(9000)))).root()
    storage.zipper().goToNth(100).shiftSinceCurrent(3).root()
    storage.zipper().removeNextN(500).root()
    // Each edit built a new root, and the original storage still lists and resolves as before.
    assertResolves(storage, before)
  }

  @Test
  fun rejectsBadEdits() {
    val zipper = storage(100).zipper().goToNth(50)
    // Id 10 is already stored.
    assertFailsWith<IllegalArgumentException> { zipper.addAnchors(longArrayOf(495), arrayOf(Anchor(id(10)))) }
    // The same id appears twice within one batch.
    assertFailsWith<IllegalArgumentException> { zipper.addAnchors(longArrayOf(495, 496), anchors(7000..7000) + anchors(7000..7000)) }
    // The offsets in the batch decrease.
    assertFailsWith<IllegalArgumentException> { zipper.addAnchors(longArrayOf(497, 495), anchors(7000..7001)) }
    // Offset 505 lies past the current anchor 50 at 500, and the insert goes before that anchor.
    assertFailsWith<IllegalArgumentException> { zipper.addAnchors(longArrayOf(505), anchors(7000..7000)) }
    // A shift of -11 would move anchor 50 from 500 to 489, before anchor 49 at 490.
    assertFailsWith<IllegalArgumentException> { zipper.shiftSinceCurrent(-11) }
    assertFailsWith<NoSuchElementException> { zipper.goToNth(101) }
  }
}
