package com.zenratro.secnotes.backups;

import com.zenratro.secnotes.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Minimal zip helpers built on java.util.zip. Errors are logged rather than thrown.
 */
public class ZipHelper {

    /**
     * Creates a zip file.
     * All contents of files in _files param will be written in a zip entry named zipEntryNames[i]
     * @param zipfile
     * @param _files
     * @param zipEntryNames
     * @return false if an exception occurred, true otherwise.
     */
    public static boolean createZip(String zipfile, File[] _files, String[] zipEntryNames)
    {
        try
        {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipfile));
            FileInputStream fi;

            // Each file is written as one entry with default compression. Duplicate entry names
            // make putNextEntry throw, and that ends the loop.
            for(int i=0; i<_files.length; i++)
            {
                Utils.logData("Adding file "+_files[i]+" to "+zipEntryNames[i]);
                fi = new FileInputStream(_files[i]);
                ZipEntry entry = new ZipEntry(zipEntryNames[i]);
                out.putNextEntry(entry);
                IOUtils.copy(fi, out);
                out.closeEntry();
                fi.close();
            }

            out.close();
            return true;
        }
        catch(Exception e)
        {
            Utils.logData("Exception -", e);
            return false;
        }



    }

    /**
     *
     * Extracts the mentioned entry from the zip file and saves as a file.
     * @param zipfile
     * @param zipEntryName
     * @param dest
     * @return false if an exception occurred, true otherwise (also when the entry was not found).
     */
    public static boolean extractFileFromZip(String zipfile, String zipEntryName, File dest)
    {
        try
        {
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipfile)));
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null)
            {
                Utils.logData("Extracting " + entry.getName());
                if( entry.getName().equals(zipEntryName) ) {
                    // An existing dest file is overwritten.
                    FileOutputStream fileOutputStream = new FileOutputStream(dest);
                    IOUtils.copy(zis, fileOutputStream);
                    fileOutputStream.close();
                    return true;
                }
            }

        } catch (Exception e) {
            Utils.logData("Exception -", e);
            return false;
        }
        return true;

    }

}
