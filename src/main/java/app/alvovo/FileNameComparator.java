/*
 * Compares files by passing their names to a_2.d; readCrashLogs hands it to Td.n_2.y0.
 */
package app.alvovo;

import Vd.a_2;

import java.io.File;
import java.util.Comparator;

public final class FileNameComparator implements Comparator<File> {
    @Override
    public final int compare(File a, File b) {
        return a_2.d(a.getName(), b.getName());
    }

}
