/*
 * Fetches a resource over HTTP into a temporary file named after the resource in a shared temp
 * directory. It checks the file's MD5 against the expected value when one is given, then copies it
 * to the destination and deletes the temporary copy. Two paths exist: download hands the transfer
 * to HttpRequest and reports through a listener. downloadSync instead retries a blocking
 * HttpURLConnection transfer on the calling thread and returns one of the three result codes.
 */
package com.belnovio.android.resource;

import com.belnovio.android.net.util.HttpRequest;
import com.belnovio.android.util.MD5Util;
import com.belnovio.android.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ResourceDownloader {
    private static final String HTTPMETHOD_GET = "GET";
    private static final int READTIMEOUT = 1000 * 30;
    private File mTmpDir;

    public interface IResourceDownloadListener {
        void OnDownloadSuccess(File localFile);
        void OnDwonloadFail(int err, Exception ex);
    }

    /**
     * Result codes shared by the listener and the synchronous path; the private transfer method
     * returns the same values as the literals 0 and 1.
     */
    public static final int kDownloadSuccess = 0;
    public static final int kDownloadErr = 1;
    public static final int kCheckSumErr = 2;

    public ResourceDownloader(File tmpDir) {
        mTmpDir = tmpDir;
    }

    /**
     * Success is reported only when the copied destination file exists. A missing temporary file,
     * a checksum mismatch or an HttpRequest error each go to OnDwonloadFail with the matching
     * code.
     */
    public void download(final File localFile, final IResourceInfo info, final IResourceDownloadListener listener) {
        if(info == null) {
            throw new NullPointerException("input null");
        }

        final String downloadUrl = info.getUrl();
        if(Utility.stringIsEmpty(downloadUrl)) {
            throw new IllegalArgumentException("download url is empty");
        }

        final String name = info.getName();
        if(Utility.stringIsEmpty(name)) {
            throw new IllegalArgumentException("resource name is empty");
        }

        File tmpFile = null;
        final File localTmpFile = new File(mTmpDir, name);
        tmpFile = localTmpFile;

        HttpRequest.downloadFile(downloadUrl, tmpFile.getAbsolutePath(), false, new HttpRequest.OnDownloadProgress() {
            @Override
            public void onProgressChanged(int progress, float speed) {
            }

            @Override
            public void onCompleted(long length) {
                if(!localTmpFile.exists()) {
                    if(listener != null) {
                        listener.OnDwonloadFail(kDownloadErr, new IOException("file not found"));
                    }
                } else {
                    // check md5
                    boolean md5CheckSuccess = true;
                    String newMD5 = MD5Util.getFileMD5Checksum(localTmpFile);
                    String md5 = info.getMd5();
                    // When the info gives no MD5, as judged by Utility.stringIsEmpty, verification
                    // is skipped and the downloaded file is accepted.
                    if(!Utility.stringIsEmpty(md5)) {
                        md5CheckSuccess = md5.equals(newMD5);
                    }

                    if(md5CheckSuccess) {
                        Utility.copyFile(localTmpFile.getAbsolutePath(), localFile.getAbsolutePath(), true);
                        Utility.deleteFile(localTmpFile);
                        if(!localFile.exists()) {
                            if(listener != null) {
                                listener.OnDwonloadFail(kDownloadErr, new IOException("copy file err"));
                            }
                        } else {
                            if(listener != null) {
                                listener.OnDownloadSuccess(localFile);
                            }
                        }
                    } else {
                        if(listener != null) {
                            listener.OnDwonloadFail(kCheckSumErr, new IOException("checksum fail"));
                        }
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                if(listener != null) {
                    listener.OnDwonloadFail(kDownloadErr, e);
                }
            }
        });
    }

    // if_err
    // 1. download err
    // 2. checksum
    public int downloadSync(File localFile, IResourceInfo info) {
        // Makes at most three attempts and returns the code of the last one; checksum failures are
        // retried as well as transfer failures. Exceptions for a missing URL or name propagate at
        // once without a retry. Example: fail, fail, success returns kDownloadSuccess after the
        // third call.
        int retryTimes = 0;
        int iRet = 1;
        while(retryTimes < 3) {
            retryTimes ++;
            iRet = innerDownloadSync(localFile, info);
            if(kDownloadSuccess == iRet) {
                break;
            }
        }

        return iRet;
    }

    // if_err
    // 1. download err
    // 2. checksum
    private int innerDownloadSync(File localFile, IResourceInfo info) {
        // One attempt: validates the info, transfers to mTmpDir/<name>, verifies the MD5, then
        // moves the file into place by copy and delete. The result becomes kDownloadErr if the
        // destination is absent after the copy, and kCheckSumErr on a mismatch.
        if(info == null) {
            throw new NullPointerException("input null");
        }

        final String downloadUrl = info.getUrl();
        if(Utility.stringIsEmpty(downloadUrl)) {
            throw new IllegalArgumentException("download url is empty");
        }

        final String name = info.getName();
        if(Utility.stringIsEmpty(name)) {
            throw new IllegalArgumentException("resource name is empty");
        }

        // Created here because the transfer below creates the temporary file directly inside this
        // directory.
        if(!mTmpDir.exists()) {
            mTmpDir.mkdirs();
        }

        File tmpFile = null;
        final File localTmpFile = new File(mTmpDir, name);
        tmpFile = localTmpFile;

        int iRet = downloadSync(downloadUrl, tmpFile);
        if(iRet == kDownloadSuccess) {
            // check md5
            boolean md5CheckSuccess = true;
            String newMD5 = MD5Util.getFileMD5Checksum(localTmpFile);
            String md5 = info.getMd5();
            if(!Utility.stringIsEmpty(md5)) {
                md5CheckSuccess = md5.equals(newMD5);
            }

            if(md5CheckSuccess) {
                Utility.copyFile(localTmpFile.getAbsolutePath(), localFile.getAbsolutePath(), true);
                Utility.deleteFile(localTmpFile);
                if(!localFile.exists()) {
                    iRet = kDownloadErr;
                }
            } else {
                iRet = kCheckSumErr;
            }
        }

        return iRet;
    }

    /**
     * Blocking transfer that throws IllegalStateException on the UI thread, so network I/O stays
     * off it. Any earlier file at this path is deleted and an empty one is created before the
     * request.
     */
    private int downloadSync(String targetUrl, File downloadFile) {
        if(Utility.isInUIThread()) {
            throw new IllegalStateException("sync download process may not allow to run on main thread");
        }

        if(Utility.stringIsEmpty(targetUrl)) {
            throw new IllegalArgumentException("download url is empty");
        }

        if(downloadFile.exists()) {
            downloadFile.delete();
        }

        try {
            downloadFile.createNewFile();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        int iRet = 1;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(targetUrl);
            connection = (HttpURLConnection)url.openConnection();
            HttpRequest.setMethod(connection, HTTPMETHOD_GET);
            connection.setReadTimeout(READTIMEOUT);

            InputStream input = null;
            FileOutputStream output = null;

            long doneSize = 0;
            try {
                input = connection.getInputStream();
                String contentEncoding = connection.getContentEncoding();
                Utility.LogD("Debug", "contentEncoding: " + contentEncoding);
                int totalLen = connection.getContentLength();

                byte data[] = new byte[1024];
                int count;
                output = new FileOutputStream(downloadFile);
                // Reads 1 KB chunks until the end of the stream or until the thread is
                // interrupted, which lets a caller cancel a transfer between reads.
                while (!Thread.currentThread().isInterrupted()
                        && (count = input.read(data)) > 0) {

                    output.write(data, 0, count);

                    doneSize += count;
                }

                // The transfer counts as complete when the byte count equals Content-Length, or
                // when the server sent no length (-1) and the loop ended without an interrupt.
                // Example: length 4096 with only 2048 bytes read before an interrupt yields 1.
                iRet = (doneSize == totalLen
                        || (totalLen < 0 && !Thread.currentThread().isInterrupted())) ? 0 : 1;

                // Returning here still runs the inner finally, which closes both streams, and the
                // outer finally, which disconnects.
                return iRet;
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
            } finally {
                if (input != null)
                    try {
                        input.close();
                    } catch (Exception ex) {
                    }
                if (output != null)
                    try {
                        output.flush();
                        output.close();
                    } catch (Exception ex) {
                    }
            }

            // Reached only after an exception inside the transfer, so the result stays at its
            // initial failure value 1.
            return iRet;
        } catch (Exception ex) {
            if (ex != null) {
                ex.printStackTrace();
            }
            return iRet;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
