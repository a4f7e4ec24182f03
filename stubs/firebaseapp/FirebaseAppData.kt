// Stand-in for Firebase's app object (a cloud service that can't be had here): only the members this code calls.
package firebaseapp

import datacollection.DataCollectionConfig
import java.util.function.Supplier

/**
 * A named app with its options and data-collection setting; reads fail once it is deleted.
 */
class FirebaseAppData(
    val name: String?,
    val options: AppOptions,
    val dataCollectionConfigProvider: Supplier<DataCollectionConfig>
) {
    @Volatile
    var deleted = false

    /** Throws when the app was deleted. */
    fun checkNotDeleted() {
        check(!deleted) { "FirebaseApp was deleted" }
    }
}
