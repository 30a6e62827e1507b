/*
 * Sends debug and error lines to the Android log when ExecutionMethod's DEBUG flag is on. When
 * file logging is enabled and a context is set, each line is also appended to sdp.log in the app's
 * files directory.
 */
package com.talroria.sdp.util;

import android.util.Log;

import com.talroria.sdp.method.ExecutionMethod;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日志工具，由 ExecutionMethod.DEBUG 控制输出，IS_LOG_WRITER 打开时同时写入应用私有目录下的日志文件
 */
public class LogUtils {

    private static final String LOG_FILE = "sdp.log";

    public static void d(String tag, String msg) {
        if (ExecutionMethod.getInstance().DEBUG) {
            // String.valueOf turns a null msg into the text "null", so Log never receives a null
            // message.
            Log.d(tag, String.valueOf(msg));
            writeFile("D", tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (ExecutionMethod.getInstance().DEBUG) {
            Log.e(tag, String.valueOf(msg));
            writeFile("E", tag, msg);
        }
    }

    /**
     * 文件超过 MAX_FILE_SIZE_BYTES（单位MB）时清空重写
     */
    private static synchronized void writeFile(String level, String tag, String msg) {
        ExecutionMethod executionMethod = ExecutionMethod.getInstance();
        if (!executionMethod.IS_LOG_WRITER || CommonUtils.context == null) {
            return;
        }
        File file = new File(CommonUtils.context.getFilesDir(), LOG_FILE);
        // At or above the limit append is false, so FileWriter truncates the file and this line
        // starts it afresh; the long factors keep large MB values from overflowing int. A missing
        // file has length 0 and is created.
        boolean append = file.length() < executionMethod.MAX_FILE_SIZE_BYTES * 1024L * 1024L;
        try (FileWriter writer = new FileWriter(file, append)) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            writer.write(time + " " + level + "/" + tag + ": " + msg + "\n");
        } catch (Exception e) {
            Log.e(tag, "write log file failed: " + e.getMessage());
        }
    }
}
