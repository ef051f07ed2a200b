/*
 * Change kinds, including separate old and new conflict sides.
 */
package dravizo.diff

enum class DiffType {
  ADDED,
  DELETED,
  MODIFIED,
  CONFLICT_OLD,
  CONFLICT_NEW
}
