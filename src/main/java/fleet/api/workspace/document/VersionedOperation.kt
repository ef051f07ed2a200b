/*
 * Serializable pairing of an Operation with a Long timestamp.
 */
package fleet.api.workspace.document

import dravizo.operation.Operation
import kotlinx.serialization.Serializable

@Serializable
data class VersionedOperation(val timestamp: Long, val operation: Operation)
