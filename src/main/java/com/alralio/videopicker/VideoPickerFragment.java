/*
 * Opens the system chooser for video files on behalf of Unity and reports the pick back to a named
 * GameObject method. The argument constructor stores the GameObject and method names in the
 * fragment arguments and shows the fragment on the UI thread. onCreate reads those names back and
 * launches a GET_CONTENT chooser at once. onActivityResult turns the outcome into either the
 * picked URI or "CANCELLED" and dismisses the fragment. sendMessageToUnity delivers a URI by
 * writing it to a text file and sending "VIDEO_SELECTED:" plus that file's path, falls back to the
 * raw URI if that fails, and passes cancellations through unchanged.
 */
package com.alralio.videopicker;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.pelmetix.visualtraining.DebugLogger;

/**
 * 视频选择器Fragment - 负责弹出文件选择器并回传URI
 */
public class VideoPickerFragment extends DialogFragment {
    private static final String TAG = "VideoPickerFragment";
    /**
     * onActivityResult acts only on results carrying this code; a result with any other code is
     * ignored, but the fragment is still dismissed.
     */
    private static final int REQUEST_CODE_PICK_VIDEO = 1001;
    private static final String ARG_GAME_OBJECT_NAME = "gameObjectName";
    private static final String ARG_CALLBACK_METHOD = "callbackMethod";
    
    /**
     * These fields are filled only in onCreate, from the arguments, so they are null before
     * onCreate runs. If a key is missing, the field stays null and sendMessageToUnity sends
     * nothing.
     */
    private String unityGameObjectName;  // Unity GameObject名称
    private String unityCallbackMethod;  // Unity回调方法名
    /**
     * Set in the argument constructor and again in onCreate, so an instance rebuilt through the
     * empty constructor also has a logger once onCreate has run.
     */
    private DebugLogger debugLogger;
    
    /**
     * The framework recreates the fragment through this constructor; onCreate reads the names
     * back from the arguments Bundle.
     */
    public VideoPickerFragment() {
    }
    
