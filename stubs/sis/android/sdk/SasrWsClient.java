// Stand-in for the speech SDK's real-time recognition client: pocketsphinx recognises the audio at the end frame.
package sis.android.sdk;

import sis.android.sdk.bean.response.AsrResponse;
import sis.android.sdk.listeners.SasrWsResponseListener;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;

public class SasrWsClient {
    private SasrWsResponseListener listener;

    private ByteArrayOutputStream audio = new ByteArrayOutputStream();

    private int sampleRate;

    private boolean open;

    private boolean exceeded;

    public SasrWsClient(SasrWsResponseListener listener) {
        this.listener = listener;
    }

    public synchronized void connect() {
        open = true;
        listener.onResponseBegin(new AsrResponse(null));
    }

    public synchronized void sendStart(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public synchronized void sendBinary(byte[] data, int length) {
        if (!open || exceeded) {
            return;
        }
        int room = 60 * sampleRate * 2 - audio.size();
        audio.write(data, 0, Math.min(room, length));
        if (length > room) {
            exceeded = true;
            listener.onExceededAudio();
        }
    }

    public synchronized void sendEnd() {
        byte[] data = audio.toByteArray();
        String rate = String.valueOf(sampleRate);
        new Thread(() -> {
            try {
                if (data.length == 0) {
                    throw new Exception("no audio");
                }
                Process process = new ProcessBuilder("pocketsphinx_continuous", "-infile", "/dev/stdin",
                        "-samprate", rate).redirectError(Redirect.DISCARD).start();
                try (OutputStream in = process.getOutputStream()) {
                    in.write(data);
                }
                String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8)
                        .trim().replaceAll("\\s+", " ");
                if (process.waitFor() != 0) {
                    throw new Exception("recognition exited " + process.exitValue());
                }
                AsrResponse response = new AsrResponse(null);
                response.getSegments().add(new AsrResponse.Segment(text, true));
                listener.onResponseMessage(response);
                listener.onResponseEnd(new AsrResponse(null));
            } catch (Exception e) {
                listener.onResponseError(new AsrResponse(e.toString()));
            }
        }).start();
    }

    public synchronized void close() {
        open = false;
    }
}
