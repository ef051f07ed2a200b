/*
 * Defines an RPC contract for undo and redo across many files, with serializable messages for both
 * directions. Undo, redo and diff application stream GlobalUndoEvent values back. A Started event
 * carries a Long group reference of the same type that getGlobalPatch takes to stream PatchDelta
 * entries. recordPatch goes the other way: it consumes a stream of FileModificationResult values
 * under one group key.
 */
package fleet.api.workspace.document

import dravizo.undo.UndoGroupAttributes
import dravizo.undo.UndoGroupReference

import fleet.api.DocumentFileId
import fleet.api.FileAddress
import fleet.api.codeinsight.GlobalDiff
import fleet.rpc.FleetApi
import fleet.util.UID

import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

interface UndoApi : FleetApi {
  suspend fun completeGlobalUndo(userId: UID, groupsToUndo: List<UndoGroupReference>, alreadyCreatedGroupRef: UndoGroupReference?, isRedo: Boolean): Flow<GlobalUndoEvent>
  suspend fun getGlobalPatch(userId: UID, globalGroupRef: Long): Flow<PatchDelta>
  suspend fun applyDiff(userId: UID, globalDiff: GlobalDiff, groupKey: UndoGroupAttributes): Flow<GlobalUndoEvent>
  suspend fun recordPatch(userId: UID, changes: Flow<FileModificationResult>, undoGroupKey: UndoGroupAttributes)

  /**
   * Started reports stats and a group reference. Failed may have no description, while Problem
   * always has one.
   */
  @Serializable
  sealed class GlobalUndoEvent {
    @Serializable
    data class Started(
      val stats: GlobalCommandStats,
      val globalGroupRef: Long,
    ) : GlobalUndoEvent()

    @Serializable
    data class Failed(
      val description: String?,
    ) : GlobalUndoEvent()

    @Serializable
    data class Problem(
      val description: String,
    ) : GlobalUndoEvent()
  }

  /**
   * Every count is nullable, and plus merges field by field. For example, changedFiles 3 and
   * movedFiles 1, plus newer stats with changedFiles null and movedFiles 2, give 3 and 2. Adding
   * null returns a copy of this.
   */
  @Serializable
  data class GlobalCommandStats(
    val changedFiles: Int?,
    val movedFiles: Int?,
    val createdFiles: Int?,
    val removedFiles: Int?,
    val createdDirs: Int?,
    val removedDirs: Int?,
    val affectedFiles: Int?,
    val totalChanges: Int?,
  ) {
    // Values from the newer stats win; missing ones fall back to this instance.
    operator fun plus(newerStats: GlobalCommandStats?) =
      GlobalCommandStats(
        changedFiles = newerStats?.changedFiles ?: this.changedFiles,
        movedFiles = newerStats?.movedFiles ?: this.movedFiles,
        createdFiles = newerStats?.createdFiles ?: this.createdFiles,
        removedFiles = newerStats?.removedFiles ?: this.removedFiles,
        createdDirs = newerStats?.createdDirs ?: this.createdDirs,
        removedDirs = newerStats?.removedDirs ?: this.removedDirs,
        affectedFiles = newerStats?.affectedFiles ?: this.affectedFiles,
        totalChanges = newerStats?.totalChanges ?: this.totalChanges
    )
  }

  /**
   * Path and both texts are nullable, so a delta may lack any of them.
   */
  @Serializable
  data class PatchDelta(
    val path: FileAddress?,
    val oldText: String?,
    val newText: String?,
  )

  /**
   * Each value in recordPatch's input stream is one of four cases: a document edit with its own
   * undo group, a move, a content change, or the empty result.
   */
  @Serializable
  sealed class FileModificationResult {
    @Serializable
    data class DocumentModificationResult(val documentGroup: UndoGroupReference) : FileModificationResult()

    @Serializable
    object EmptyModificationResult : FileModificationResult()

    @Serializable
    data class DocumentMoveResult(
      val document: DocumentFileId,
      val fromAddress: FileAddress,
      val toAddress: FileAddress,
    ) : FileModificationResult()

    @Serializable
    data class FileChange(
      val fileAddress: FileAddress,
      val operation: ContentChange,
    ) : FileModificationResult()
  }
}
