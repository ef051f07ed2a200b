/*
 * Moves and edits an anchor zipper over the rope of anchor chunks. Searches by anchor index
 * (goToNth) or char offset (goToChar) run from the root through goToOrNull, while goToNext on a
 * transient zipper steps inside a chunk by adjusting its accumulator. Edits replace one chunk,
 * correct the next distance so later anchors keep their absolute offsets, and update the parents
 * map that goToId follows down from the root. The end position, past the last anchor, is where
 * current() gives null.
 */
package dravizo.intervals

import dravizo.operation.BorderKind
import dravizo.operation.WithIdentifier
import dravizo.rope.*
import java.util.LinkedList

fun AbstractAnchorMetrics.longComponent(componentIndex: Int): Long =
  when(componentIndex) {
    0 -> anchorsCount.toLong()
    1 -> charCount
    else -> throw IllegalArgumentException("$componentIndex")
  }

/**
 * The copy is built with the zipper's own accOps, so the anchors-count and char-count accumulators
 * carry over.
 */
inline fun <Acc : AbstractAnchorMetrics, T> AnchorsZipper<Acc, T>.asTransient(): AnchorsZipper<Acc, T> =
  AnchorsZipper(zipper.toTransient(zipper.accOps))

inline fun <Acc : AbstractAnchorMetrics, T> AnchorsZipper<Acc, T>.copy(): AnchorsZipper<Acc, T> =
  AnchorsZipper(zipper.copy(zipper.accOps))

@Suppress("UNCHECKED_CAST")
inline fun <Acc : AbstractAnchorMetrics, T> AnchorsZipper<Acc, T>.goToNth(
  n: Int
): AnchorsZipper<Acc, T> {
  // With preferLastPosition = false, a null result means n is beyond the anchors, and this throws
  // NoSuchElementException.
  val resultZipper = zipper.goToOrNull(
    offset = n.toLong(),
    kind = (zipper.metricsOps as AnchorOps<T>).scanOps().ANCHORS,
    accOps = zipper.accOps,
    scanOps = (zipper.metricsOps as AnchorOps<T>).scanOps(),
    preferLastPosition = false
  ) ?: throw NoSuchElementException("cannot go to nth: n = $n, size = ${zipper.root(zipper.accOps).metrics.anchorsCount}")
  // The result has n anchors before it: n = 0 is the first anchor, and n equal to the count is the
  // end position after the last.
  return AnchorsZipper(resultZipper)
}

/**
 * Stands on the first anchor whose offset is at least offset, or at the end when there is none.
 * With distances [3, 4, 5], offsets 5 and 7 both give the anchor at 7, and 13 gives the end.
 */
fun <T> AnchorsZipper<AnchorMetrics, T>.goToChar(offset: Long): AnchorsZipper<AnchorMetrics, T> {
  // The search stops just past the first anchor reaching the offset; preferLastPosition keeps it
  // in that anchor's leaf even when this is the leaf's end.
  val resultZipper = zipper.goToOrNull(
    offset = offset,
    kind = AnchorOps.AnchorScanOps<T>().CHARS,
    accOps = AnchorOps.AnchorAccOps,
    scanOps = AnchorOps.AnchorScanOps<T>(),
    preferLastPosition = true
  )
  // A null result means the offset lies past every anchor. The accumulator then covers the whole
  // leaf, so current() yields nothing.
  if (resultZipper == null) {
    // past the last anchor: stand at the end of the rightmost leaf
    val endZipper = zipper.rightmostLeaf(zipper.accOps)
    // Adding the leaf's metrics puts the accumulator past its last anchor; on an empty tree the
    // zipper is the root, with zero counts.
    endZipper.oacc = endZipper.accOps.add(endZipper.acc, endZipper.metrics())
    return AnchorsZipper(endZipper)
  }
  // The accumulator stores the offset before the current anchor. Stepping back one anchor
  // subtracts that anchor's distance, so the char count stays the offset of the anchor before it.
  if (resultZipper.currentAcc().anchorsCount != resultZipper.acc.anchorsCount) {
    // step back onto the previous anchor inside the chunk
    val oacc = requireNotNull(resultZipper.oacc)
    // Trace for offset 5 in [3, 4, 5]: the search stops at position 2 with char count 7, and
    // stepping back gives count 1 and 7 - 4 = 3, so current() is the anchor at 3 + 4 = 7.
    oacc.anchorsCount = oacc.anchorsCount - 1
    oacc.charCount = oacc.charCount - resultZipper.data().anchors[oacc.anchorsCount - resultZipper.acc.anchorsCount]
  }
  return AnchorsZipper(resultZipper)
}

