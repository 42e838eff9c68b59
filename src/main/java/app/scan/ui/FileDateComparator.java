/*
 * Orders File objects newest first by comparing their last-modified times in reverse.
 */
package app.scan.ui;

import java.io.File;
import java.util.Comparator;

public class FileDateComparator implements Comparator {
    public FileDateComparator(SaveFragment fragment){}

    @Override
    public int compare(Object o1, Object o2) {
        File f1 = (File) o1;
        File f2 = (File) o2;
        // The arguments are swapped so newer files come first: times 200 for f1 and 100 for f2
        // give -1, which puts f1 ahead.
        return Long.compare(f2.lastModified(), f1.lastModified());
    }
}
