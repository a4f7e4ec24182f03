package app.contacts3

/**
 * A WHERE clause and its bound arguments, as handed to ContentResolver.query; both null select every row.
 */
class Selection(val selection: String?, val selectionArgs: Array<String>?)