@Suppress("UNCHECKED_CAST")
fun <T : WithIdentifier<Pair<Long, BorderKind>>> AnchorsZipper<AnchorMetrics, T>.asHeavy(): AnchorsZipper<IntervalsMetrics, T> {
  val isTransient = zipper.isTransient
  val rope = root()
  val ops = rope.tree.metricsOps as AnchorOps<T>
  // The heavy zipper starts at the rebuilt root and accumulates IntervalsMetrics, which have the
  // same two counts.
  val rootZipper = rope.tree.zipper(ops.heavyAccOps).toTransient(ops.heavyAccOps)
  // Only the anchor index is carried over to the heavy accumulator. Index 0 goes straight to the
  // leftmost leaf.
  val currentPosition = currentAcc.anchorsCount
  val result = when (currentPosition) {
    0 -> AnchorsZipper(rootZipper.downToLeaf(ops.heavyAccOps))
    else -> AnchorsZipper(rootZipper).goToNth(currentPosition)
  }
  // The result keeps the transient or persistent state of the receiver.
  return if (isTransient) result else result.asPersistent()
}

@Suppress("UNCHECKED_CAST")
fun <T : WithIdentifier<Pair<Long, BorderKind>>> AnchorStorage<T>.goToId(
  id: Pair<Long, BorderKind>
): AnchorsZipper<AnchorMetrics, T>? {
  // chain of parents from the root's leading id down to the requested id
  val path = LinkedList<Pair<Long, BorderKind>>()
  var p: Pair<Long, BorderKind>? = id
  while (p != null) {
    path.add(0, p)
    // The chain stops at an id with no entry: the root's leading id, which root() removes from the
    // map, or an unknown id.
    p = treeData.parentsMap.get(p, null)
  }
  var walker = tree.zipper((tree.metricsOps as AnchorOps<T>).anchorAccOps)
    .toTransient((tree.metricsOps as AnchorOps<T>).anchorAccOps)
  val pathIterator = path.iterator()
  // A one-element path means the id has no parent entry. Unless it is the root's leading id, it is
  // unknown.
  if (path.size == 1 && path.single() != tree.metrics.leadingId) {
    return null
  }
  require(pathIterator.hasNext() && pathIterator.next() == tree.metrics.leadingId) {
    "parents path does end with root: path = $path, root = ${tree.metrics.leadingId}"
  }
  var step = if (pathIterator.hasNext()) pathIterator.next() else null
  // A node's last child shares the node's leading id, which the path therefore skips, so when no
  // child matches, the walker falls through to the last sibling without consuming a step.
  while (walker.isBranch()) {
    walker = walker.downLeft(AnchorOps.AnchorAccOps)!!
    // Stops at the child whose leading id is the next path step, or at the last sibling.
    while (walker.metrics().leadingId != step && walker.idx < walker.siblings.size - 1) {
      walker = walker.rightOrNull(AnchorOps.AnchorAccOps)!!
    }
    require(walker.metrics().leadingId != null) {
      "trying to resolve id in node with empty node: ${walker.metrics[walker.idx]}"
    }
    // The path only advances when a child's leading id matches, so a leaf is reached with the path
    // used up or standing on the id itself.
    if (walker.metrics().leadingId == step) {
      step = if (pathIterator.hasNext()) pathIterator.next() else null
    }
  }
  // step is null when id was the leaf's last id, or id itself when id sits earlier in the chunk.
  require(step == null || step == id) { "path is too long: $path" }
  val position = walker.data().ids.indexOfFirst { it.myId == id }
  require(position >= 0) { "inconsistent parentsMap" }
  // The leaf accumulator plus the in-chunk position gives the absolute anchor index.
  return AnchorsZipper(walker).goToNth(walker.acc.anchorsCount + position)
}

fun <T : WithIdentifier<Pair<Long, BorderKind>>> AnchorStorage<T>.resolve(id: Pair<Long, BorderKind>): Pair<T, Long>? =
  goToId(id)?.current()

