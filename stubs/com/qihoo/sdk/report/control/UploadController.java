// Stand-in for the analytics SDK's upload control (its server is not rebuilt): sync reads the
// stand-in server's answer, the file files/qdas_server/control ("stop" or "start"), and keeps it.
package com.qihoo.sdk.report.control;

import android.content.Context;

import com.qihoo.sdk.report.common.DataSender;
import com.qihoo.sdk.report.common.FileUtils;

import java.io.File;
import java.io.IOException;

public class UploadController {
    public static UploadController instance;
    private final Context context;

    private UploadController(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized void init(Context context) {
        if (instance == null) instance = new UploadController(context);
    }

    public static boolean isStopped(Context context) {
        return context.getSharedPreferences("qdas_settings", Context.MODE_PRIVATE).getBoolean("upload_stopped", false);
    }

    public void sync() throws IOException {
        File control = new File(DataSender.serverFile(context).getParentFile(), "control");
        String answer = FileUtils.readString(control).trim();
        if (answer.equals("stop") || answer.equals("start")) {
            context.getSharedPreferences("qdas_settings", Context.MODE_PRIVATE).edit()
                    .putBoolean("upload_stopped", answer.equals("stop")).commit();
        }
    }
}
