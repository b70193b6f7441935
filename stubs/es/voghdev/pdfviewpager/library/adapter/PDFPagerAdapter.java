// Stand-in for PDFViewPager's PDFPagerAdapter (not served by a registry): renders each page with PdfRenderer.
package es.voghdev.pdfviewpager.library.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.io.File;
import java.io.IOException;

public class PDFPagerAdapter extends PagerAdapter {
    private static final String TAG = "PDFPagerAdapter";

    private final Context mContext;
    private final String mPdfPath;
    private final int mPageCount;

    private PDFPagerAdapter(Context context, String pdfPath) {
        mContext = context;
        mPdfPath = pdfPath;
        int count = 0;
        // The file is opened here just to count pages and reopened for every page in
        // instantiateItem, while the library's adapter keeps one PdfRenderer open until its
        // close() is called.
        try (ParcelFileDescriptor fd = open(); PdfRenderer renderer = new PdfRenderer(fd)) {
            count = renderer.getPageCount();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot open " + pdfPath, e);
        }
        mPageCount = count;
    }

    private ParcelFileDescriptor open() throws IOException {
        return ParcelFileDescriptor.open(new File(mPdfPath), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public int getCount() {
        return mPageCount;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A plain ImageView, not zoomable as the library's page views are.
        ImageView view = new ImageView(mContext);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        try (ParcelFileDescriptor fd = open(); PdfRenderer renderer = new PdfRenderer(fd);
             PdfRenderer.Page page = renderer.openPage(position)) {
            float density = mContext.getResources().getDisplayMetrics().density;
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) (page.getWidth() * density)),
                    Math.max(1, (int) (page.getHeight() * density)), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            view.setImageBitmap(bitmap);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot render page " + position + " of " + mPdfPath, e);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public static class Builder {
        private final Context mContext;
        private String mPdfPath;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setPdfPath(String pdfPath) {
            mPdfPath = pdfPath;
            return this;
        }

        public PDFPagerAdapter create() {
            return new PDFPagerAdapter(mContext, mPdfPath);
        }
    }
}