fun <T> AnchorsZipper<AnchorMetrics, T>.goToNext(): AnchorsZipper<AnchorMetrics, T> {
  val oacc = zipper.oacc
  // transient zipper staying inside the chunk is moved in place
  if (oacc != null && inChunkPosition + 1 < zipper.data().ids.size && zipper.isTransient) {
    // Passing over the current anchor adds its distance. At position 1 in [3, 4, 5] with char
    // count 3, the count becomes 7 and the position 2.
    oacc.charCount = oacc.charCount + zipper.data().anchors[inChunkPosition]
    oacc.anchorsCount = oacc.anchorsCount + 1
    return this
  }
  // A persistent zipper, one with no in-chunk accumulator, or one on its chunk's last anchor
  // searches from the root instead; only a transient zipper's accumulator is changed in place.
  return goToNth(currentAcc.anchorsCount + 1)
}

/**
 * At index 0, the search for -1 stops at the first position, so the zipper stays on the first
 * anchor.
 */
fun <T> AnchorsZipper<AnchorMetrics, T>.goToPrev(): AnchorsZipper<AnchorMetrics, T> =
  goToNth(currentAcc.anchorsCount - 1)

/**
 * Moves the current anchor and all later ones by len, and leaves earlier ones where they are.
 */
fun <Acc : AbstractAnchorMetrics, T> AnchorsZipper<Acc, T>.shiftSinceCurrent(len: Long): AnchorsZipper<Acc, T> {
  // At the end position there is no anchor to shift.
  if (inChunkPosition == currentChunkSize) {
    return this
  }
  val chunk = zipper.data()
  val metrics = zipper.metrics()
  // The distance array is copied, so a tree still holding the old chunk keeps its offsets.
  val updatedAnchors = chunk.anchors.copyOf()
  // Changing the current anchor's distance moves it and every later anchor by len, because later
  // offsets are cumulative.
  updatedAnchors[inChunkPosition] += len
  require(updatedAnchors[inChunkPosition] >= 0L) { "asked for too long negative shift" }
  val updatedChunk = AnchorsChunk(updatedAnchors, chunk.ids)
  // Later chunks need no change, because their accumulators include this chunk's char count, which
  // grows by len. For [3, 4, 5] at position 1, len 2 gives [3, 6, 5] and offsets 3, 9, 14.
  val chunkMetrics = metrics.copy(metrics.charCount + len)
  val oacc = zipper.oacc
  val replaced = zipper.replace(updatedChunk, chunkMetrics, zipper.accOps)
  // replace does not keep the in-chunk accumulator, so it is put back.
  replaced.oacc = oacc
  return AnchorsZipper(replaced)
}

/**
 * Inserts anchors at absolute offsets just before the current anchor, or at the end position, and
 * returns a zipper past them.
 */
