package datastore

/**
 * Key sets with a meaning of their own.
 */
object MigrationKeys {
    /** Stands for every key; told apart by identity, so it is a set instance of its own. */
    val allKeys: Set<String> = HashSet()
}
