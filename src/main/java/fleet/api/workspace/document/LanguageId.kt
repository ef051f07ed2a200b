/*
 * Wraps a language name string in a distinct serializable type.
 */
package fleet.api.workspace.document

import kotlinx.serialization.Serializable

@Serializable
data class LanguageId(val name: String)
