package lambdas

import android.content.Context
import datastore.PreferenceDataStoreDelegate
import java.io.File

/**
 * Kind 2 gives the store file of [delegate]: "datastore/<name>.preferences_pb" under the files
 * directory of [context]'s application.
 */
class DispatchLambda(
    val kind: Int,
    val context: Context,
    val delegate: PreferenceDataStoreDelegate
) : () -> File {
    override fun invoke(): File =
        File(context.applicationContext.filesDir, "datastore/${delegate.name}.preferences_pb")
}
