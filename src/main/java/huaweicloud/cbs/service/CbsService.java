/*
 * Posts a question to the question-answering bot as JSON on a new thread and hands the bot's
 * answer to a Handler. Any failure is only logged, whether in the connection, the HTTP status or
 * the parsing. In that case the handler receives no message at all.
 */
package huaweicloud.cbs.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 问答机器人（cbs）请求服务，回答以消息 0 交给 handler
 */
public class CbsService {
    // 问答机器人的地址
    public static String url = "http://localhost:8686/qabot";

    public void getResponse(Handler handler, String question) {
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(new JSONObject().put("question", question).toString().getBytes(StandardCharsets.UTF_8));
                }
                String body = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                Bundle data = new Bundle();
                // The answer is taken from the body's "answer" string and travels in the message
                // Bundle under "result". A missing key throws JSONException, which ends up in the
                // same log as any other failure.
                data.putString("result", new JSONObject(body).getString("answer"));
                Message message = handler.obtainMessage(0);
                message.setData(data);
                handler.sendMessage(message);
            } catch (Exception e) {
                Log.e("error", "cbs request failed", e);
            }
        }).start();
    }
}
