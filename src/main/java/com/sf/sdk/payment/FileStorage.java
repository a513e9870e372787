/*
 * Persists short strings as encrypted files under the app's external files directory, one file per
 * path and name pair. writeFile encrypts with CipherUtil before writing and deletes the file when
 * given an empty message. readFile joins the file's lines, decrypts them and returns null when the
 * file is absent. Both resolve the file through getFile, which creates the directory on demand.
 */
package com.sf.sdk.payment;

import android.text.TextUtils;

import com.sf.sdk.app.ApplicationHolder;
import com.sf.sdk.util.CipherUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class FileStorage {

    public static void writeFile(String path, String fileName, String message) {
        File file = getFile(path, fileName);
        // Null or empty input clears stored state instead of writing an empty file; a missing file
        // is simply left missing.
        if (TextUtils.isEmpty(message)) {
            if (file.exists()) {
                file.delete();
            }
            return;
        }

        BufferedWriter bufferedWriter = null;
        try {
            message = CipherUtil.encrypt(message);
            // FileWriter truncates earlier content, so each write replaces the whole file rather
            // than appending.
            bufferedWriter = new BufferedWriter(new FileWriter(file));
            bufferedWriter.write(message, 0, message.length());
            bufferedWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                }
            }

        }
    }

    public static String readFile(String path, String fileName) {
        File file = getFile(path, fileName);
        if (file.exists() && file.isFile()) {
            BufferedReader bufferedReader = null;
            String message = null;
            try {
                StringBuilder result = new StringBuilder();
                String tmp;
                bufferedReader = new BufferedReader(new FileReader(file));
                // readLine strips line terminators, so lines are concatenated without separators
                // before decrypting; the stored text must not depend on its line breaks.
                while ((tmp = bufferedReader.readLine()) != null) {
                    result.append(tmp);
                }
                bufferedReader.close();
                message = result.toString();
                message = CipherUtil.decrypt(message);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                    }
                }
            }
            // Stays null if reading or decrypting threw an IOException, the same result as a
            // missing file.
            return message;
        }
        return null;
    }

    private static File getFile(String path, String fileName) {
        // The app-specific external directory needs no storage permission and is removed with the
        // app.
        File dir = ApplicationHolder.getApplication().getExternalFilesDir(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return new File(dir, fileName);
    }

}
