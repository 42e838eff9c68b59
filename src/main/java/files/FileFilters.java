/*
 * Holds one shared, stateless FileFilter for File.listFiles.
 */
package files;

import java.io.File;
import java.io.FileFilter;

/**
 * Filters for directory listings. savedFileFilter accepts the files the save screen writes: JPG
 * images and PDF documents.
 */
public class FileFilters {
    public static final FileFilter savedFileFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            // The name is lower-cased first, so "Scan.JPG" and "doc.PDF" match; a directory named
            // "x.pdf" is rejected by isFile.
            String name = file.getName().toLowerCase();
            return file.isFile() && (name.endsWith(".jpg") || name.endsWith(".pdf"));
        }
    };
}
