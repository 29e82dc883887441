/*
 * Holds the zip helpers for the backup tasks. zipFiles writes a list of files into a new archive
 * under chosen entry names, and unzipEntry scans an archive in order and copies the first entry
 * whose name matches to an output file. Both report failure by logging the exception and returning
 * false rather than throwing.
 */
package app.backup;

import org.apache.commons.io.IOUtils;

import com.zenratro.secnotes.utils.AppLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    /**
     * files and names are paired by index, and names must be at least as long as files. Errors are
     * logged and false is returned, and the caller may be left with a partial zip.
     */
    public static boolean zipFiles(String zipFile, File[] files, String[] names) {
        try {
            // FileOutputStream truncates any existing file at zipFile, so earlier contents are
            // replaced.
            ZipOutputStream output = new ZipOutputStream(new FileOutputStream(zipFile));

            for (int i = 0; i < files.length; i++) {
                AppLog.addLogMessage("Adding file " + files[i] + " to " + names[i]);
                FileInputStream input = new FileInputStream(files[i]);
                ZipEntry zipEntry = new ZipEntry(names[i]);
                output.putNextEntry(zipEntry);

                // IOUtils.copy streams the whole file into the current entry, so the file is not
                // held in memory at once.
                IOUtils.copy(input, output);

                output.closeEntry();
                input.close();
            }

            output.close();
            return true;
        } catch (Exception e) {
            AppLog.addMessageWithException("Exception -", e);
            return false;
        }
    }

    public static boolean unzipEntry(String zipFile, final String entryName, File outFile) {
        try {
            // Entries are read one after another in archive order; the buffered stream only speeds
            // up the reads.
            ZipInputStream zipinputstream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
            try {
                ZipEntry zipentry;
                while((zipentry = zipinputstream.getNextEntry()) != null) {
                    AppLog.addLogMessage("Extracting " + zipentry.getName());
                    // Names must match exactly, including any directory prefix, and the first
                    // matching entry is the one extracted.
                    if (zipentry.getName().equals(entryName)) {
                        FileOutputStream fileoutputstream = new FileOutputStream(outFile);
                        IOUtils.copy(zipinputstream, fileoutputstream);
                        fileoutputstream.close();
                        return true;
                    }
                }
                return true;
            } finally {
                IOUtils.closeQuietly(zipinputstream);
            }
        } catch (Exception e) {
            AppLog.addMessageWithException("Exception -", e);
            return false;
        }
    }
}
