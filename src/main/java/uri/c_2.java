/*
 * Maps a Uri, given an extra object, to the Uri to use; PassThroughUri returns it unchanged.
 */
package uri;

import android.net.Uri;

public interface c_2 {
    Uri a(Uri uri, Object obj);
}
