package fleet.api.workspace.document

import kotlinx.serialization.Serializable

/**
 * Held by UndoApi's messages: one plain field.
 */
@Serializable
data class ContentChange(val text: String)
