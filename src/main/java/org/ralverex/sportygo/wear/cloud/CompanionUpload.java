/*
 * Reads a non-empty file wholly into memory and passes its name and bytes to LogService.upload
 * with the companion success toast text; I/O errors are printed and dropped.
 */
package org.ralverex.sportygo.wear.cloud;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.ralverex.sportygo.R;
import org.ralverex.sportygo.wear.general.LogService;

class CompanionUpload {
    static void Upload(Context ctx, File file) {
        if (file.exists() && file.length() > 0) {
            try {
                String name = file.getName();
                String path = file.getAbsolutePath();
                int length = (int) file.length();

                byte[] buffer = new byte[length];
                FileInputStream in = new FileInputStream(path);
                int offset = in.read(buffer, 0, length);
                in.close();

                // Uploads only when the single read filled the whole buffer; a shorter read skips
                // the file without notice.
                if (offset == length) {
                    LogService.upload(ctx, name, buffer, ctx.getString(R.string.toast_companion_upload_succeeded), null);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
