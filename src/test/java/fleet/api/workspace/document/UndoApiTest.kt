/*
 * Checks that the hand-built serializer delegates for FileModificationResult,
 * EmptyModificationResult and GlobalUndoEvent write exactly the JSON that the generated
 * serializers write. It also checks that they read that JSON back into equal values. Separate
 * tests round-trip VersionedOperation, pin LanguageId's JSON form, and test how
 * GlobalCommandStats.plus merges two sets of counts.
 */
package fleet.api.workspace.document

import dravizo.operation.Op
import dravizo.operation.Operation
import dravizo.undo.UndoGroupReference
import fleet.api.DocumentFileId
import fleet.api.FileAddress
import fleet.api.workspace.document.UndoApi.FileModificationResult
import fleet.api.workspace.document.UndoApi.GlobalCommandStats
import fleet.api.workspace.document.UndoApi.GlobalUndoEvent
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals

class UndoApiTest {
  /**
   * The hand-built serializer is typed for Any, so the same value goes to both serializers: their
   * strings must match, and decoding must give back an equal value.
   */
  private fun <T : Any> assertWritesLike(handBuilt: KSerializer<Any>, generated: KSerializer<T>, value: T) {
    val written = Json.encodeToString(handBuilt, value)
    assertEquals(Json.encodeToString(generated, value), written)
    assertEquals(value, Json.decodeFromString(handBuilt, written))
  }

  @Test
  fun handBuiltSerializersWriteWhatGeneratedOnesWrite() {
    listOf(
      FileModificationResult.DocumentModificationResult(UndoGroupReference(7)),
      FileModificationResult.DocumentMoveResult(DocumentFileId("doc"), FileAddress("a.kt"), FileAddress("b.kt")),
      FileModificationResult.FileChange(FileAddress("c.kt"), ContentChange("text")),
      FileModificationResult.EmptyModificationResult
    ).forEach { assertWritesLike(FileModificationResultSerializerDelegate(), FileModificationResult.serializer(), it) }
    assertWritesLike(
      EmptyModificationResultSerializerDelegate(), FileModificationResult.EmptyModificationResult.serializer(),
      FileModificationResult.EmptyModificationResult
    )
    // Some counts are null, so the optional fields are written and read too.
    val stats = GlobalCommandStats(1, null, 2, null, null, null, 3, 4)
    listOf(GlobalUndoEvent.Started(stats, 9), GlobalUndoEvent.Failed(null), GlobalUndoEvent.Problem("conflict"))
      .forEach { assertWritesLike(GlobalUndoEventSerializerDelegate(), GlobalUndoEvent.serializer(), it) }
  }

  @Test
  fun operationAndLanguageRoundTrip() {
    val operation = VersionedOperation(5, Operation(listOf(Op.Retain(2), Op.Replace("a", "b"))))
    assertEquals(operation, Json.decodeFromString<VersionedOperation>(Json.encodeToString(operation)))
    // LanguageId is written as an object with a name field, not as a bare string.
    assertEquals("""{"name":"kotlin"}""", Json.encodeToString(LanguageId("kotlin")))
  }

  @Test
  fun newerNonNullCountsWin() {
    val older = GlobalCommandStats(3, 1, 1, 1, 1, 1, 1, 1)
    val newer = GlobalCommandStats(5, null, 2, null, 2, null, 2, null)
    // Each field takes the newer count unless that count is null. The first field becomes 5 and
    // the second keeps 1, and adding null gives back the older stats unchanged.
    assertEquals(GlobalCommandStats(5, 1, 2, 1, 2, 1, 2, 1), older + newer)
    assertEquals(older, older + null)
  }
}
