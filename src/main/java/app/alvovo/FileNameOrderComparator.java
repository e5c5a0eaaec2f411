/*
 * Compares files by passing their names to a_2.d; pruneOldLogs sorts its deletion candidates with
 * it.
 */
package app.alvovo;

import Vd.a_2;

import java.io.File;
import java.util.Comparator;

public final class FileNameOrderComparator implements Comparator<File> {
    @Override
    public final int compare(File a, File b) {
        return a_2.d(a.getName(), b.getName());
    }

}
