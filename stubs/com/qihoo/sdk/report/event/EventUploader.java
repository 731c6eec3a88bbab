// Stand-in for the analytics SDK's event buffer (its server is not rebuilt): recorded events wait
// here until flush hands them to the sender's queue.
package com.qihoo.sdk.report.event;

import com.qihoo.sdk.report.common.DataSender;

import java.util.ArrayList;
import java.util.List;

public class EventUploader {
    private static final List<String> buffer = new ArrayList<>();

    public static synchronized void add(String record) {
        buffer.add(record);
    }

    public static synchronized void flush() {
        DataSender.enqueue(buffer);
        buffer.clear();
    }
}
