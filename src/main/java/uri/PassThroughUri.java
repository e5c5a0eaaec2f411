/*
 * Singleton c_2 whose a returns the given uri unchanged after checking it with
 * Intrinsics.checkNotNullParameter; obj is ignored.
 */
package uri;

import android.net.Uri;

import kotlin.jvm.internal.Intrinsics;

public final class PassThroughUri implements c_2 {
    public static final PassThroughUri INSTANCE = new PassThroughUri();

    private PassThroughUri() {
    }

    @Override
    public Uri a(Uri uri, Object obj) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return uri;
    }
}