    /**
     * 构造函数 - 保存参数并在主线程中显示自身
     */
    public VideoPickerFragment(Activity activity, String gameObjectName, String callbackMethod) {
        debugLogger = DebugLogger.getInstance(activity);
        debugLogger.logMilestone("VideoPickerFragment创建");
        debugLogger.log(TAG, "Activity: " + (activity != null ? activity.getClass().getSimpleName() : "null"));
        debugLogger.log(TAG, "GameObject: " + gameObjectName);
        debugLogger.log(TAG, "Callback方法: " + callbackMethod);
        
        Log.d(TAG, "VideoPickerFragment创建，准备打开文件选择器");
        
        // 保存参数
        Bundle args = new Bundle();
        args.putString(ARG_GAME_OBJECT_NAME, gameObjectName);
        args.putString(ARG_CALLBACK_METHOD, callbackMethod);
        // setArguments has to run before show() adds the fragment, because the framework rejects
        // new arguments on a fragment whose state is already saved.
        setArguments(args);
        
        // 使用FragmentManager显示DialogFragment
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    debugLogger.log(TAG, "在主线程中显示DialogFragment");
                    show(activity.getFragmentManager(), "VideoPicker");
                } catch (Exception e) {
                    debugLogger.logError(TAG, "显示DialogFragment失败", e);
                    // If show() throws, onCreate never runs and the fields are still null, so the
                    // constructor's own parameters are used to report CANCELLED.
                    sendMessageToUnity(gameObjectName, callbackMethod, "CANCELLED");
                }
            }
        });
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The logger is fetched again here because an instance rebuilt through the empty
        // constructor never ran the argument constructor.
        debugLogger = DebugLogger.getInstance(getActivity());
        
        // 获取参数
        Bundle args = getArguments();
        if (args != null) {
            unityGameObjectName = args.getString(ARG_GAME_OBJECT_NAME);
            unityCallbackMethod = args.getString(ARG_CALLBACK_METHOD);
        }
        
        debugLogger.logMilestone("DialogFragment onCreate");
        debugLogger.log(TAG, "GameObject: " + unityGameObjectName);
        debugLogger.log(TAG, "Callback: " + unityCallbackMethod);
        
        // 启动文件选择器
        openVideoPicker();
    }
    
    /**
     * 打开文件选择器
     */
    private void openVideoPicker() {
        try {
            debugLogger.logMilestone("开始打开文件选择器");
            
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("video/*");
            // CATEGORY_OPENABLE limits results to content that can be opened as a stream, so the
            // returned URI can be read with openInputStream.
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            
            // 支持更多视频格式
            String[] mimeTypes = {"video/mp4", "video/x-matroska", "video/quicktime", 
                    "video/3gpp", "video/3gpp2", "video/avi", "video/x-msvideo", "video/x-flv",
                    "video/x-ms-wmv", "video/mpeg", "video/mp2p", "video/mp2t", "video/*"};
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            
            // 允许选择非本地文件
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, false);
            
            debugLogger.log(TAG, "Intent配置完成，支持的格式: MP4, MKV, MOV, 3GP, AVI, FLV, WMV, MPEG");
            debugLogger.log(TAG, "REQUEST_CODE: " + REQUEST_CODE_PICK_VIDEO);
            
            Log.d(TAG, "正在启动文件选择器...");
            // The chooser is started from the fragment rather than the activity, so the result
            // comes back to this fragment's onActivityResult.
            startActivityForResult(
                Intent.createChooser(intent, "选择视频文件"),
                REQUEST_CODE_PICK_VIDEO
            );
            
            debugLogger.logMilestone("文件选择器已启动，等待用户选择");
            Log.d(TAG, "文件选择器已启动");
            
        } catch (Exception e) {
            debugLogger.logError(TAG, "打开文件选择器失败", e);
            Log.e(TAG, "打开文件选择器失败: " + e.getMessage(), e);
            // If launching fails, Unity receives CANCELLED, the same signal as a user cancel, and
            // the fragment is dismissed.
            sendMessageToUnity(unityGameObjectName, unityCallbackMethod, "CANCELLED");
            dismiss();
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        debugLogger.logMilestone("DialogFragment收到onActivityResult");
        debugLogger.log(TAG, String.format("requestCode=%d, resultCode=%d (%s)", 
            requestCode, 
            resultCode,
            (resultCode == Activity.RESULT_OK ? "RESULT_OK" : 
             resultCode == Activity.RESULT_CANCELED ? "RESULT_CANCELED" : "UNKNOWN")));
        
        if (requestCode == REQUEST_CODE_PICK_VIDEO) {
            debugLogger.log(TAG, "请求码匹配，这是视频选择器的结果");
            
            // Only RESULT_OK with non-null data and a non-null getData() counts as a pick. Every
            // other outcome, including an unknown result code, reports CANCELLED.
            if (resultCode == Activity.RESULT_OK && data != null) {
                debugLogger.log(TAG, "用户选择了文件");
                Uri uri = data.getData();
                
                if (uri != null) {
                    String uriString = uri.toString();
                    
                    debugLogger.logMilestone("选中的视频URI: " + uriString);
                    debugLogger.log(TAG, "URI长度: " + uriString.length() + " 字符");
                    // Both substrings are length-guarded. For a 30-character URI, the first-50
                    // line logs the whole string, while the last-20 line logs substring(10).
                    debugLogger.log(TAG, "URI前50字符: " + (uriString.length() > 50 ? uriString.substring(0, 50) : uriString));
                    debugLogger.log(TAG, "URI后20字符: " + (uriString.length() > 20 ? uriString.substring(uriString.length() - 20) : uriString));
                    debugLogger.log(TAG, "完整URI: " + uriString);
                    
                    Log.d(TAG, "============================================");
                    Log.d(TAG, "用户选择了文件");
                    Log.d(TAG, "URI长度: " + uriString.length());
                    Log.d(TAG, "完整URI: " + uriString);
                    // getBytes uses the platform default charset, so this count can exceed the
                    // character count when the URI holds non-ASCII text.
                    Log.d(TAG, "URI字节长度: " + uriString.getBytes().length);
                    Log.d(TAG, "============================================");
                    
                    // 发送URI到Unity
                    debugLogger.logMilestone("准备发送到Unity，长度: " + uriString.length());
                    sendMessageToUnity(unityGameObjectName, unityCallbackMethod, uriString);
                } else {
                    debugLogger.logError(TAG, "URI为null", null);
                    sendMessageToUnity(unityGameObjectName, unityCallbackMethod, "CANCELLED");
                }
            } else {
                String reason = (resultCode == Activity.RESULT_CANCELED) ? "用户取消" : "结果错误";
                debugLogger.log(TAG, "选择失败，原因: " + reason);
                sendMessageToUnity(unityGameObjectName, unityCallbackMethod, "CANCELLED");
            }
        } else {
            // A mismatched request code still falls through to dismiss below, so the fragment
            // closes on every path.
            debugLogger.log(TAG, "请求码不匹配，忽略此结果");
        }
        
        // 关闭Fragment
        dismiss();
    }
    
    /**
     * 发送消息到Unity
     * 选中的URI写入临时文件，只把文件路径发给Unity
     */
    private void sendMessageToUnity(String gameObjectName, String callbackMethod, String message) {
        // Both names are required; if either is null, nothing reaches Unity and only an error is
        // logged.
        if (gameObjectName != null && callbackMethod != null) {
            // 确保所有Unity调用都在主线程中执行
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The body runs on the UI thread of UnityPlayer.currentActivity, not the
                    // fragment's own activity. Any unexpected exception is logged and swallowed.
                    try {
                        debugLogger.log(TAG, "======== 准备发送到Unity ========");
                        debugLogger.log(TAG, "GameObject名称: " + gameObjectName);
                        debugLogger.log(TAG, "回调方法: " + callbackMethod);
                        debugLogger.log(TAG, "消息长度: " + (message != null ? message.length() : 0) + " 字符");
                        
                        // Every message except null or the exact string CANCELLED is treated as a
                        // URI. A null message therefore goes to the else branch and is sent as is.
                        if (message != null && !message.equals("CANCELLED")) {
                            // 使用临时文件传递完整URI
                            debugLogger.log(TAG, "使用临时文件传递完整URI");
                            Log.d(TAG, "完整URI: " + message);
                            Log.d(TAG, "URI长度: " + message.length());
                            
                            try {
                                // 将URI保存到应用的外部存储目录
                                java.io.File dir = UnityPlayer.currentActivity.getExternalFilesDir(null);
                                // getExternalFilesDir returns null when external storage is
                                // unavailable; the internal files directory is used instead.
                                if (dir == null) {
                                    // 如果外部存储不可用，使用内部存储
                                    dir = UnityPlayer.currentActivity.getFilesDir();
                                }
                                // The file name is fixed, so each new pick overwrites the file
                                // written for the previous one.
                                String tempFilePath = dir.getAbsolutePath() + "/selected_video_uri.txt";
                                debugLogger.log(TAG, "目标文件路径: " + tempFilePath);
                                Log.d(TAG, "目标文件路径: " + tempFilePath);
                                
                                // 确保目录存在
                                dir.mkdirs();
                                
                                // 写入文件
                                try (java.io.FileWriter writer = new java.io.FileWriter(tempFilePath)) {
                                    // FileWriter truncates earlier content, and try-with-resources
                                    // closes the writer before the existence check below.
                                    writer.write(message);
                                    writer.flush();
                                }
                                
                                // 验证文件是否成功创建
                                java.io.File file = new java.io.File(tempFilePath);
                                // When the file exists, Unity is sent "VIDEO_SELECTED:" followed
                                // by the path, for example
                                // "VIDEO_SELECTED:<dir>/selected_video_uri.txt". Otherwise the raw
                                // URI string is sent instead.
                                if (file.exists()) {
                                    long fileSize = file.length();
                                    debugLogger.log(TAG, "✓ URI已写入文件，大小: " + fileSize + " 字节");
                                    Log.d(TAG, "✓ URI已写入文件: " + tempFilePath);
                                    Log.d(TAG, "✓ 文件大小: " + fileSize + " 字节");
                                    
                                    // 读取验证
                                    String firstLine;
                                    try (java.io.BufferedReader reader = new java.io.BufferedReader(
                                        new java.io.FileReader(tempFilePath))) {
                                        firstLine = reader.readLine();
                                    }
                                    
                                    // Only the first line is compared with the message. The
                                    // outcome is only logged and does not change what is sent.
                                    if (firstLine != null && firstLine.equals(message)) {
                                        debugLogger.log(TAG, "✓ 文件内容验证成功");
                                        Log.d(TAG, "✓ 文件内容验证成功");
                                    } else {
                                        debugLogger.logError(TAG, "✗ 文件内容验证失败", null);
                                        Log.e(TAG, "✗ 文件内容验证失败");
                                    }
                                    
                                    // 通知Unity读取文件
                                    UnityPlayer.UnitySendMessage(gameObjectName, callbackMethod, "VIDEO_SELECTED:" + tempFilePath);
                                    debugLogger.logMilestone("已发送VIDEO_SELECTED信号到Unity");
                                    Log.d(TAG, "✓ VIDEO_SELECTED信号已发送，附带文件路径");
                                } else {
                                    debugLogger.logError(TAG, "✗ 文件写入后不存在", null);
                                    Log.e(TAG, "✗ 文件写入失败");
                                    // 降级处理：尝试直接发送URI
                                    UnityPlayer.UnitySendMessage(gameObjectName, callbackMethod, message);
                                }
                            } catch (java.io.IOException e) {
                                // An IOException from writing or reading back also falls back to
                                // sending the raw URI, so the Unity callback can receive either
                                // the prefixed path or a bare URI.
                                debugLogger.logError(TAG, "写入URI文件失败", e);
                                Log.e(TAG, "✗ 写入文件失败: " + e.getMessage(), e);
                                // 降级处理：直接发送URI
                                UnityPlayer.UnitySendMessage(gameObjectName, callbackMethod, message);
                            }
                        } else {
                            debugLogger.log(TAG, "发送取消信号");
                            Log.d(TAG, "发送: " + message);
                            // CANCELLED and null messages go to the callback unchanged, with no
                            // file written.
                            UnityPlayer.UnitySendMessage(gameObjectName, callbackMethod, message);
                            debugLogger.logMilestone("已发送CANCELLED信号");
                            Log.d(TAG, "✓ CANCELLED信号已发送");
                        }
                    } catch (Exception e) {
                        debugLogger.logError(TAG, "发送Unity消息失败", e);
                        Log.e(TAG, "✗ 发送Unity消息失败: " + e.getMessage(), e);
                    }
                }
            });
        } else {
            Log.e(TAG, "无法发送消息到Unity，参数为null");
        }
    }
}
