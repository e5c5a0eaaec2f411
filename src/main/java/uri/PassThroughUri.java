/*
 * Singleton c_2 whose a returns the given uri unchanged after passing it to n_2.g; obj is ignored.
 */
package uri;

import android.net.Uri;

import ie.n_2;

public final class PassThroughUri implements c_2 {
    public static final PassThroughUri INSTANCE = new PassThroughUri();

    private PassThroughUri() {
    }

    @Override
    public Uri a(Uri uri, Object obj) {
        n_2.g(uri, "uri");
        return uri;
    }
}
