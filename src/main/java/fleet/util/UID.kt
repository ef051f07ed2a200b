package fleet.util

/**
 * Only referred to by UndoApi; kept in its plainest form.
 */
class UID
