/*
 * Keeps one lazily created logger per process that sends each message to logcat and appends a
 * timestamped line to a text file in the app's files directory. The constructor names the file
 * after the current time and writes a header block. After that, log, logError and logMilestone
 * format a line with a millisecond clock and pass it to writeToFile. If file setup fails, the file
 * reference stays null and only logcat output continues.
 */
package com.pelmetix.visualtraining;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 调试日志工具类
 * 将详细日志写入到文件中，方便排查问题
 */
public class DebugLogger {
    private static final String TAG = "DebugLogger";
    /**
     * Created on the first getInstance call; the context passed on later calls is ignored.
     */
    private static DebugLogger instance;
    private Context context;
    private File logFile;
    private SimpleDateFormat timeFormat;

    public static synchronized DebugLogger getInstance(Context context) {
        if (instance == null) {
            instance = new DebugLogger(context);
        }
        return instance;
    }

    private DebugLogger(Context context) {
        this.context = context.getApplicationContext();
        // SimpleDateFormat is not thread-safe; here it is only used inside methods synchronized on
        // this instance.
        timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
        initLogFile();
    }

    /**
     * 初始化日志文件
     */
    private void initLogFile() {
        try {
            File logDir = new File(context.getFilesDir(), "VideoPickerLogs");
            if (!logDir.exists()) {
                logDir.mkdirs();
            }

            SimpleDateFormat fileFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            // Second-resolution timestamp, so each process start gets its own file, e.g.
            // debug_yyyyMMdd_HHmmss.txt.
            String fileName = "debug_" + fileFormat.format(new Date()) + ".txt";
            logFile = new File(logDir, fileName);

            // 写入开始标记
            writeToFile("========================================");
            writeToFile("视频选择器调试日志");
            writeToFile("开始时间: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
            writeToFile("日志文件: " + logFile.getAbsolutePath());
            writeToFile("========================================\n");

            Log.i(TAG, "日志文件创建成功: " + logFile.getAbsolutePath());
        } catch (Exception e) {
            Log.e(TAG, "创建日志文件失败", e);
            // A null file makes writeToFile return at once, so logging never throws after a failed
            // setup.
            logFile = null;
        }
    }

    /**
     * 写入日志到文件
     */
    private synchronized void writeToFile(String message) {
        if (logFile == null) {
            return;
        }

        // Opens in append mode and closes per call, so each line reaches the file before the
        // method returns.
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(message + "\n");
            writer.flush();
        } catch (IOException e) {
            Log.e(TAG, "写入日志文件失败", e);
        }
    }

    /**
     * 记录日志
     */
    public synchronized void log(String tag, String message) {
        String timestamp = timeFormat.format(new Date());
        String logMessage = String.format("[%s] %s: %s", timestamp, tag, message);

        // 输出到系统日志
        Log.d(tag, message);

        // 写入到文件
        writeToFile(logMessage);
    }

    /**
     * 记录错误日志
     */
    public synchronized void logError(String tag, String message, Exception e) {
        String timestamp = timeFormat.format(new Date());
        String logMessage = String.format("[%s] ERROR %s: %s", timestamp, tag, message);

        // 输出到系统日志
        if (e != null) {
            // The file gets only the exception message, while logcat also receives the stack
            // trace.
            logMessage += "\n异常: " + e.getMessage();
            Log.e(tag, message, e);
        } else {
            Log.e(tag, message);
        }

        // 写入到文件
        writeToFile(logMessage);
    }

    /**
     * 记录关键点位
     */
    public synchronized void logMilestone(String milestone) {
        String timestamp = timeFormat.format(new Date());
        // The leading newline leaves a blank line before each milestone so it stands out in the
        // file.
        String logMessage = String.format("\n[%s] ★★★ %s ★★★", timestamp, milestone);

        // 输出到系统日志
        Log.i(TAG, "MILESTONE: " + milestone);

        // 写入到文件
        writeToFile(logMessage);
    }

    /**
     * 获取日志文件路径
     */
    public String getLogFilePath() {
        return logFile != null ? logFile.getAbsolutePath() : "日志文件未创建";
    }
}
