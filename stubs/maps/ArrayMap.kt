// Stand-in for androidx.collection's ArrayMap under its shrunk package: the platform's own ArrayMap.
package maps

typealias ArrayMap<K, V> = android.util.ArrayMap<K, V>
