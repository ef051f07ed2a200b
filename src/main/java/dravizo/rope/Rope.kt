/*
 * A persistent tree of leaf data under branch nodes, driven by ops that compute metrics, slice
 * leaves, accumulate positions and keep tree data. A Zipper walks it, keeping acc, the metrics of
 * everything before its node. Edits replace siblings and mark the level changed, and levels are
 * rebuilt on the way up, with Builder cutting children over 32 elements and growTree stacking new
 * roots. goToOrNull descends from the root, comparing one accumulated component against an offset.
 */
package dravizo.rope

// Most children a branch node keeps and most elements a leaf keeps before they are cut.
private const val MAX_WIDTH = 32

/**
 * Accumulates node metrics along the tree; empty and add return new objects.
 */
interface AccOps<Acc, M> {
  fun empty(): Acc
  fun add(acc: Acc, metrics: M): Acc
}

interface MetricsOps<D, M> {
  fun calculateMetrics(data: D): M

  /**
   * Metrics of a node from its children's.
   */
  fun sum(metrics: List<M>): M
}

interface SplitOps<D> {
  fun size(data: D): Int
  fun slice(data: D, from: Int, to: Int): D
}

/**
 * Keeps the tree data in step with the nodes the rope builds and the leaves it cuts.
 */
interface TreeOps<D, M, TD> {
  /**
   * Called for every node the builder creates and every leaf piece it slices, each returning the
   * updated tree data.
   */
  fun nodeBuilt(treeData: TD, node: Node<M>): TD
  fun leafCut(treeData: TD, piece: D): TD
}

interface ScanOps<in Acc, D, M> {
  fun component(acc: Acc, kind: Int): Long

  /**
   * Metrics of the element at position, added to the accumulator to step over it.
   */
  fun elementMetrics(data: D, position: Int): M
}

/**
 * A branch node; its children are branch nodes or leaf data.
 */
class Node<M>(val children: List<Any>, val metrics: List<M>, metricsOps: MetricsOps<*, M>) {
  val nodeMetrics: M = metricsOps.sum(metrics)
}

fun <M> createNode(metricsOps: MetricsOps<*, M>, children: Array<out Any>, childrenMetrics: Array<out M>): Node<M> =
  Node(children.asList(), childrenMetrics.asList(), metricsOps)

class TreeNode<D, M, TD>(
  val node: Node<M>,
  val treeData: TD,
  val splitOps: SplitOps<D>,
  val metricsOps: MetricsOps<D, M>,
  val treeOps: TreeOps<D, M, TD>
)

/**
 * A persistent tree; its root is always a branch node, with no children when the tree is empty.
 */
class Tree<D, M, TD>(
  val root: Node<M>,
  val metrics: M,
  val treeData: TD,
  val splitOps: SplitOps<D>,
  val metricsOps: MetricsOps<D, M>,
  val treeOps: TreeOps<D, M, TD>
) {
  // The zipper starts above the root, on a single sibling holding the root node, with an empty
  // accumulator.
  fun <Acc> zipper(accOps: AccOps<Acc, M>): Zipper<Acc, D, M, TD> =
    Zipper(null, listOf(root), listOf(metrics), 0, accOps.empty(), treeData, accOps, metricsOps, splitOps, treeOps,
      isTransient = false, changed = false, treeChanged = false)
}

object RopeImpl {
  /**
   * Cuts whatever is over-full and puts new roots above a root that is too wide.
   */
  fun <D, M, TD> growTree(treeNode: TreeNode<D, M, TD>): Tree<D, M, TD> {
    val builder = Builder(treeNode.treeData, treeNode.splitOps, treeNode.metricsOps, treeNode.treeOps)
    // Passing the old node lets an unchanged root be reused as it is.
    var root = builder.rebuild(treeNode.node.children, treeNode.node.metrics, treeNode.node)
    // For example, 70 root children are cut into pieces of 23, 23 and 24 under a new root, which
    // ends the loop.
    while (root.children.size > MAX_WIDTH) {
      root = builder.rebuild(listOf(root), listOf(root.nodeMetrics))
    }
    return Tree(root, root.nodeMetrics, builder.treeData, treeNode.splitOps, treeNode.metricsOps, treeNode.treeOps)
  }
}

