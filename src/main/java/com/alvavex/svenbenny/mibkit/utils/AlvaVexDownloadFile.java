/*
 * Downloads a PDF from the URL passed in the launching intent's extras, saves it to the given file
 * path, then opens it in another app or in the share preview screen. onCreate reads the path, URL
 * and optional external flag into fields that every later step uses. On first creation and only
 * when online, it calls downloadFile, which fetches the file with Retrofit and writes it to disk
 * on an AsyncTask. A progress dialog locks the screen orientation while loading. Closing that
 * dialog also finishes this activity and unlocks the orientation, so every success or error path
 * ends the screen through it.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.activities.AlvaVexSharePreviewActivity;
import com.alvavex.svenbenny.mibkit.interfaces.DownloadInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Screen that downloads a pdf and opens it afterwards, either externally or in the share preview.
 */
public class AlvaVexDownloadFile extends Activity {

    /** File the downloaded pdf is written to */
    public File destinationFile;
    /** DEBUG Tag */
    private static final String LOG_TAG = AlvaVexDownloadFile.class.getSimpleName();
    /** Key used to transfer the file path of the pdf*/
    public static final String FILEPATH = "mFilePath";
    /** Key used to transfer the downloadedUrl*/
    public static final String DOWNLOADURL = "mDownloadUrl";
    /** Key used to load the pdf externally*/
    public static final String LOADPDFEXTERNALLY = "loadPdfExt";
    /** Url the pdf will be loaded from */
    private String mDownloadedUrl = null;
    /** FilePath of the pdf */
    private String mFilePath = null;
    /** Dialog which displays the info that we are loading the pdf  */
    private ProgressDialog mProgressDialog;
    /** Boolean value to check if we should load the pdf externally */
    private boolean loadPDFExternally;

    /**
     * Creates a bundle holding the passed values
     * @param filePath filePath of the pdf
     * @param downloadUrl url the pdf should be loaded from
     * @return the new bundle object
     */
    public static Bundle createBundle(String filePath, String downloadUrl) {
        // Leaves out the external flag, so onCreate keeps loadPDFExternally false and the download
        // ends in the share preview.
        Bundle bundle = new Bundle();
        bundle.putString(AlvaVexDownloadFile.FILEPATH, filePath);
        bundle.putString(AlvaVexDownloadFile.DOWNLOADURL, downloadUrl);
        return bundle;
    }

    /**
     * Creates a bundle holding the passed values
     * @param filePath filePath of the pdf
     * @param downloadUrl url the pdf should be loaded from
     * @param loadPdfExternally if the pdf should be opened externally
     * @return the new bundle object
     */
    public static Bundle createBundle(String filePath, String downloadUrl, boolean loadPdfExternally) {
        Bundle bundle = new Bundle();
        bundle.putString(AlvaVexDownloadFile.FILEPATH, filePath);
        bundle.putString(AlvaVexDownloadFile.DOWNLOADURL, downloadUrl);
        bundle.putBoolean(AlvaVexDownloadFile.LOADPDFEXTERNALLY, loadPdfExternally);
        return bundle;
    }

    /**
     * Checks if the phone has a network connection
     * @param context the Activity Context
     * @return if the device is connected to the web
     */
    public static boolean isNetworkAvailable(Context context) {
        // Returns false when there is no ConnectivityManager or no active network; a network that
        // is still connecting already counts as available.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent is expected to carry extras built by one of the createBundle methods, since
        // they are read without a null check.
        Intent intent = getIntent(); // gets the previously created intent
        Bundle bundle = intent.getExtras();
        String file = bundle.getString(AlvaVexDownloadFile.FILEPATH);
        String downloadUrl = bundle.getString(AlvaVexDownloadFile.DOWNLOADURL);
        // The flag is read only when present; otherwise the field keeps its default of false.
        if(intent.hasExtra(LOADPDFEXTERNALLY)){
            loadPDFExternally= bundle.getBoolean(AlvaVexDownloadFile.LOADPDFEXTERNALLY);
        }

        mFilePath = file;
        mDownloadedUrl = downloadUrl;
        // A non-null saved state means the activity is being re-created, so the download is not
        // started again.
        if (savedInstanceState == null) {
            if(isNetworkAvailable(getApplicationContext())){
                downloadFile();
            }
            else{
                // Without a network no dialog is opened, so closeProgressDialog never runs and
                // nothing finishes this activity.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.pdf_check_internet_connection), Toast.LENGTH_LONG ).show();
            }
        }
    }