inline fun <Acc : AbstractAnchorMetrics, T : WithIdentifier<Pair<Long, BorderKind>>> AnchorsZipper<Acc, T>.addAnchors(
  offsets: LongArray,
  ids: Array<T>
): AnchorsZipper<Acc, T> {
  require(offsets.size == ids.size)
  // Ids must be unique within the batch and absent from the parents map.
  ids.groupingBy { it }.eachCount().forEach { (id, count) ->
    require(count == 1) { "Trying to add $count points with the id: $id" }
    require(!zipper.treeData.parentsMap.contains(id.myId)) { "Trying to add point with existing id: $id" }
  }
  if (offsets.isEmpty()) {
    return this
  }
  // first absolute offset followed by distances between neighbours
  val diffs = sequenceOf(offsets.first()) + offsets.asSequence().zipWithNext { a, b -> b - a }
  // Offsets [5, 8, 8] give diffs [5, 3, 0]; decreasing offsets fail here.
  require(diffs.all { it >= 0L })
  // New anchors must lie between the previous anchor's offset and the current anchor's offset,
  // inclusive.
  require(offsets.first() >= currentAcc.charCount)
  require(current().let { it == null || offsets.last() <= it.second })
  // An empty tree gets a single new chunk. The zipper ends after all inserted anchors.
  if (zipper.isRoot()) {
    // The first distance is the absolute offset, since no anchor precedes it in an empty tree.
    // Every id but the last points at the last, and growTree cuts the chunk into pieces of at most
    // 32 when needed.
    val firstChunk = AnchorsChunk(diffs.toList().toLongArray(), ids)
    val metrics = zipper.metricsOps.calculateMetrics(firstChunk)
    var pMap = zipper.treeData.parentsMap.linear()
    for (id in ids.dropLast(1)) {
      pMap = pMap.put(id.myId, ids.last().myId)
    }
    val node = createNode(zipper.metricsOps, arrayOf(firstChunk), arrayOf(metrics))
    val newRoot = RopeImpl.growTree(
      TreeNode(node, AnchorsTreeData(pMap), zipper.splitOps, zipper.metricsOps, zipper.treeOps)
    )
    val replacedZipper = zipper.replace(newRoot.root, metrics, zipper.accOps)
    replacedZipper.treeData = AnchorsTreeData(newRoot.treeData.parentsMap.forked())
    return AnchorsZipper(replacedZipper.downToLeaf(replacedZipper.accOps)).goToNth(firstChunk.size)
  }
  val chunk = zipper.data()
  // Only the first new distance is measured from the previous anchor, at currentAcc's char count;
  // the rest are the gaps between new offsets.
  val diffToInsert = sequenceOf(offsets.first() - currentAcc.charCount) + diffs.drop(1)
  val updatedChunk = if (inChunkPosition == chunk.anchors.size) {
    // Appending requires the zipper to be in the last chunk.
    require(zipper.isRightmost())
    AnchorsChunk(chunk.anchors + diffToInsert.toList(), chunk.ids + ids)
  } else {
    // the anchor following the inserted ones keeps its absolute offset
    val correctedNext = chunk.anchors[inChunkPosition] - (offsets.last() - currentAcc.charCount)
    // For previous offset 10, current distance 6 and new offsets [12, 14], the distances become 2,
    // 2 and 6 - 4 = 2, giving offsets 12, 14, 16.
    AnchorsChunk(
      chunk.anchors.copyOfRange(0, inChunkPosition) + diffToInsert.toList() + correctedNext +
          chunk.anchors.drop(inChunkPosition + 1),
      chunk.ids.copyOfRange(0, inChunkPosition) + ids + chunk.ids.drop(inChunkPosition)
    )
  }
  val chunkMetrics = zipper.metricsOps.calculateMetrics(updatedChunk)
  var pMap = zipper.treeData.parentsMap.linear()
  // When appending, every id but the last is parented to the last one. When inserting mid-chunk,
  // the new ids get the chunk's leading id.
  if (inChunkPosition == chunk.anchors.size) {
    // The old last id stops being the chunk's leading id, so it too now points at the new last.
    for (otherId in updatedChunk.ids.dropLast(1)) {
      pMap = pMap.put(otherId.myId, updatedChunk.ids.last().myId)
    }
  } else {
    for (id in ids) {
      // Mid-chunk inserts leave the chunk's last id, and so its leading id, unchanged.
      pMap = pMap.put(id.myId, chunkMetrics.leadingId)
    }
  }
  zipper.treeData = AnchorsTreeData(pMap.forked())
  val replacedZipper = zipper.replace(updatedChunk, chunkMetrics, zipper.accOps)
  // The result stands on the anchor that followed the inserted ones.
  return AnchorsZipper(replacedZipper).goToNth(currentAcc.anchorsCount + ids.size)
}

/**
 * Removes n anchors starting at the current one, chunk by chunk, calling consumer in order with
 * each removed anchor and its absolute offset.
 */
