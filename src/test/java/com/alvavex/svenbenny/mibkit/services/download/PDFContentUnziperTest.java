/*
 * Checks PDFContentUnziper's rendering under Robolectric, using PDFs made with PDFBox. Full pages
 * go into the output folder as files named by page index, and thumbnails go into thumbnails/ under
 * the same names. The second test goes through MIBDecompressor, polling isDecompressing and then
 * idling the main looper. It shows that a PDF inside an extracted archive is rendered into a
 * folder named after the file without .pdf.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alvavex.svenbenny.mibkit.utils.MIBDecompressor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PDFContentUnziperTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes a PDF of blank 200 by 300 point pages; try-with-resources closes the document after
     * saving.
     */
    static File pdf(File file, int pages) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages; i++) doc.addPage(new PDPage(new PDRectangle(200, 300)));
            doc.save(file);
        }
        return file;
    }

    /**
     * Existence alone is not enough, because an empty file would mean nothing was rendered.
     */
    private static boolean rendered(File f) {
        return f.isFile() && f.length() > 0;
    }

    @Test
    public void rendersFirstPagesAndAllThumbnails() throws Exception {
        File out = tmp.newFolder("pages");
        new PDFContentUnziper(pdf(tmp.newFile("doc.pdf"), 5).getPath(), app).unZipPDF(out.getPath());
        // From 5 pages only pages 0 to 3 are rendered in full, while every page gets a thumbnail.
        for (int i = 0; i < 4; i++) assertTrue(rendered(new File(out, "" + i)));
        assertFalse(new File(out, "4").exists());
        for (int i = 0; i < 5; i++) assertTrue(rendered(new File(out, "thumbnails/" + i)));

        File shortOut = tmp.newFolder("short");
        // With 2 pages both pages render and no file 2 is made, so the page limit never exceeds
        // the page count.
        new PDFContentUnziper(pdf(tmp.newFile("short.pdf"), 2).getPath(), app).unZipPDF(shortOut.getPath());
        assertTrue(rendered(new File(shortOut, "1")));
        assertFalse(new File(shortOut, "2").exists());

        // a missing pdf fails as an I/O error, which the callers report
        try {
            new PDFContentUnziper(new File(tmp.getRoot(), "missing.pdf").getPath(), app).unZipPDF(shortOut.getPath());
            fail();
        } catch (java.io.IOException expected) {
        }
    }

    @Test
    public void pdfsInsideAnExtractedIssueAreRendered() throws Exception {
        File mib = new File(tmp.getRoot(), "issue.mib");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(mib))) {
            zip.putNextEntry(new ZipEntry("issue.xml"));
            zip.write("<issue/>".getBytes());
            zip.putNextEntry(new ZipEntry("assets/doc.pdf"));
            zip.write(Files.readAllBytes(pdf(tmp.newFile("src.pdf"), 1).toPath()));
        }
        File dest = new File(tmp.getRoot(), "out");
        MIBDecompressor decompressor = new MIBDecompressor(app);
        decompressor.extractMibToFolder(mib.getPath(), dest.getPath(), false, false);
        // Extraction runs in the background. The loop waits up to 500 rounds of 20 ms, about 10
        // seconds, before idling the main looper for any posted results.
        for (int i = 0; i < 500 && decompressor.isDecompressing(); i++) Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rendered(new File(dest, "assets/doc/0")));
        assertTrue(rendered(new File(dest, "assets/doc/thumbnails/0")));
    }
}
