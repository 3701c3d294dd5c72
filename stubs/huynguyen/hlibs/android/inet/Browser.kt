// Stand-in for huynguyen.hlibs' Browser, which no package registry serves: written from the app's one call.
package huynguyen.hlibs.android.inet

import android.content.Context
import android.content.Intent
import android.net.Uri

object Browser {
    /**
     * Opens the link in a browser app; throws ActivityNotFoundException when no app can open it.
     */
    fun openLink(context: Context, url: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