tailrec fun <T : WithIdentifier<Pair<Long, BorderKind>>> AnchorsZipper<AnchorMetrics, T>.removeNextN(
  n: Int,
  consumer: (T, Long) -> Unit = { _, _ -> }
): AnchorsZipper<AnchorMetrics, T> {
  require(n >= 0)
  if (n == 0) {
    return this
  }
  require(current() != null)
  val chunk = zipper.data()
  // reports every removed anchor with its absolute offset, yields the last one
  val chunkEndChar = chunk.anchors.drop(inChunkPosition).take(n)
    .scan(currentAcc.charCount, Long::plus)
    .drop(1)
    .zip(chunk.ids.drop(inChunkPosition).take(n))
    .fold(0L) { _, (offset, id) ->
      consumer(id, offset)
      offset
    }
  // Removal ends inside this chunk.
  if (n < chunk.size - inChunkPosition) {
    val updatedChunk = AnchorsChunk(
      chunk.anchors.copyOfRange(0, inChunkPosition) +
          chunk.anchors.copyOfRange(inChunkPosition + n, chunk.anchors.size),
      chunk.ids.copyOfRange(0, inChunkPosition) +
          chunk.ids.copyOfRange(inChunkPosition + n, chunk.ids.size)
    )
    // The following anchor absorbs the removed distances so its absolute offset stays. For
    // example, [3, 4, 5] with the first two removed leaves [12].
    updatedChunk.anchors[inChunkPosition] += chunk.anchors.drop(inChunkPosition).take(n).sum()
    val updatedMetrics = zipper.metricsOps.calculateMetrics(updatedChunk)
    val replacedZipper = zipper.replace(updatedChunk, updatedMetrics, zipper.accOps)
    // Only the removed ids leave the map; the chunk's last id stays, so no id needs a new parent.
    var pMap = zipper.treeData.parentsMap
    for (removedId in chunk.ids.drop(inChunkPosition).take(n)) {
      pMap = pMap.remove(removedId.myId)
    }
    replacedZipper.treeData = AnchorsTreeData(pMap)
    // replace drops the in-chunk accumulator, so it is rebuilt at the same index with the previous
    // anchor's offset as the char count.
    replacedZipper.oacc = AnchorMetrics(
      replacedZipper.acc.anchorsCount + inChunkPosition,
      replacedZipper.acc.charCount + chunk.anchors.take(inChunkPosition).sum()
    )
    return AnchorsZipper(replacedZipper)
  }
  val updatedChunk = AnchorsChunk(
    chunk.anchors.copyOfRange(0, inChunkPosition),
    chunk.ids.copyOfRange(0, inChunkPosition)
  )
  val replacedZipper = if (updatedChunk.size > 0) {
    val updatedMetrics = zipper.metricsOps.calculateMetrics(updatedChunk)
    zipper.replace(updatedChunk, updatedMetrics, zipper.accOps)
  } else {
    zipper.remove(zipper.accOps)
  }
  var pMap = replacedZipper.treeData.parentsMap
  for (removedId in chunk.ids.drop(inChunkPosition)) {
    pMap = pMap.remove(removedId.myId)
  }
  // The remaining ids are reparented to the chunk's new last id.
  for (idToUpdate in updatedChunk.ids.dropLast(1)) {
    pMap = pMap.put(idToUpdate.myId, updatedChunk.ids.last().myId)
  }
  replacedZipper.treeData = AnchorsTreeData(pMap)
  // In the last chunk, the zipper ends past all anchors with the whole tree counted.
  if (zipper.isRightmost()) {
    require(n == chunk.size - inChunkPosition)
    val endZipper = replacedZipper.rightmostLeaf(zipper.accOps)
    endZipper.oacc = endZipper.accOps.add(endZipper.accOps.empty(), endZipper.root(endZipper.accOps).metrics)
    return AnchorsZipper(endZipper)
  }
  // With a prefix kept, the zipper still stands on it and must move on; after remove, it already
  // stands on what followed. The next chunk's first distance was measured from chunkEndChar, the
  // last removed offset, and is lengthened to reach back to the previous kept anchor. For [3, 4,
  // 5] at position 1 with n = 4, the anchors at 7 and 12 go, the next first distance grows by 12 -
  // 3 = 9, and 2 removals remain.
  val nextZipper = if (updatedChunk.size > 0)
    replacedZipper.next(replacedZipper.accOps).downToLeaf(replacedZipper.accOps)
  else
    replacedZipper.downToLeaf(replacedZipper.accOps)
  // the rest of the removal continues in the following chunk
  return AnchorsZipper(nextZipper)
    .shiftSinceCurrent(chunkEndChar - currentAcc.charCount)
    .removeNextN(n - chunk.size + inChunkPosition, consumer)
}

inline fun <Acc : AbstractAnchorMetrics, T : WithIdentifier<Pair<Long, BorderKind>>> AnchorsZipper<Acc, T>.root(): AnchorStorage<T> {
  if (!zipper.isTreeChanged()) {
    return AnchorStorage(zipper.root(zipper.accOps))
  }
  val result = zipper.root(zipper.accOps)
  // the root's leading anchor keeps no parent entry
  val pMap = result.treeData.parentsMap.remove(result.metrics.leadingId)
  return AnchorStorage(
    Tree(result.root, result.metrics, AnchorsTreeData(pMap), result.splitOps, result.metricsOps, result.treeOps)
  )
}

/**
 * The zippers here are persistent, so each goToNext is a goToNth search from the root; the final
 * end position maps to null and is filtered out.
 */
fun <T : WithIdentifier<Pair<Long, BorderKind>>> AnchorStorage<T>.asSequence(): Sequence<Pair<T, Long>> =
  generateSequence(zipper()) { if (it.current() != null) it.goToNext() else null }
    .map { it.current() }
    .filterNotNull()
