/*
 * Installs an APK file from a path in one of two ways: by running the pm shell command and reading
 * its output, or by streaming the file into a PackageInstaller session and committing it. Both
 * first reject a path that is not an existing, non-empty regular file. Both report the outcome as
 * an int code instead of throwing, except that errors which are not Exceptions on the session path
 * are rethrown after the session is closed.
 */
package com.android.demovideo.update;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import com.android.demovideo.DemoVideoHelper;

public class ApkInstallUtil {
    private static ApkInstallUtil instance = null;

    /**
     * Returns 1 when the file is unusable, 0 when pm's standard output contains "Success" or
     * "success", and 2 otherwise. A process that cannot be started also gives 2, because the
     * captured output then stays empty. The -r flag asks pm to replace an installed package, and
     * -i names this app's package as the installer.
     */
    public static int installWithPm(Context context, String path) {
        File file = new File(path);
        // A missing file reports length 0, so the first test already rejects it; isFile then rules
        // out directories.
        if (file.length() <= 0 || !file.exists() || !file.isFile()) {
            return 1;
        }
        ProcessBuilder pmProcess = new ProcessBuilder("pm", "install", "-r", "-i", context.getPackageName(), file.getAbsolutePath());

        StringBuilder successMsg = new StringBuilder();
        StringBuilder errorMsg = new StringBuilder();
        BufferedReader successResult = null;
        BufferedReader errorResult = null;
        Process process = null;
        try {
            process = pmProcess.start();
            successResult = new BufferedReader(new InputStreamReader(process.getInputStream()));
            errorResult = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String s;
            // Standard output is read to its end before standard error is read, and lines are
            // appended without separators, so the success check works on one joined string.
            while ((s = successResult.readLine()) != null) {
                successMsg.append(s);
            }
            while ((s = errorResult.readLine()) != null) {
                errorMsg.append(s);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (successResult != null) {
                    successResult.close();
                }
                if (errorResult != null) {
                    errorResult.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (process != null) {
                // destroy runs on every path, including a normal exit after both streams were read
                // to end of file.
                process.destroy();
            }
        }
        int returnCode = 2;
        if (successMsg.toString().contains("Success") || successMsg.toString().contains("success")) {
            returnCode = 0;
        }
        DemoVideoHelper.logInfo("ApkInstallUtil", "install " + path + " successMsg:" + successMsg + ", ErrorMsg:" +
                        errorMsg);
        return returnCode;
    }

    /**
     * Returns -3 for a null, empty or unusable path, -200 when writing or committing the session
     * throws an Exception, and 1 once commit has been called. Commit only hands the session to the
     * system, so 1 means the install was submitted; its outcome arrives later through the
     * broadcast PendingIntent.
     */
    public static int installWithPackageInstaller(Context context, String filePath) {
        if (filePath == null || filePath.length() == 0) {
            return -3;
        }
        DemoVideoHelper.logInfo("ApkInstallUtil", "filePath = " + filePath);
        File file = new File(filePath);
        if (file.length() <= 0 || !file.exists() || !file.isFile()) {
            return -3;
        }
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        PackageInstaller.Session session = null;
        try {
            int sessionId = packageInstaller.createSession(params);
            DemoVideoHelper.logInfo("ApkInstallUtil", "sessionId is : " + sessionId);
            // The file is copied in 64 KiB chunks into a single session entry, written from offset
            // 0 with the file's length as the declared size.
            byte[] buffer = new byte[65536];
            session = packageInstaller.openSession(sessionId);
            OutputStream outputStream = session.openWrite("PackageInstaller", 0, file.length());
            InputStream inputStream = new FileInputStream(file);
            try {
                while (true) {
                    int counts = inputStream.read(buffer);
                    if (counts == -1) {
                        break;
                    }
                    outputStream.write(buffer, 0, counts);
                }
                // fsync forces the written bytes to storage before the streams close and the
                // session is committed.
                session.fsync(outputStream);
            } catch (IOException ioException) {
                DemoVideoHelper.logInfo("ApkInstallUtil", "doPackageStage ioException : " + ioException.getMessage(),
                        ioException);
                inputStream.close();
                outputStream.close();
                if (session != null) {
                    session.close();
                }
                return -200;
            } catch (Throwable th) {
                inputStream.close();
                outputStream.close();
                throw th;
            }
            inputStream.close();
            outputStream.close();
            DemoVideoHelper.logInfo("ApkInstallUtil", "doPackageStage start session commit" );
            // The session id doubles as the PendingIntent request code, so each session gets its
            // own PendingIntent, and FLAG_UPDATE_CURRENT refreshes one that already exists for
            // that id.
            session.commit(PendingIntent.getBroadcast(context, sessionId, new Intent("com.vivo.packageinstaller.ACTION_INSTALL"), PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
            DemoVideoHelper.logInfo("ApkInstallUtil", "doPackageStage start session commit finished" );
            if (session != null) {
                session.close();
            }
            return 1;
        } catch (Exception e) {
            DemoVideoHelper.logInfo("ApkInstallUtil", "doPackageStage Exception : " + e.getMessage(), e);
            if (session != null) {
                session.close();
            }
            return -200;
        } catch (Throwable th) {
            if (session != null) {
                session.close();
            }
            throw th;
        }
    }
}
