/*
 * An Android chat screen that sends typed text or press-to-talk speech to a chatbot service, lists
 * user and reply bubbles in a RecyclerView, and speaks each reply aloud. Typed text goes straight
 * to CbsService; speech is streamed from AudioRecordService over the SasrWsService socket, and
 * each final recognised segment is then sent to CbsService. Replies come back through sasrHandler
 * on the main looper, which adds a reply bubble and feeds the text to RttsService. RttsService's
 * audio bytes are then pushed into AudioTrackService. initResources must run before any of these
 * paths, because it creates every service that the handler and listeners use.
 */
package huaweicloud.cbs;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.huaweicloud.sdk.core.utils.JsonUtils;

import huaweicloud.android.huaweicloudcbs.R;
import huaweicloud.cbs.adapter.MsgAdapter;
import huaweicloud.cbs.bean.Msg;
import huaweicloud.cbs.service.AudioRecordService;
import huaweicloud.cbs.service.AudioTrackService;
import huaweicloud.cbs.service.AudioTrackServiceCallback;
import huaweicloud.cbs.service.CbsService;
import huaweicloud.cbs.service.RttsService;
import huaweicloud.cbs.service.SasrWsService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import sis.android.sdk.bean.response.AsrResponse;
import sis.android.sdk.bean.response.RttsResponse;
import sis.android.sdk.listeners.RttsResponseListener;
import sis.android.sdk.listeners.SasrWsResponseListener;

public class MainActivity extends AppCompatActivity {
    /**
     * Index 0 is the only permission, and it is checked both at startup and on every touch of the
     * record button. The array is also handed to AudioRecordService.
     */
    private String[] permissions = {Manifest.permission.RECORD_AUDIO};

    private EditText inputText;

    private Button send;

    private Button startRecord;

    private Button change;

    private RecyclerView msgRecyclerView;

    private MsgAdapter adapter;

    /**
     * Backs the adapter. Every add is followed by notifyItemInserted and a scroll to the new last
     * row, all on the UI thread.
     */
    private List<Msg> msgList = new ArrayList<>();

    /**
     * Recreated by initResources and emptied again on each press of the record button.
     */
    private StringBuffer realTimeResult;

    private AudioRecordService audioRecordService;

    private SasrWsService sasrWsService;

    private RttsService rttsService;

    private CbsService cbsService;

    private AudioTrackService audioTrackService;

    private AudioTrackServiceCallback audioTrackServiceCallback;

    /**
     * The user bubble currently being filled. The text path sets it to the typed message; the
     * voice path replaces it with an empty bubble in onResponseBegin, and onResponseMessage then
     * writes recognised text into it.
     */
    private Msg sendMsg;

    /**
     * Bound to the main looper, so handleMessage always runs on the UI thread, whatever thread
     * CbsService posts from.
     */
    private Handler sasrHandler;

    /**
     * Set by onExceededAudio from the recognition callback thread and read and reset on finger-up,
     * hence atomic.
     */
    private AtomicBoolean sendEndFlag = new AtomicBoolean(false);

