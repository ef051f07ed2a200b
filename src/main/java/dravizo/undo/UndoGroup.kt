package dravizo.undo

import kotlinx.serialization.Serializable

/**
 * Held by UndoApi's messages: one plain field.
 */
@Serializable
data class UndoGroupReference(val id: Long)

/**
 * Only referred to by UndoApi; kept in its plainest form.
 */
class UndoGroupAttributes
