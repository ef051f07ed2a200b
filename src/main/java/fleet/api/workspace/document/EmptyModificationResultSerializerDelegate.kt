/*
 * Builds a serializer for the singleton EmptyModificationResult object using the library-internal
 * ObjectSerializer, which is why visibility checks are suppressed, and casts it unchecked to
 * KSerializer<Any>.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package fleet.api.workspace.document

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.ObjectSerializer

internal object EmptyModificationResultSerializerDelegate : () -> KSerializer<Any> {
  /**
   * Each call builds a new serializer instance.
   */
  override operator fun invoke(): KSerializer<Any> = ObjectSerializer("fleet.api.workspace.document.UndoApi.FileModificationResult.EmptyModificationResult",
          UndoApi.FileModificationResult.EmptyModificationResult) as KSerializer<Any>
}
