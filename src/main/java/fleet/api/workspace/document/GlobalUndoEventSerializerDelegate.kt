/*
 * Supplies a polymorphic serializer for the sealed GlobalUndoEvent type covering Started, Failed
 * and Problem, cast unchecked to KSerializer<Any>.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package fleet.api.workspace.document

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer

internal object GlobalUndoEventSerializerDelegate : () -> KSerializer<Any> {
  /**
   * Subclasses and serializers pair by array position. A subclass not listed here cannot be
   * encoded through this serializer.
   */
  override operator fun invoke(): KSerializer<Any> = SealedClassSerializer(
    "fleet.api.workspace.document.UndoApi.GlobalUndoEvent", UndoApi.GlobalUndoEvent::class,
    arrayOf(UndoApi.GlobalUndoEvent.Started::class, UndoApi.GlobalUndoEvent.Failed::class, UndoApi.GlobalUndoEvent.Problem::class),
    arrayOf(UndoApi.GlobalUndoEvent.Started.serializer(), UndoApi.GlobalUndoEvent.Failed.serializer(), UndoApi.GlobalUndoEvent.Problem.serializer()),
    emptyArray()) as KSerializer<Any>
}