    /**
     * Downloads the file from the previously set url and opens it afterwards
     */
    public void downloadFile() {
        //Open progress dialog
        openProgressDialog();
        URL url = null;
        String baseUrl = null;
        String path = null;
        try {
            url = new URL(mDownloadedUrl);
            baseUrl = url.getProtocol() + "://" + url.getAuthority() + "/";
            if(url.getQuery() != null){
                path = url.getPath().substring(1) + "?" + url.getQuery();
            }
            else{
                path = url.getPath().substring(1);
            }
        } catch (MalformedURLException e) {
            // Closing the dialog here also finishes the activity before the error toast is shown.
            closeProgressDialog();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.pdf_error_loading), Toast.LENGTH_LONG ).show();
            LogUtils.e(LOG_TAG, e.getMessage());
            return;
        }

        // Each download builds its own client and Retrofit instance, because the base URL changes
        // from one file to the next.
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient.build())
                .build();

        DownloadInterface downloadService = retrofit.create(DownloadInterface.class);

        // The relative path, including any query, is handed to the service method as it is.
        Call<ResponseBody> call = downloadService.downloadFileByUrl(path);
        // Retrofit on Android delivers these callbacks on the main thread, so the disk write is
        // moved to an AsyncTask and the UI work stays in onPostExecute.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                // Only an HTTP 2xx answer counts as success; any other status goes to the error
                // branch below.
                if (response.isSuccessful()) {
                    LogUtils.d(LOG_TAG, "Got the body for the file");

                    new AsyncTask<Void, Long, Boolean>() {
                        @Override
                        public void onPreExecute() {
                            super.onPreExecute();
                        }

                        @Override
                        public Boolean doInBackground(final Void... params) {
                            // Runs off the main thread and streams the body into mFilePath.
                            return saveToDevice(response.body());
                        }

                        @Override
                        public void onPostExecute(Boolean success) {
                            super.onPostExecute(success);
                            if(success){
                                // The dialog is closed before the next screen starts, which
                                // finishes this activity at the same time.
                                closeProgressDialog();
                                if(loadPDFExternally){
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                        File newFile = new File(mFilePath);
                                        Uri contentUri = FileProvider.getUriForFile(AlvaVexDownloadFile.this, getPackageName() + ".provider", newFile);
                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                        i.setData(contentUri);
                                        i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        startActivity(i);
                                    }
                                    else{
                                        // Older versions can pass the plain file URI, typed as
                                        // application/pdf, through a chooser titled "Open File".
                                        Intent target = new Intent(Intent.ACTION_VIEW);
                                        target.setDataAndType(Uri.fromFile(new File(mFilePath)),"application/pdf");
                                        Intent intent = Intent.createChooser(target, "Open File");
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }

                                }
                                else{
                                    // The share preview gets both the local path and the source
                                    // URL.
                                    Intent intent = new Intent(getApplicationContext(), AlvaVexSharePreviewActivity.class);
                                    Bundle bundle = AlvaVexSharePreviewActivity.createBundle(mFilePath, mDownloadedUrl);
                                    intent.putExtras(bundle);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                            }
                            else{
                                // saveToDevice returned false because the directory could not be
                                // made or the write failed.
                                closeProgressDialog();
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.pdf_error_loading), Toast.LENGTH_LONG ).show();
                            }
                        }
                    }.execute();
                } else {
                    // Non-2xx answer: the error body is only logged and nothing is written.
                    closeProgressDialog();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.pdf_error_loading), Toast.LENGTH_LONG ).show();
                    LogUtils.d(LOG_TAG, "Connection failed " + response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network or protocol failure before any answer arrived.
                closeProgressDialog();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.pdf_error_loading), Toast.LENGTH_LONG ).show();
                if(t.getMessage() != null) {
                    LogUtils.e(LOG_TAG, t.getMessage());
                }
            }
        });
    }

    /**
     * Saves the response to the device
     * @param body body of the response
     * @return if the saving was successful
     */
    private boolean saveToDevice(ResponseBody body) {
        try {
            // Takes everything before the last slash: "/a/b/c.pdf" gives "/a/b".
            String parentPath = mFilePath.substring(0, mFilePath.lastIndexOf('/'));

            // Create the parent directory of the file
            File parentDir = new File(parentPath);
            boolean success = true;
            if (!parentDir.exists()) {
                // mkdir creates only the last directory, so it fails and the method returns false
                // when an upper directory is missing too.
                success = parentDir.mkdir();
            }
            if (success) {
                InputStream inputStream = null;
                OutputStream outputStream = null;

                try {
                    destinationFile = new File(mFilePath);

                    // The body is copied in 4 KB chunks, so the whole file is never held in
                    // memory.
                    byte[] buffer = new byte[4096];

                    // OkHttp reports -1 when the length is unknown, so the logged ratio is then
                    // negative.
                    long fileSize = body.contentLength();
                    long fileSizeDownloaded = 0;

                    LogUtils.d(LOG_TAG, "File Size=" + body.contentLength());

                    inputStream = body.byteStream();
                    outputStream = new FileOutputStream(destinationFile);

                    while (true) {
                        int read = inputStream.read(buffer);

                        // read returns -1 only at the end of the stream.
                        if (read == -1) {
                            break;
                        }

                        outputStream.write(buffer, 0, read);

                        fileSizeDownloaded += read;

                        LogUtils.d(LOG_TAG, "Progress: " + fileSizeDownloaded + "/" + fileSize + " >>>> " + (float) fileSizeDownloaded / fileSize);
                    }
                    outputStream.flush();
                    LogUtils.d(LOG_TAG, "File saved successfully!");
                    // The finally block still closes both streams after this return. If a close
                    // throws, the outer catch turns the result into false.
                    return true;
                } catch (IOException e) {
                    // Falls through to the final return false once the streams are closed.
                    LogUtils.d(LOG_TAG, "Failed to save the file!");
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }

                    if (outputStream != null) {
                        outputStream.close();
                    }

                }
            }
            // Reached when the directory could not be created or the write failed.
            return false;
        } catch (IOException e) {
            LogUtils.d(LOG_TAG, "Failed to save the file!");
            return false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing custom is stored. onCreate only needs the bundle to be non-null on re-creation
        // to skip a second download.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing avoids a leaked dialog window. Once the field is null, closeProgressDialog
        // does nothing, so a later callback neither finishes the activity nor unlocks the
        // orientation.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

    /**
     * The orientation is locked first so that rotating the device does not re-create the activity
     * mid-download.
     */
    public void openProgressDialog() {
        lockScreenOrientation();
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("Loading Pdf...");
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    public void closeProgressDialog() {
        // Finishing and unlocking are tied to a visible dialog, so a second call does nothing.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            finish();
            unlockScreenOrientation();
        }
    }


    private void lockScreenOrientation() {
        // Any orientation other than portrait, undefined included, is locked to landscape.
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    private void unlockScreenOrientation() {
        // SENSOR lets the device sensor pick the orientation again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
