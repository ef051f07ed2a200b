/*
 * Stores anchors, which are ids placed at character offsets, in a rope whose leaves are chunks.
 * Chunks hold distances instead of offsets, and node metrics sum counts and distances, so an
 * anchor's offset is the char count accumulated before it plus its own distance. The parents map
 * lets goToId walk from the root down to any id, and AnchorOps plugs these rules into the rope's
 * builder and zipper.
 */
package dravizo.intervals

import dravizo.operation.BorderKind
import dravizo.operation.WithIdentifier
import dravizo.rope.*
import io.lacuna.bifurcan.IMap
import io.lacuna.bifurcan.Map

/**
 * The counts are vars because goToNext and goToChar change a zipper's in-chunk accumulator in
 * place.
 */
abstract class AbstractAnchorMetrics(var anchorsCount: Int, var charCount: Long)

class AnchorMetrics(anchorsCount: Int, charCount: Long) : AbstractAnchorMetrics(anchorsCount, charCount)

/**
 * The heavy accumulator of asHeavy.
 */
class IntervalsMetrics(anchorsCount: Int, charCount: Long) : AbstractAnchorMetrics(anchorsCount, charCount)

/**
 * Metrics of a chunk or a node; leadingId is the id of its last anchor, null when it is empty.
 */
class AnchorNodeMetrics(val anchorsCount: Int, val charCount: Long, val leadingId: Pair<Long, BorderKind>?) {
  fun copy(charCount: Long): AnchorNodeMetrics = AnchorNodeMetrics(anchorsCount, charCount, leadingId)
}

/**
 * anchors[i] is the distance of anchor i from the anchor before it, the previous chunk's last one or
 * offset 0 for the very first.
 */
class AnchorsChunk<T>(val anchors: LongArray, val ids: Array<T>) {
  val size: Int get() = ids.size
}

/**
 * Maps every id but the root's leading one to the leading id of the chunk or node above it.
 */
class AnchorsTreeData(val parentsMap: IMap<Pair<Long, BorderKind>, Pair<Long, BorderKind>>)

typealias AnchorsTree<T> = Tree<AnchorsChunk<T>, AnchorNodeMetrics, AnchorsTreeData>

/**
 * Chunk elements are typed T, which AnchorOps leaves unbounded, so ids are read through this cast.
 */
@Suppress("UNCHECKED_CAST")
private val Any?.anchorId: Pair<Long, BorderKind>
  get() = (this as WithIdentifier<Pair<Long, BorderKind>>).myId

private fun AnchorsTreeData.parented(ids: List<Pair<Long, BorderKind>?>, parent: Pair<Long, BorderKind>?) =
  AnchorsTreeData(ids.fold(parentsMap.linear()) { map, id -> map.put(id, parent) }.forked())

