// Stand-in for PDFViewPager (not served by a registry): the pages of a PDF file in a ViewPager.
package es.voghdev.pdfviewpager.library;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import es.voghdev.pdfviewpager.library.adapter.PDFPagerAdapter;

import java.io.File;

public class PDFViewPager extends ViewPager {

    /** Shows the PDF at pdfPath when that file exists; otherwise stays empty until an adapter is set. */
    public PDFViewPager(Context context, String pdfPath) {
        super(context);
        if (pdfPath != null && new File(pdfPath).isFile()) {
            setAdapter(new PDFPagerAdapter.Builder(context).setPdfPath(pdfPath).create());
        }
    }

    public PDFViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
