/*
 * Compares files by passing their names to ComparisonsKt.compareValues; pruneOldLogs sorts its deletion candidates with
 * it.
 */
package app.alvovo;

import kotlin.comparisons.ComparisonsKt;

import java.io.File;
import java.util.Comparator;

public final class FileNameOrderComparator implements Comparator<File> {
    @Override
    public final int compare(File a, File b) {
        return ComparisonsKt.compareValues(a.getName(), b.getName());
    }

}