class AnchorOps<T> :
  MetricsOps<AnchorsChunk<T>, AnchorNodeMetrics>,
  SplitOps<AnchorsChunk<T>>,
  TreeOps<AnchorsChunk<T>, AnchorNodeMetrics, AnchorsTreeData> {
  val anchorAccOps: AnchorAccOps get() = AnchorAccOps
  val heavyAccOps: CountAccOps<IntervalsMetrics> = CountAccOps(::IntervalsMetrics)

  fun scanOps(): AnchorScanOps<T> = AnchorScanOps()

  // charCount sums the distances: the offset of the chunk's last anchor minus that of the anchor
  // before the chunk, so distances [3, 4, 5] give 12.
  override fun calculateMetrics(data: AnchorsChunk<T>): AnchorNodeMetrics =
    AnchorNodeMetrics(data.size, data.anchors.sum(), data.ids.last().anchorId)

  // A node's leading id is its last child's, so one id names a chunk and every node whose last
  // descendant it is; an empty list gives null.
  override fun sum(metrics: List<AnchorNodeMetrics>): AnchorNodeMetrics =
    AnchorNodeMetrics(metrics.sumOf { it.anchorsCount }, metrics.sumOf { it.charCount }, metrics.lastOrNull()?.leadingId)

  override fun size(data: AnchorsChunk<T>): Int = data.size

  override fun slice(data: AnchorsChunk<T>, from: Int, to: Int): AnchorsChunk<T> =
    AnchorsChunk(data.anchors.copyOfRange(from, to), data.ids.copyOfRange(from, to))

  // The last child's leading id equals the node's own, so it is left out rather than mapped to
  // itself.
  override fun nodeBuilt(treeData: AnchorsTreeData, node: Node<AnchorNodeMetrics>): AnchorsTreeData =
    treeData.parented(node.metrics.dropLast(1).map { it.leadingId }, node.nodeMetrics.leadingId)

  // Each piece cut from an over-full leaf gets every id but its last pointed at its last id, the
  // same shape addAnchors gives a chunk.
  override fun leafCut(treeData: AnchorsTreeData, piece: AnchorsChunk<T>): AnchorsTreeData =
    treeData.parented(piece.ids.dropLast(1).map { it.anchorId }, piece.ids.last().anchorId)

  open class CountAccOps<Acc : AbstractAnchorMetrics>(private val create: (Int, Long) -> Acc) :
    AccOps<Acc, AnchorNodeMetrics> {
    override fun empty(): Acc = create(0, 0L)

    override fun add(acc: Acc, metrics: AnchorNodeMetrics): Acc =
      create(acc.anchorsCount + metrics.anchorsCount, acc.charCount + metrics.charCount)
  }

  object AnchorAccOps : CountAccOps<AnchorMetrics>(::AnchorMetrics)

  class AnchorScanOps<T> : ScanOps<AbstractAnchorMetrics, AnchorsChunk<T>, AnchorNodeMetrics> {
    val ANCHORS = 0
    val CHARS = 1

    override fun component(acc: AbstractAnchorMetrics, kind: Int): Long = acc.longComponent(kind)

    /**
     * Stepping over one anchor adds one to the count and its distance to the char count.
     */
    override fun elementMetrics(data: AnchorsChunk<T>, position: Int): AnchorNodeMetrics =
      AnchorNodeMetrics(1, data.anchors[position], null)
  }
}

class AnchorsZipper<Acc : AbstractAnchorMetrics, T>(val zipper: Zipper<Acc, AnchorsChunk<T>, AnchorNodeMetrics, AnchorsTreeData>) {
  val currentAcc: Acc get() = zipper.currentAcc()
  /**
   * Anchors passed inside the current chunk; 0 when no in-chunk accumulator is set.
   */
  val inChunkPosition: Int get() = currentAcc.anchorsCount - zipper.acc.anchorsCount
  val currentChunkSize: Int get() = if (zipper.isBranch()) 0 else zipper.data().size

  /**
   * The anchor stood on with its absolute offset; null at an end or an empty root.
   */
  fun current(): Pair<T, Long>? {
    if (inChunkPosition >= currentChunkSize) return null
    val chunk = zipper.data()
    // With distances [3, 4, 5], char count 3 and position 1, the offset is 3 + 4 = 7.
    return chunk.ids[inChunkPosition] to currentAcc.charCount + chunk.anchors[inChunkPosition]
  }

  fun asPersistent(): AnchorsZipper<Acc, T> = AnchorsZipper(zipper.copy(zipper.accOps, isTransient = false))
}

class AnchorStorage<T>(val tree: AnchorsTree<T>) {
  val treeData: AnchorsTreeData get() = tree.treeData

  /**
   * Stands on the first anchor, or at the root when the storage is empty.
   */
  fun zipper(): AnchorsZipper<AnchorMetrics, T> =
    AnchorsZipper(tree.zipper(AnchorOps.AnchorAccOps).downToLeaf(AnchorOps.AnchorAccOps))

  companion object {
    fun <T> empty(): AnchorStorage<T> {
      val ops = AnchorOps<T>()
      return AnchorStorage(Tree(Node(emptyList(), emptyList(), ops), ops.sum(emptyList()), AnchorsTreeData(Map()), ops, ops, ops))
    }
  }
}
