/*
 * Sealed root type whose subclasses must sit in the same package and module.
 */
package dravizo.diff

sealed class FileContentDiff
