// Registers the stand-ins of stubs/standin on Robolectric and starts the messenger server; the
// tests and the start share it, so both see the same providers and server.
package standin

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.provider.ContactsContract
import android.provider.DocumentsContract
import android.provider.MediaStore
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class StandIns private constructor(
    val server: MessengerServer,
    val media: MediaStoreStandIn,
    val contacts: ContactsStandIn,
    val documents: FolderDocumentsProvider,
) : AutoCloseable {
    override fun close() {
        server.close()
        media.shutdown()
        contacts.shutdown()
    }

    companion object {
        /** Registers MediaStore, contacts and the picked-folder provider, and starts a server over [served] (a temporary folder when null). */
        fun install(context: Context = RuntimeEnvironment.getApplication(), served: File? = null): StandIns {
            val media = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
            val contacts = Robolectric.setupContentProvider(ContactsStandIn::class.java, ContactsContract.AUTHORITY)
            // DocumentsProvider insists on these; DocumentsContract.isDocumentUri asks the package
            // manager for providers that answer DocumentsContract.PROVIDER_INTERFACE.
            val info = ProviderInfo().apply {
                authority = FolderDocumentsProvider.AUTHORITY
                name = FolderDocumentsProvider::class.java.name
                packageName = context.packageName
                exported = true
                grantUriPermissions = true
                readPermission = Manifest.permission.MANAGE_DOCUMENTS
                writePermission = Manifest.permission.MANAGE_DOCUMENTS
            }
            val packages = shadowOf(context.packageManager)
            packages.addOrUpdateProvider(info)
            packages.addIntentFilterForProvider(ComponentName(info.packageName, info.name), IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
            val documents = Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(info).get()
            return StandIns(MessengerServer.start(served), media, contacts, documents)
        }
    }
}
