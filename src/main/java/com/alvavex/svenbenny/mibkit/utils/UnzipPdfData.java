package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;

import com.alvavex.svenbenny.mibkit.services.download.PDFContentUnziper;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.IOException;

/**
 * Renders the PDFs of an extracted folder: each "x.pdf" not rendered yet gets its pages and
 * thumbnails in the folder "x" beside it.
 */
public class UnzipPdfData {
    private static final String LOG_TAG = "UnzipPdfData";

    public static void unzipPdfData(Context context, String dir) {
        if (context == null || dir == null) return;
        for (File pdf : FileUtils.listFiles(new File(dir), new String[]{"pdf", "PDF"}, true)) {
            File pages = new File(pdf.getParentFile(), FilenameUtils.getBaseName(pdf.getName()));
            if (pages.exists()) continue;
            try {
                FileUtils.forceMkdir(pages);
                new PDFContentUnziper(pdf.getPath(), context).unZipPDF(pages.getPath());
            } catch (IOException | RuntimeException e) {
                LogUtils.e(LOG_TAG, "cannot render " + pdf, e);
            }
        }
    }
}
