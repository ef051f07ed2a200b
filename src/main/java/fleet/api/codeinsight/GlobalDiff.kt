package fleet.api.codeinsight

/**
 * Only referred to by UndoApi; kept in its plainest form.
 */
class GlobalDiff