    /**
     * True while voice mode is shown; false matches the text-mode layout that initView sets up.
     */
    private AtomicBoolean changeClick = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //在开始录音之前确保录音权限已经获取到
        checkAudioRecordingPermission(MainActivity.this, getBaseContext());

    }

    @Override
    protected void onStart() {
        super.onStart();
        // 初始化布局
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Either service may still be null if no send or record press ever called initResources.
        if (audioRecordService != null) {
            audioRecordService.releaseAudioRecord();
        }
        if (audioTrackService != null) {
            audioTrackService.stop();
            audioTrackService.releaseAudioTrack();
        }
    }


    /**
     *
     * 校验录音权限，未获取到时申请权限。
     *
     * @param activity  -
     * @param context  -
     */
    public void checkAudioRecordingPermission(Activity activity, Context context) {
        // Runtime permission requests exist only from API 23 on; below that the permission is
        // granted at install time and nothing is requested.
        final int Request_Code = 321;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context,
                    permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                //申请RECORD_AUDIO权限
                activity.requestPermissions(permissions, Request_Code);
            }
        }
    }

    /**
     * 初始化组件
     */
    private void initView() {
        inputText = findViewById(R.id.input_txet);

        // 发送文本消息
        send = findViewById(R.id.send);

        // 按下录音
        startRecord = findViewById(R.id.startRecord);
        // The screen starts in text mode, with the record button hidden and disabled, matching
        // changeClick being false.
        startRecord.setEnabled(false);
        startRecord.setVisibility(View.GONE);

        // 切换录音模式
        change = findViewById(R.id.change);

        // 消息列表
        msgRecyclerView = findViewById(R.id.msg_recycle_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        msgRecyclerView.setLayoutManager(layoutManager);
        adapter = new MsgAdapter(msgList);
        msgRecyclerView.setAdapter(adapter);

        sasrHandler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                // Only what 0 is handled; it carries the chatbot reply under the key "result".
                switch (msg.what) {
                    case 0:
                        Bundle data = msg.getData();
                        // An empty reply produces no audio and no bubble.
                        if (!"".equals(data.getString("result"))) {
                            // The track's play() is called before synthesis starts; the
                            // synthesized bytes reach it later through onTranscriptionResponse.
                            audioTrackService.play();
                            rttsService.startSyntheticAudio(data.getString("result"));
                            // Type 0 marks a reply bubble; user bubbles use type 1.
                            Msg cbsResponseMsg = new Msg(data.getString("result"), 0);
                            msgList.add(cbsResponseMsg);
                            adapter.notifyItemInserted(msgList.size() - 1);
                            msgRecyclerView.scrollToPosition(msgList.size() - 1);
                        }
                        break;
                    default:
                        Log.e("error", "Unexpected value: " + msg.what);
                }
            }
        };

        //文本发送
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 初始化资源
                initResources();

                String content = inputText.getText().toString().trim();
                // The text is trimmed, so whitespace-only input is ignored, but initResources has
                // already run by then.
                if (!"".equals(content)) {
                    sendMsg = new Msg(content, 1);
                    msgList.add(sendMsg);
                    adapter.notifyItemInserted(msgList.size() - 1);
                    msgRecyclerView.scrollToPosition(msgList.size() - 1);
                    inputText.setText("");

                    cbsService.getResponse(sasrHandler, content);
                }
            }
        });

        //开启录音模式和文本输入模式转换
        change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between the two modes; each branch shows and enables exactly the
                // controls the other hides and disables, then flips the flag.
                if (changeClick.get() == true) {
                    startRecord.setEnabled(false);
                    startRecord.setVisibility(View.GONE);
                    send.setVisibility(View.VISIBLE);
                    send.setEnabled(true);
                    inputText.setVisibility(View.VISIBLE);
                    inputText.setEnabled(true);

                    changeClick.set(false);
                } else {
                    startRecord.setEnabled(true);
                    startRecord.setVisibility(View.VISIBLE);
                    send.setVisibility(View.GONE);
                    send.setEnabled(false);
                    inputText.setVisibility(View.GONE);
                    inputText.setEnabled(false);

                    changeClick.set(true);
                }
            }
        });
        //设置按下录音，触摸录入音频
        startRecord.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Without the permission the touch is consumed and nothing is recorded.
                if (ContextCompat.checkSelfPermission(getBaseContext(),
                        permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                    return true;
                }

                switch (event.getAction()) {
                    // 手指接触屏幕
                    case MotionEvent.ACTION_DOWN:
                        // 初始化资源
                        initResources();

                        realTimeResult.delete(0, realTimeResult.length());

                        // The order matters: the socket connects, then the start request is sent,
                        // and only then does recording begin streaming audio through the same
                        // client.
                        sasrWsService.connect();
                        sasrWsService.sendRequest();
                        audioRecordService.startSendRecordingData(sasrWsService.getSasrWsClient());
                        break;
                    // 手指离开屏幕或触摸被取消
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Recording stops before the end frame, so no audio follows it on the
                        // socket.
                        audioRecordService.stopAudioRecord();

                        // After onExceededAudio has set the flag, no end frame is sent for this
                        // press and the socket is only closed; the next press sends it again.
                        if (sendEndFlag.get() == false) {
                            sasrWsService.sendEnd();
                        }
                        // Cleared so that the next press sends its end frame normally.
                        sendEndFlag.set(false);
                        sasrWsService.close();

                        break;

                    default:
                        break;
                }

                // Returning true claims the whole gesture, so the listener also receives the
                // matching UP or CANCEL event.
                return true;
            }
        });
    }

    /**
     * 初始化录音资源
     */
    private void initResources() {
        /**
         * sasr长链接请求服务实例化
         */
        sasrWsService = new SasrWsService(sasrWsResponseListener);

        /**
         * cbs请求服务实例化
         */
        cbsService = new CbsService();

        /**
         * rtts长链接请求服务实例化
         */
        rttsService = new RttsService(rttsResponseListener);

        /**
         * AudioTrack服务实例化及监听器
         */
        audioTrackServiceCallback = new AudioTrackServiceCallback() {
            @Override
            public void playStart() {
            }

            @Override
            public void playOver() {
            }
        };
        // The previous track is stopped and released before it is replaced, so repeated sends do
        // not keep several audio tracks alive.
        if (audioTrackService != null) {
            audioTrackService.stop();
            audioTrackService.releaseAudioTrack();
        }
        audioTrackService = new AudioTrackService(audioTrackServiceCallback);

        /**
         * AudioRecord服务实例化
         */
        if (audioRecordService != null) {
            audioRecordService.releaseAudioRecord();
        }
        // Records at 16000 Hz; the activity and permission list are passed along with the
        // application context.
        audioRecordService = new AudioRecordService(this,
                permissions,
                getApplicationContext(), 16000);

        realTimeResult = new StringBuffer();
    }

    /**
     * sasr监听器
     */
    private SasrWsResponseListener sasrWsResponseListener = new SasrWsResponseListener() {
        /**
         * onResponseBegin 返回该消息表明连接成功，可以进行录音，发送。
         *
         * @param asrResponse -
         */
        @Override
        public void onResponseBegin(AsrResponse asrResponse) {
            // The views and adapter are only touched inside runOnUiThread, since they must be
            // changed on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An empty user bubble is added when the connection opens, and later
                    // recognition messages fill it in.
                    sendMsg = new Msg();
                    sendMsg.setType(1);
                    msgList.add(sendMsg);
                    adapter.notifyItemInserted(msgList.size() - 1);
                    msgRecyclerView.scrollToPosition(msgList.size() - 1);

                    Toast.makeText(getApplicationContext(), "连接成功，请录入音频...", Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * onResponseMessage 返回录音解析后的结果信息
         *
         * @param asrResponse -
         */
        @Override
        public void onResponseMessage(AsrResponse asrResponse) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each segment overwrites the bubble's text, so it shows the latest segment.
                    // For example, segments "hel" and then "hello" (final) leave "hello" in the
                    // bubble and send one chatbot request. Every final segment triggers its own
                    // request.
                    for (int i = 0; i < asrResponse.getSegments().size(); i++) {
                        AsrResponse.Segment segment = asrResponse.getSegments().get(i);

                        sendMsg.setContent(segment.getResult().getText());

                        // Refreshes the row of the bubble added in onResponseBegin.
                        adapter.notifyItemChanged(msgList.indexOf(sendMsg));

                        if (segment.getIsFinal()) {
                            cbsService.getResponse(sasrHandler, segment.getResult().getText());
                        }
                    }
                }
            });
        }

        /**
         * onResponseEnd 返回结束信息
         *
         * @param asrResponse -
         */
        @Override
        public void onResponseEnd(AsrResponse asrResponse) {

        }

        @Override
        public void onExceededAudio() {
            // Set at once, not on the UI thread, so that a finger-up after the one-minute limit
            // skips the end frame.
            sendEndFlag.set(true);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "超过1分钟，后面内容不再识别...", Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * onResponseError 语音识别发送错误返回错误的相关信息
         *
         * @param asrResponse -
         */
        @Override
        public void onResponseError(AsrResponse asrResponse) {
            // The full error response is shown to the user as JSON.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(),
                            JsonUtils.toJSON(asrResponse), Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    /**
     * rtts监听器
     */
    private RttsResponseListener rttsResponseListener = new RttsResponseListener() {

        /**
         * 建立连接后回调
         */
        @Override
        public void onTranscriptionConnect() {
            Log.i("info", "建立连接后回调");
        }

        /**
         * 关闭连接后回调
         */
        @Override
        public void onTranscriptionClose() {
            Log.i("info", "关闭连接后回调");
        }

        /**
         * 长连接失败后回调
         * @param rttsResponse
         */
        @Override
        public void onTranscriptionFail(RttsResponse rttsResponse) {
            Log.i("info", "长连接失败后回调" + rttsResponse.toString());
        }

        /**
         *开始合成时的响应事件
         * @param rttsResponse
         */
        @Override
        public void onTranscriptionBegin(RttsResponse rttsResponse) {
            Log.i("info", "开始合成时的响应事件" + rttsResponse.toString());
        }

        /**
         *合成时结束时的事件
         * @param rttsResponse
         */
        @Override
        public void onTranscriptionEnd(RttsResponse rttsResponse) {
            Log.i("info", "合成时结束时的事件" + rttsResponse.toString());
            // The synthesis connection is closed once a reply has been fully synthesized, and the
            // track is marked as finished.
            rttsService.getRttsClient().close();
            //音频播放结束
            audioTrackService.setPlayState(AudioTrackService.PlayState.playEnd);
        }

        /**
         * 合成时发生错误的响应事件
         *
         * @param rttsResponse -
         */
        @Override
        public void onTranscriptionError(RttsResponse rttsResponse) {
            // The toast runs on the UI thread, and the error is also logged.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(),
                            "出现异常" + JsonUtils.toJSON(rttsResponse), Toast.LENGTH_SHORT).show();
                }
            });
            Log.i("info", "合成时发生错误的响应事件" + rttsResponse.toString());
        }

        /**
         * 合成过程中返回的二进制流
         *
         * @param bytes -
         */
        @Override
        public void onTranscriptionResponse(byte[] bytes) {
            Log.i("info", "合成过程中返回的二进制流");
            // Each chunk of synthesized audio is passed to the track as it arrives.
            audioTrackService.setAudioData(bytes);
        }
    };
}
