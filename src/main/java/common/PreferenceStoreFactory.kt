package common

import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import app.datastore.DataStoreDelegate
import app.datastore.PreferencesSerializer
import app.datastore.PreferencesState
import corruption.CorruptionHandler
import java.io.File
import kotlinx.coroutines.flow.Flow
import store.DataSource
import tasks.TaskScope

/**
 * Builds preference stores on androidx.datastore's file store.
 */
object PreferenceStoreFactory {
    /**
     * A store kept in the file [produceFile] gives, running its work in [scope]. The migrations
     * that are datastore migrations run first; an unreadable file is replaced with
     * [corruptionHandler]'s state.
     */
    fun createDataStore(
        corruptionHandler: CorruptionHandler?,
        migrations: List<*>,
        scope: TaskScope,
        produceFile: () -> File
    ): DataStoreDelegate {
        val store = DataStoreFactory.create(
            PreferencesSerializer,
            corruptionHandler?.let { handler -> ReplaceFileCorruptionHandler { handler.produceNewData(it) } },
            migrations.filterIsInstance<DataMigration<PreferencesState>>(),
            scope,
            produceFile
        )
        return DataStoreDelegate(object : DataSource {
            override val data: Flow<PreferencesState> get() = store.data

            override suspend fun transform(transform: suspend (t: PreferencesState) -> PreferencesState) =
                store.updateData(transform)
        })
    }
}
