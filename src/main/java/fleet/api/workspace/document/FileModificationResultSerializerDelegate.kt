/*
 * Supplies a polymorphic serializer for the sealed FileModificationResult type covering four
 * subclasses. Three subclasses use their generated serializers. The object-valued empty result
 * uses the library-internal ObjectSerializer, which is why visibility checks are suppressed.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package fleet.api.workspace.document

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer
import kotlinx.serialization.internal.ObjectSerializer

internal object FileModificationResultSerializerDelegate : () -> KSerializer<Any> {
  /**
   * The class array and serializer array pair up by index, so a new subclass must go at the same
   * position in both. The final empty array passes no class annotations.
   */
  override operator fun invoke(): KSerializer<Any> = SealedClassSerializer(
    "fleet.api.workspace.document.UndoApi.FileModificationResult",
      UndoApi.FileModificationResult::class,
      arrayOf(
        UndoApi.FileModificationResult.DocumentModificationResult::class,
        UndoApi.FileModificationResult.DocumentMoveResult::class,
        UndoApi.FileModificationResult.FileChange::class,
        UndoApi.FileModificationResult.EmptyModificationResult::class
      ),
      arrayOf(
        UndoApi.FileModificationResult.DocumentModificationResult.serializer(),
        UndoApi.FileModificationResult.DocumentMoveResult.serializer(),
        UndoApi.FileModificationResult.FileChange.serializer(),
        ObjectSerializer("fleet.api.workspace.document.UndoApi.FileModificationResult.EmptyModificationResult",
                            UndoApi.FileModificationResult.EmptyModificationResult),
      ),
      emptyArray()) as KSerializer<Any>
}