// Even pieces of at most MAX_WIDTH out of size elements; none for no elements.
private inline fun <X> cut(size: Int, slice: (Int, Int) -> X): List<X> {
  // count is size / 32 rounded up, and piece bounds are it * size / count, so 33 elements give
  // pieces of 16 and 17.
  val count = (size + MAX_WIDTH - 1) / MAX_WIDTH
  return List(count) { slice(it * size / count, (it + 1) * size / count) }
}

/**
 * Both helpers change a copy, so lists shared with other zippers or trees stay as they were.
 */
private fun <X> List<X>.replaced(index: Int, value: X): List<X> = toMutableList().also { it[index] = value }

private fun <X> List<X>.removed(index: Int): List<X> = toMutableList().also { it.removeAt(index) }

// Builds nodes from children that fit and carries the tree data through the tree ops.
private class Builder<D, M, TD>(
  var treeData: TD,
  val splitOps: SplitOps<D>,
  val metricsOps: MetricsOps<D, M>,
  val treeOps: TreeOps<D, M, TD>
) {
  fun node(children: List<Any>, metrics: List<M>): Node<M> =
    Node(children, metrics, metricsOps).also { treeData = treeOps.nodeBuilt(treeData, it) }

  // Over-full children are cut in pieces and empty branch nodes dropped. A built node whose
  // children all stay is kept as it is.
  fun rebuild(children: List<Any>, metrics: List<M>, built: Node<M>? = null): Node<M> {
    val pieces = children.indices.flatMap { pieces(children[it], metrics[it]) }
    // Equal lists mean no child was cut or dropped, so built is still valid and no new node or
    // nodeBuilt call is made.
    if (built != null && pieces.map { it.first } == children) return built
    return node(pieces.map { it.first }, pieces.map { it.second })
  }

  @Suppress("UNCHECKED_CAST")
  private fun pieces(child: Any, metrics: M): List<Pair<Any, M>> {
    // Only one level is cut here; a parent that grows too wide is cut when its own level is
    // rebuilt.
    if (child is Node<*>) {
      val node = child as Node<M>
      // A node with no children is cut into zero pieces and so vanishes from its parent.
      if (node.children.size in 1..MAX_WIDTH) return listOf(child to metrics)
      return cut(node.children.size) { from, to ->
        node(node.children.subList(from, to), node.metrics.subList(from, to)).let { it to it.nodeMetrics }
      }
    }
    val data = child as D
    if (splitOps.size(data) <= MAX_WIDTH) return listOf(child to metrics)
    return cut(splitOps.size(data)) { from, to ->
      val piece = splitOps.slice(data, from, to)
      treeData = treeOps.leafCut(treeData, piece)
      (piece as Any) to metricsOps.calculateMetrics(piece)
    }
  }
}

/**
 * A position in a tree: the node at idx among its siblings. acc accumulates everything before that
 * node and oacc, when set, a position inside a leaf. Moves return new zippers; changed nodes are
 * rebuilt on the way up.
 */
