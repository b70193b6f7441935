/*
 * Renders a PDF into numbered PNG page images with Android's PdfRenderer. The constructor opens
 * the file read-only and builds the renderer. unZipPDF then writes up to the first four pages at
 * screen resolution into the destination directory, followed by a smaller image of every page into
 * its "thumbnails" subfolder. At the end it closes the renderer and the descriptor itself, so one
 * instance serves a single extraction.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import androidx.annotation.RequiresApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * This class is responsible to unzip pdf content into image single files.
 */
public class PDFContentUnziper
{
    /**
     * Descriptor the renderer reads from; it is closed together with the renderer.
     */
    public ParcelFileDescriptor mFileDescriptor;
    /**
     * Page being rendered right now; each loop closes it before opening the next, because
     * PdfRenderer allows only one open page at a time.
     */
    public PdfRenderer.Page mCurrentPage = null;

    private PdfRenderer mPdfRenderer;
    private Context context;

    /**
     * @param targetPath path of the pdf file to render
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public PDFContentUnziper(String targetPath, Context context)
    {
        // A failed open only prints the stack trace, so the object is still built but mPdfRenderer
        // stays unset, and unZipPDF then fails with an IOException.
        try
        {
            openRenderer(targetPath);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        this.context = context;
    }

    /**
     * Sets up a {@link PdfRenderer} and related resources.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void openRenderer(String pdfPath) throws IOException
    {
        // PdfRenderer needs a seekable descriptor, so the file is opened directly rather than
        // through a stream.
        mFileDescriptor = ParcelFileDescriptor.open(new File(pdfPath), ParcelFileDescriptor.MODE_READ_ONLY);
        // This is the PdfRenderer we use to render the PDF.
        if (mFileDescriptor != null)
        {
            mPdfRenderer = new PdfRenderer(mFileDescriptor);
        }
    }

    /**
     * Releases the renderer before the descriptor it was built on; unZipPDF performs the same
     * release when it finishes.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void destroy()
    {
        try
        {
            mPdfRenderer.close();
            mFileDescriptor.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * unzips the given pdf into the destinationDir
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void unZipPDF(String destinationDir) throws IOException
    {
        if (mPdfRenderer == null)
        {
            throw new IOException("The pdf could not be opened");
        }
        // Caps the full-resolution pass at four pages: a 10-page file renders pages 0 to 3, a
        // 2-page file renders pages 0 and 1.
        int maxRenderedPages = 4;
        int renderedPages = 4;

        int counter = 0;

        if (mPdfRenderer.getPageCount() < maxRenderedPages)
        {
            renderedPages = mPdfRenderer.getPageCount();
        }

        for (int i = 0; i < renderedPages; i++)
        {
            mCurrentPage = mPdfRenderer.openPage(i);
            Bitmap bitmap;

            try
            {
                // Page sizes are in points (1/72 inch), so they are scaled to the display density:
                // a 612x792 page at 480 dpi becomes 4080x5280 pixels. If that allocation runs out
                // of memory, the fallback uses one pixel per point.
                bitmap = Bitmap.createBitmap(context.getResources().getDisplayMetrics().densityDpi * mCurrentPage.getWidth() / 72, context.getResources().getDisplayMetrics().densityDpi * mCurrentPage.getHeight() / 72, Bitmap.Config.ARGB_8888);
            }
            catch (OutOfMemoryError ignore)
            {
                System.gc();
                bitmap = Bitmap.createBitmap(mCurrentPage.getWidth(), mCurrentPage.getHeight(), Bitmap.Config.ARGB_8888);
            }
            mCurrentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            // The file name is the page index with no extension, because counter always equals i.
            File innerFile = new File(destinationDir + "/" + counter);

            try
            {
                // Write failures are swallowed, so a page image can be missing without any error
                // reaching the caller.
                FileOutputStream ostream = new FileOutputStream(innerFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                ostream.close();
            }
            catch (IOException ignored) {}

            counter++;
            mCurrentPage.close();
        }

        File thumbFolder = new File(destinationDir, "thumbnails");
        if (!thumbFolder.exists())
        {
            try
            {
                FileUtils.forceMkdir(new File(destinationDir, "thumbnails"));
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        counter = 0;

        // Unlike the first pass, this loop covers every page, so thumbnails exist for pages beyond
        // the fourth.
        for (int i = 0; i < mPdfRenderer.getPageCount(); i++)
        {
            mCurrentPage = mPdfRenderer.openPage(i);

            // Thumbnails are 100 pixels smaller than the page's point size in each direction: a
            // 612x792 page gives 512x692. createBitmap needs both values above zero.
            Bitmap bitmap = Bitmap.createBitmap(mCurrentPage.getWidth() - 100, mCurrentPage.getHeight() - 100, Bitmap.Config.ARGB_8888);

            mCurrentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            File innerFile = new File(thumbFolder.getPath() + "/" + counter);

            try
            {
                FileOutputStream ostream = new FileOutputStream(innerFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                ostream.close();
            }
            catch (IOException ignored) {}

            counter++;
            mCurrentPage.close();

        }
        // Releases the renderer and its descriptor, so later calls on this instance have nothing
        // open to use.
        try
        {
            mPdfRenderer.close();
            mFileDescriptor.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

}
