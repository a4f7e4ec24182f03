// Stand-in for Firebase's data-collection setting (a cloud service that can't be had here): only the member this
// code reads.
package datacollection

/**
 * Whether data is collected automatically; read and written under this object's lock.
 */
class DataCollectionConfig(var automaticDataCollectionEnabled: Boolean)