class Zipper<Acc, D, M, TD> internal constructor(
  private val parent: Zipper<Acc, D, M, TD>?,
  val siblings: List<Any>,
  val metrics: List<M>,
  val idx: Int,
  val acc: Acc,
  var treeData: TD,
  val accOps: AccOps<Acc, M>,
  val metricsOps: MetricsOps<D, M>,
  val splitOps: SplitOps<D>,
  val treeOps: TreeOps<D, M, TD>,
  val isTransient: Boolean,
  // the siblings differ from the children of the parent's node
  private val changed: Boolean,
  private val treeChanged: Boolean
) {
  /**
   * A position inside the current leaf, set by goToOrNull when it steps over elements; every move,
   * replace and remove builds a new zipper without it.
   */
  var oacc: Acc? = null

  private fun at(
    parent: Zipper<Acc, D, M, TD>?,
    siblings: List<Any>,
    metrics: List<M>,
    idx: Int,
    acc: Acc,
    accOps: AccOps<Acc, M>,
    changed: Boolean,
    treeChanged: Boolean = this.treeChanged,
    isTransient: Boolean = this.isTransient,
    treeData: TD = this.treeData
  ) = Zipper(parent, siblings, metrics, idx, acc, treeData, accOps, metricsOps, splitOps, treeOps, isTransient, changed, treeChanged)

  fun currentAcc(): Acc = oacc ?: acc

  fun metrics(): M = metrics[idx]

  @Suppress("UNCHECKED_CAST")
  fun data(): D = siblings[idx] as D

  fun isRoot(): Boolean = parent == null

  fun isBranch(): Boolean = siblings[idx] is Node<*>

  fun isRightmost(): Boolean = idx == siblings.size - 1 && (parent?.isRightmost() ?: true)

  fun isTreeChanged(): Boolean = treeChanged

  @Suppress("UNCHECKED_CAST")
  fun downLeft(accOps: AccOps<Acc, M>): Zipper<Acc, D, M, TD>? {
    // Null on leaf data and on an empty node; the child keeps this acc, since nothing precedes it
    // within the node.
    val node = siblings[idx] as? Node<*> ?: return null
    if (node.children.isEmpty()) return null
    return at(this, node.children, node.metrics as List<M>, 0, acc, accOps, false)
  }

  fun downToLeaf(accOps: AccOps<Acc, M>): Zipper<Acc, D, M, TD> {
    var zipper = this
    while (true) zipper = zipper.downLeft(accOps) ?: return zipper
  }

  fun rightOrNull(accOps: AccOps<Acc, M>): Zipper<Acc, D, M, TD>? =
    if (idx + 1 < siblings.size) at(parent, siblings, metrics, idx + 1, accOps.add(acc, metrics[idx]), accOps, changed) else null

  fun up(accOps: AccOps<Acc, M>): Zipper<Acc, D, M, TD> {
    val parent = requireNotNull(parent) { "the root has no parent" }
    // An unchanged level climbs without building, but still carries this level's tree data and
    // treeChanged flag upward.
    if (!changed) return at(parent.parent, parent.siblings, parent.metrics, parent.idx, parent.acc, accOps, parent.changed)
    val builder = Builder(treeData, splitOps, metricsOps, treeOps)
    // A changed level is rebuilt into a new node that replaces the parent's child, which marks the
    // parent level changed too.
    val node = builder.rebuild(siblings, metrics)
    return at(
      parent.parent, parent.siblings.replaced(parent.idx, node), parent.metrics.replaced(parent.idx, node.nodeMetrics),
      parent.idx, parent.acc, accOps, true, treeData = builder.treeData
    )
  }

  private fun nextOrNull(accOps: AccOps<Acc, M>): Zipper<Acc, D, M, TD>? =
    rightOrNull(accOps) ?: if (parent == null) null else up(accOps).nextOrNull(accOps)

  fun next(accOps: AccOps<Acc, M>): Zipper<Acc, D, M, TD> =
    nextOrNull(accOps) ?: throw NoSuchElementException("nothing follows this node")

  private fun top(accOps: AccOps<Acc, M>): Zipper<Acc, D, M, TD> {
    var zipper = this
    while (zipper.parent != null) zipper = zipper.up(accOps)
    return zipper
  }

  fun rightmostLeaf(accOps: AccOps<Acc, M>): Zipper<Acc, D, M, TD> {
    // From the top, each level goes to its last child, so acc sums everything before the rightmost
    // leaf; an empty tree leaves the zipper at the top.
    var zipper = top(accOps)
    while (true) {
      var child = zipper.downLeft(accOps) ?: return zipper
      while (true) child = child.rightOrNull(accOps) ?: break
      zipper = child
    }
  }

  @Suppress("UNCHECKED_CAST")
  fun root(accOps: AccOps<Acc, M>): Tree<D, M, TD> {
    val top = top(accOps)
    val node = top.siblings.single() as Node<M>
    // A changed top goes through growTree, which cuts over-full nodes and adds levels.
    if (!top.changed) return Tree(node, top.metrics.single(), top.treeData, splitOps, metricsOps, treeOps)
    return RopeImpl.growTree(TreeNode(node, top.treeData, splitOps, metricsOps, treeOps))
  }

  /**
   * Marks both the level and the tree changed, so the way up rebuilds the parent nodes.
   */
  fun replace(childOrNode: Any, metrics: M, accOps: AccOps<Acc, M>): Zipper<Acc, D, M, TD> =
    at(parent, siblings.replaced(idx, childOrNode), this.metrics.replaced(idx, metrics), idx, acc, accOps, true, true)

  /**
   * Stands on what followed the removed node, or where nothing follows on its parent.
   */
  fun remove(accOps: AccOps<Acc, M>): Zipper<Acc, D, M, TD> {
    // The follower, if any, moves to idx with the same acc, since acc counts only what came
    // before.
    val level = at(parent, siblings.removed(idx), metrics.removed(idx), idx, acc, accOps, true, true)
    if (idx < level.siblings.size) return level
    val up = level.up(accOps)
    return up.nextOrNull(accOps) ?: up
  }

  fun copy(accOps: AccOps<Acc, M>, isTransient: Boolean = this.isTransient): Zipper<Acc, D, M, TD> {
    val copy = at(parent, siblings, metrics, idx, acc, accOps, changed, isTransient = isTransient)
    // Adding the empty sum gives the copy its own accumulator object, so in-place changes to one
    // zipper's position leave the other's alone.
    copy.oacc = oacc?.let { accOps.add(it, metricsOps.sum(emptyList())) }
    return copy
  }

  fun toTransient(accOps: AccOps<Acc, M>): Zipper<Acc, D, M, TD> = copy(accOps, true)

  /**
   * Searches the whole tree for the first position whose component kind reaches offset. At the end
   * of a leaf that another follows, preferLastPosition keeps that end; otherwise the next leaf's
   * start is taken. Null when no position reaches the offset, and on an empty tree.
   */
  fun goToOrNull(
    offset: Long,
    kind: Int,
    accOps: AccOps<Acc, M>,
    scanOps: ScanOps<Acc, D, M>,
    preferLastPosition: Boolean
  ): Zipper<Acc, D, M, TD>? {
    val tree = root(accOps)
    // The search restarts from the rebuilt root with an empty accumulator. The result keeps this
    // zipper's transient and treeChanged flags, so root() still treats the tree as edited.
    var zipper = at(null, listOf(tree.root), listOf(tree.metrics), 0, accOps.empty(), accOps, false, treeData = tree.treeData)
    fun reaches(node: Zipper<Acc, D, M, TD>) = scanOps.component(accOps.add(node.acc, node.metrics()), kind) >= offset
    if (!reaches(zipper)) return null
    while (zipper.isBranch()) {
      zipper = zipper.downLeft(accOps) ?: return null
      // The parent reaches the offset and its metrics sum the children's, so a reaching child
      // exists.
      while (!reaches(zipper)) zipper = zipper.rightOrNull(accOps)!!
    }
    val data = zipper.data()
    var position = 0
    var positionAcc = zipper.acc
    // Steps over elements until the accumulator reaches offset, with position counting the
    // elements passed. For anchor counts, a leaf at acc 10 searched for 12 stops at position 2.
    while (scanOps.component(positionAcc, kind) < offset) {
      positionAcc = accOps.add(positionAcc, scanOps.elementMetrics(data, position++))
    }
    // A position equal to the leaf's size is the leaf's end; on the last leaf it is kept whatever
    // preferLastPosition says, as the end of the whole tree.
    if (position == splitOps.size(data) && !preferLastPosition && !zipper.isRightmost()) {
      return zipper.next(accOps).downToLeaf(accOps)
    }
    if (position > 0) zipper.oacc = positionAcc
    return zipper
  }
}
