/*
 * A property delegate that builds one data store per delegate instance on its first read and
 * returns the cached store on every later read. The application context is passed both to
 * produceMigrations and to the dispatch lambda.
 */
package datastore

import android.content.Context
import app.datastore.DataStoreDelegate
import common.PreferenceStoreFactory
import corruption.CorruptionHandler
import lambdas.DispatchLambda
import tasks.TaskScope
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class PreferenceDataStoreDelegate(
    val name: String,
    val serializer: CorruptionHandler?,
    val produceMigrations: (Context) -> List<*>,
    val scope: TaskScope
) : ReadOnlyProperty<Context, DataStoreDelegate> {
    @Volatile
    var cachedStore: DataStoreDelegate? = null
    val lock = Any()

    override fun getValue(
        thisRef: Context,
        property: KProperty<*>
    ): DataStoreDelegate {
        // The volatile read skips the lock once a store exists, and the second check inside the
        // lock keeps two threads from both creating one.
        return cachedStore ?: synchronized(lock) {
            cachedStore ?: run {
                val applicationContext = thisRef.applicationContext
                PreferenceStoreFactory.createDataStore(
                    serializer,
                    produceMigrations(applicationContext),
                    scope,
                    DispatchLambda(2, applicationContext, this)
                ).also { cachedStore = it }
            }
        }
    }
}
