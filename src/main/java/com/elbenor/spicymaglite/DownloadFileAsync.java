/*
 * Downloads an issue pack as a zip archive on a background thread while a progress dialog shows
 * the percentage, then on the UI thread unpacks it, deletes the archive, builds the issue with
 * Issue.createIssue and opens the library screen. The pack name passed to execute() is used for
 * the URL path, the folder and the archive file, so pack p1 is saved as files/p1/p1 and unpacked
 * into files/p1/. doInBackground returns null on success or the exception text on failure, and
 * onPostExecute unpacks only after a null result.
 */
package com.elbenor.spicymaglite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParserException;

public class DownloadFileAsync extends AsyncTask<String, String, String> {

    private static final String DEBUG_TAG = "DFA";
    /**
     * Field initialisers run before the constructor body and fileDir reads this context at once,
     * so SpicyMag.getAppContext() must already return a context when the task is created.
     */
    Context c = SpicyMag.getAppContext(); 
    private File fileDir = c.getFilesDir();
    private String PATH = null;

    Activity actv;
    private File issueDir;
    private String fileName;
    private ProgressDialog progressDialog;
    private URLConnection ucon;
    
    public DownloadFileAsync(Activity viewStoreActivity) {
        actv = viewStoreActivity;
        progressDialog = new ProgressDialog(actv);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        // Back presses and outside touches cannot close the dialog, so it stays up until
        // onPostExecute dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onPreExecute() {
        progressDialog.setTitle("Downloading issue, please wait.");
        progressDialog.show();
    }

    @Override
    protected String doInBackground(String... params) {

        fileName = params[0];

        int count;

        try {
            URL url = new URL("http://packs.example/apps/spicy/packs/" + fileName);
            ucon = url.openConnection();
            // might be -1: server did not report the length, and then no progress is shown
            int lengthOfFile = ucon.getContentLength();

            // the issue gets its own directory, named after the pack
            PATH = fileDir.toString() + "/" + fileName;
            issueDir = new File(PATH);
            issueDir.mkdirs();

            // download the file
            InputStream input = new BufferedInputStream(url.openStream(), 8192);
            // The archive is written inside the issue folder under the pack name itself, which is
            // the exact path onPostExecute later opens.
            OutputStream output = new FileOutputStream(issueDir + "/" + fileName);

            byte data[] = new byte[1024];

            long total = 0;

            while ((count = input.read(data)) != -1) {
                total += count;
                // publishing the progress....
                if (lengthOfFile > 0) {
                    // total is a long, so total*100 cannot overflow on large files; after 512000
                    // of 2048000 bytes this publishes "25".
                    publishProgress("" + (int) ((total * 100) / lengthOfFile));
                }
                output.write(data, 0, count);
            }

            output.flush();

            // closing streams
            output.close();
            input.close();

        } catch (MalformedURLException e) {
            e.printStackTrace();
            return e.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return e.toString();
        }

        return null;
    }

    /**
     * The percentage arrives as text and is parsed back to an int for the dialog's horizontal bar,
     * whose default maximum is 100.
     */
    @Override
    protected void onProgressUpdate(String... progress) {

        // setting progress percentage
        progressDialog.setProgress(Integer.parseInt(progress[0]));
    }

    @Override
    protected void onPostExecute(String result) {
        // dismiss the dialog after the file was downloaded
        super.onPostExecute(result);
        progressDialog.dismiss();

        // a failed download is reported, and nothing is unpacked or installed
        if (result != null) {
            Toast.makeText(actv, "The issue could not be downloaded.", Toast.LENGTH_LONG).show();
            return;
        }

        FileInputStream fis = null;
        ZipInputStream zis = null;
        ZipEntry ze = null;
        // The archive was saved under the pack name, so the zip file name equals fileName.
        String zipFileName = fileName;

        try {
            fis = new FileInputStream(actv.getFilesDir() + "/" + fileName + "/" + zipFileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        zis = new ZipInputStream(fis);
        try {
            // unzip every entry into the issue directory
            String issueDirPath = new File(actv.getFilesDir() + "/" + fileName).getCanonicalPath()
                + File.separator;
            while ((ze = zis.getNextEntry()) != null) {

               File f = new File(actv.getFilesDir() + "/" + fileName + "/" + ze.getName());
               // Entries whose canonical path leaves the issue folder are skipped, so a name like
               // ../x, which resolves to files/x, writes nothing; the trailing separator in
               // issueDirPath keeps a sibling folder such as files/p10 from matching the prefix
               // files/p1.
               if (!f.getCanonicalPath().startsWith(issueDirPath)) {
                   zis.closeEntry();
                   continue;
               }

                int size;
                byte[] buffer = new byte[2048];

                FileOutputStream fout = new FileOutputStream(f);
                BufferedOutputStream bos = new BufferedOutputStream(fout, buffer.length);

                while ((size = zis.read(buffer, 0, buffer.length)) != -1) {
                    bos.write(buffer, 0, size);
                }
                bos.flush();
                bos.close();
                fout.flush();
                fout.close();
                zis.closeEntry();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                zis.close();
                
                // Being in finally, this removes the archive whether or not every entry was
                // unpacked.
                File zipDelete = new File(c.getFilesDir() + "/" + fileName + "/" + zipFileName);
                zipDelete.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        try {
            fis.close();
            
        } catch (IOException e) {
            e.printStackTrace();
        }

        // start creating issue object
        Issue newIssue = new Issue();
        try {
            // Issue.createIssue is given the pack folder name; parse and I/O errors are only
            // logged.
            newIssue.createIssue(fileName);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Being in finally, this opens the library screen even when building the issue failed.
            Intent intentViewLibrary = new Intent();
            intentViewLibrary.setClassName("com.elbenor.spicymaglite",
                "com.elbenor.spicymaglite.ViewLibrary");
            actv.startActivity(intentViewLibrary);
        }

    }

    public interface IssueDownLoadListener {
        void IssueDownloaded();
    }

}
