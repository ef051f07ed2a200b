/*
 * Serializable wrappers that give document and file identifiers their own types.
 */
package fleet.api

import kotlinx.serialization.Serializable

// Held by UndoApi's messages: one plain field each.

@Serializable
data class DocumentFileId(val id: String)

@Serializable
data class FileAddress(val path: String)
