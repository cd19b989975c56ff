package com.alralio.videopicker;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 文件复制工具类 - 处理Content URI到真实文件路径的转换
 */
public class FileCopier {
    private static final String TAG = "FileCopier";

    /**
     * 从Content URI复制文件到应用缓存目录
     * @param context 应用上下文
     * @param uriString Content URI字符串
     * @return 复制后的文件绝对路径，失败返回null
     */
    public static String copyFileFromUri(Context context, String uriString) {
        // Null and empty input both return null, the same value any failed copy returns, so a
        // caller can tell only that the copy failed, not why.
        if (uriString == null || uriString.isEmpty()) {
            Log.e(TAG, "URI为空");
            return null;
        }

        // 如果不是content://开头，说明已经是文件路径，直接返回
        if (!uriString.startsWith("content://")) {
            Log.d(TAG, "不是Content URI，直接返回: " + uriString);
            return uriString;
        }

        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        File outputFile = null;

        try {
            Uri uri = Uri.parse(uriString);
            
            // 获取文件名（只保留最后一段，防止路径穿越）
            String fileName = getFileName(context, uri);
            if (fileName != null) {
                // getName keeps only the text after the last separator, so a display name of
                // "../../x.mp4" becomes "x.mp4" and the copy is written inside the cache
                // directory.
                fileName = new File(fileName).getName();
            }
            // The fallback name carries the current millisecond time, so it rarely matches an
            // existing cache file and normally leads to a fresh copy.
            if (fileName == null || fileName.isEmpty()) {
                // 生成默认文件名
                fileName = "temp_video_" + System.currentTimeMillis() + ".mp4";
            }

            // 创建目标文件
            File cacheDir = context.getCacheDir();
            // All copies share one flat cache directory keyed only by display name; the size check
            // below decides whether an existing file of that name is reused or overwritten.
            outputFile = new File(cacheDir, fileName);

            // 如果文件已存在，先检查大小
            if (outputFile.exists()) {
                long sourceSize = getFileSize(context, uri);
                // An existing file is reused only when the provider reports a positive size equal
                // to its length, for example 1048576 on both sides. A size of -1 (column missing
                // or query failed) or 0 always forces a fresh copy, and the new copy overwrites
                // the file from the start.
                if (sourceSize > 0 && outputFile.length() == sourceSize) {
                    return outputFile.getAbsolutePath();
                }
            }

            // 打开输入流
            inputStream = context.getContentResolver().openInputStream(uri);
            // A null stream from openInputStream is treated as failure; no output stream has been
            // opened yet, so the cache file is left as it was.
            if (inputStream == null) {
                Log.e(TAG, "无法打开输入流");
                return null;
            }

            // 创建输出流
            outputStream = new FileOutputStream(outputFile);

            // 复制文件内容
            byte[] buffer = new byte[8192];
            int bytesRead;
            // Copies in 8 KB chunks until read returns -1. Only bytesRead bytes of each chunk are
            // written, so a short final read, for example 100 bytes, does not append stale buffer
            // data.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

            outputStream.flush();
            outputStream.close();

            inputStream.close();

            return outputFile.getAbsolutePath();

        } catch (Exception e) {
            // Every exception, including a security or file-not-found error from the resolver, is
            // logged and turned into null, so the caller never sees an exception.
            Log.e(TAG, "文件复制失败: " + e.getMessage(), e);
            return null;
        } finally {
            // Both streams are closed here as well, so a failed copy leaks no file descriptor.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ignored) {
            }
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * 获取Content URI对应的文件名
     */
    private static String getFileName(Context context, Uri uri) {
        // Queries every column of the URI and reads DISPLAY_NAME from the first row. A null
        // cursor, an empty result, a missing column or a thrown exception all leave null, and the
        // cursor is closed in finally in every case.
        String result = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex >= 0) {
                    result = cursor.getString(nameIndex);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "获取文件名失败: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * 获取Content URI对应的文件大小
     */
    private static long getFileSize(Context context, Uri uri) {
        // -1 means unknown. It is returned when the cursor is null or empty, when the SIZE column
        // is missing, or when the query throws; copyFileFromUri trusts only values above 0.
        long result = -1;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (sizeIndex >= 0) {
                    result = cursor.getLong(sizeIndex);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "获取文件大小失败: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * 从Unity调用的同步方法 - 复制Content URI文件
     */
    public static String copyContentUriToPrivateDirectory(Activity activity, String contentUri) {
        // Unlike copyFileFromUri, this method also rejects a null activity, because the activity
        // serves as the Context for the copy.
        if (activity == null || contentUri == null || contentUri.isEmpty()) {
            Log.e(TAG, "Activity或URI为空");
            return null;
        }

        try {
            // The URI is parsed only to reject a malformed string early; the result is discarded,
            // and copyFileFromUri parses the string again.
            Uri.parse(contentUri);
        } catch (Exception e) {
            Log.e(TAG, "URI格式错误: " + e.getMessage());
            return null;
        }

        try {
            // 使用FileCopier复制文件
            String resultPath = copyFileFromUri(activity, contentUri);
            
            if (resultPath == null || resultPath.isEmpty()) {
                return null;
            }

            // 验证文件存在
            File resultFile = new File(resultPath);
            // The existence check matters because copyFileFromUri returns non-content strings
            // unchanged without touching the disk, so a plain path to a file that does not exist
            // fails here.
            if (!resultFile.exists()) {
                Log.e(TAG, "文件不存在");
                return null;
            }

            return resultPath;

        } catch (Exception e) {
            Log.e(TAG, "文件复制失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * 从Unity调用的异步方法 - 复制Content URI文件
     */
    public static void copyContentUriToPrivateDirectoryAsync(
            final Activity activity,
            final String contentUri,
            final String gameObjectName,
            final String callbackMethod,
            final String errorCallbackMethod) {
        
        // Each call starts its own thread, so the calling thread returns at once and the result
        // arrives later through a Unity message.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String resultPath = null;
                String errorMessage = null;
                
                try {
                    resultPath = FileCopier.copyFileFromUri(activity, contentUri);
                    // A null or empty result and a path that does not exist both produce the same
                    // error text. resultPath is reset to null so that only the error callback
                    // fires.
                    if (resultPath == null || resultPath.isEmpty()) {
                        errorMessage = "文件复制失败";
                    } else {
                        // 验证文件存在
                        File resultFile = new File(resultPath);
                        if (!resultFile.exists()) {
                            errorMessage = "文件复制失败";
                            resultPath = null;
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "异步复制失败: " + e.getMessage());
                    errorMessage = "文件复制异常: " + e.getMessage();
                }
                
                final String finalResultPath = resultPath;
                final String finalErrorMessage = errorMessage;
                
                // 在主线程中发送消息到Unity
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Exactly one callback fires: the success method with the absolute path,
                        // or the error method with the error text, or a fixed fallback text when
                        // no message was set.
                        if (finalResultPath != null) {
                            UnityPlayer.UnitySendMessage(gameObjectName, callbackMethod, finalResultPath);
                        } else {
                            UnityPlayer.UnitySendMessage(
                                gameObjectName, 
                                errorCallbackMethod, 
                                finalErrorMessage != null ? finalErrorMessage : "未知错误"
                            );
                        }
                    }
                });
            }
        }).start();
    }
}
