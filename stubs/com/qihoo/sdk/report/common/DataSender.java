// Stand-in for the analytics SDK's sender (its server is not rebuilt): the queued records go in
// batches to the stand-in server, the file files/qdas_server/received.log, and each batch is logged.
package com.qihoo.sdk.report.common;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DataSender {
    static final int BATCH = 50;
    private static final LinkedList<String> queue = new LinkedList<>();

    public static synchronized void enqueue(List<String> records) {
        queue.addAll(records);
    }

    public static void send(Context context) throws IOException {
        List<String> batch = new ArrayList<>();
        synchronized (DataSender.class) {
            while (batch.size() < BATCH && !queue.isEmpty()) batch.add(queue.removeFirst());
        }
        if (batch.isEmpty()) return;
        File server = serverFile(context);
        try (Writer out = new FileWriter(server, true)) {
            for (String record : batch) out.write(record + "\n");
        } catch (IOException e) {
            synchronized (DataSender.class) {
                queue.addAll(0, batch);
            }
            throw e;
        }
        android.util.Log.i("QHStat.DataSender", "sent " + batch.size() + " records to the server");
    }

    public static synchronized boolean hasMore(Context context) {
        return !queue.isEmpty();
    }

    /** What the stand-in server has received. */
    public static File serverFile(Context context) {
        File dir = new File(context.getFilesDir(), "qdas_server");
        dir.mkdirs();
        return new File(dir, "received.log");
    }
}
