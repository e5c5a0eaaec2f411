/*
 * Compares files by passing their names to ComparisonsKt.compareValues; readCrashLogs hands it to ArraysKt.sortedWith.
 */
package app.alvovo;

import kotlin.comparisons.ComparisonsKt;

import java.io.File;
import java.util.Comparator;

public final class FileNameComparator implements Comparator<File> {
    @Override
    public final int compare(File a, File b) {
        return ComparisonsKt.compareValues(a.getName(), b.getName());
    }

}
