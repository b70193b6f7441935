/*
 * Extracts ZIP archives into a target directory, either from a file or from a stream. entryFile
 * resolves every entry name and rejects names that resolve outside the target. For a vertical
 * issue opened without refresh, checkVerticalEntry extracts issue.xml and then extracts only the
 * entries whose vertical issue.xml accepts for the index. Entries are handled in archive order, so
 * entries listed before issue.xml are skipped unless an issue.xml is already on disk. After a file
 * extraction, UnzipPdfData processes the target directory.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import android.content.Context;

import com.alvavex.svenbenny.mibkit.utils.UnzipPdfData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Iterator;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Extrahiert ZIP Archive
 */

class Unziper
{

    private static final String LOG_TAG = "Unziper";

    /**
     * Scratch name parts written by checkVerticalEntry for each entry; being static, every call
     * shares them.
     */
    private static String splitBeforeVerticalName, splitAfterVerticalName;

    /**
     * Filters by vertical only when all three flags allow it and verticalIndex is above zero;
     * otherwise it extracts every entry.
     */
    public static void unzip(File zipFile, String targetDir, Context context, boolean is_vertical, boolean isVerticalIssue, boolean isRefresh, int verticalIndex) throws IOException, ArchiveException, InterruptedException
    {
        ZipFile zip = new ZipFile(zipFile);

        try {
            // Copies every entry into a list up front, in the order the archive lists them.
            Iterator<ZipArchiveEntry> entries = Collections.list(zip.getEntries()).iterator();
            while (entries.hasNext()) {
                ZipArchiveEntry entry = entries.next();

                if(is_vertical && isVerticalIssue && !isRefresh && verticalIndex > 0){
                    checkVerticalEntry(zip, entry, targetDir, verticalIndex);
                }else{
                    unzipEntry(zip, entry, targetDir);
                }
            }
        } finally {
            // Closes the archive even on failure; an exception skips the PDF step below.
            IOUtils.closeQuietly(zip);
        }

        UnzipPdfData.unzipPdfData(context, targetDir);

    }

    /**
     * Compares canonical paths: with target "/data/x", the name "../y" resolves to "/data/y",
     * which lacks the prefix "/data/x/" and is rejected. Adding the separator keeps "/data/xy"
     * from passing, and the equality check admits names that resolve to the target itself.
     */
    private static File entryFile(String targetDir, String name) throws IOException {
        File file = new File(targetDir, name);
        String base = new File(targetDir, ".").getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!path.equals(base) && !path.startsWith(prefix)) {
            throw new IOException("Entry is outside of the target dir: " + name);
        }
        return file;
    }

    public static void unzipEntry(ZipFile zip, ZipArchiveEntry entry, String targetDir) throws IOException {
        if (entry.isDirectory()) {
            FileUtils.forceMkdir(entryFile(targetDir, entry.getName()));
        } else {
            File file = entryFile(targetDir, entry.getName());
            // Creates parent directories because an archive can list files without separate
            // directory entries.
            FileUtils.forceMkdir(file.getParentFile());

            InputStream in = new BufferedInputStream(zip.getInputStream(entry));
            OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
            try {
                IOUtils.copy(in, out);
            } finally {
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(out);
            }
        }
    }

    /**
     * Extracts issue.xml directly; any other entry is only extracted once issue.xml exists
     * and accepts the entry's vertical for the given index.
     */
    public static void checkVerticalEntry(ZipFile zip, ZipArchiveEntry z, String targetDir, int verticalIndex) throws IOException{
        // Only a top-level entry named exactly issue.xml counts; it is extracted without any
        // filtering.
        if(z.getName().equals("issue.xml")){
            unzipEntry(zip, z, targetDir);
        }else{
            File file = new File(targetDir, "issue.xml");
            if(file.exists()) {
                // For "a/b/c.png" this gives "b/c.png" and then "b". A name with fewer than two
                // slashes names no vertical and belongs to the whole issue, like issue.xml.
                splitBeforeVerticalName = z.getName().substring(z.getName().indexOf("/") + 1);
                int verticalNameEnd = splitBeforeVerticalName.indexOf("/");
                if (verticalNameEnd == -1) {
                    unzipEntry(zip, z, targetDir);
                    return;
                }
                splitAfterVerticalName = splitBeforeVerticalName.substring(0, verticalNameEnd);
                // IssueXmlParser decides from issue.xml whether this vertical belongs to
                // verticalIndex.
                if(IssueXmlParser.issueXmlParse(file, splitAfterVerticalName, verticalIndex)){
                    unzipEntry(zip, z, targetDir);
                }
            }
        }
    }

    /**
     * Streaming variant: no vertical filtering and no PDF step afterwards.
     */
    public static void unzip(InputStream source, String targetDir) throws IOException, ArchiveException, InterruptedException
    {

        ZipArchiveInputStream in = new ZipArchiveInputStream(source);

        try {
            ZipArchiveEntry entry = in.getNextEntry();
            while (entry != null)
            {
                // Interruption is checked only between entries, so a large entry is copied in full
                // before the stop takes effect.
                if (Thread.currentThread().isInterrupted())
                {
                    // stop unpacking
                    throw new InterruptedException("Extraction interrupted");
                }

                if (entry.isDirectory())
                {
                    FileUtils.forceMkdir(entryFile(targetDir, entry.getName()));
                    entry = in.getNextEntry();
                }
                else
                {
                    File file = entryFile(targetDir, entry.getName());
                    FileUtils.forceMkdir(file.getParentFile());

                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        // The stream stops at the end of the current entry, so only the output
                        // file is closed here; closing in would end the whole archive.
                        IOUtils.copy(in, out);
                    } finally {
                        IOUtils.closeQuietly(out);
                    }

                    entry = in.getNextEntry();
                }
            }
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

}
