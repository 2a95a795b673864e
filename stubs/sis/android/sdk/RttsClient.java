// Stand-in for the speech SDK's synthesis client: espeak-ng speaks the text, sox makes it 16 kHz 16-bit mono PCM.
package sis.android.sdk;

import sis.android.sdk.bean.response.RttsResponse;
import sis.android.sdk.listeners.RttsResponseListener;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class RttsClient {
    private RttsResponseListener listener;

    public RttsClient(RttsResponseListener listener) {
        this.listener = listener;
    }

    public void synthesize(String text) {
        new Thread(() -> {
            listener.onTranscriptionConnect();
            try {
                List<Process> pipeline = ProcessBuilder.startPipeline(Arrays.asList(
                        new ProcessBuilder("espeak-ng", "--stdin", "--stdout").redirectError(Redirect.DISCARD),
                        new ProcessBuilder("sox", "-t", "wav", "-", "-r", "16000", "-t", "raw", "-e", "signed",
                                "-b", "16", "-c", "1", "-").redirectError(Redirect.DISCARD)));
                try (OutputStream in = pipeline.get(0).getOutputStream()) {
                    in.write(text.getBytes(StandardCharsets.UTF_8));
                }
                listener.onTranscriptionBegin(new RttsResponse(null));
                InputStream out = pipeline.get(1).getInputStream();
                byte[] buffer = new byte[3200];
                for (int n; (n = out.read(buffer)) > 0; ) {
                    listener.onTranscriptionResponse(Arrays.copyOf(buffer, n));
                }
                for (Process process : pipeline) {
                    if (process.waitFor() != 0) {
                        throw new Exception("synthesis exited " + process.exitValue());
                    }
                }
                listener.onTranscriptionEnd(new RttsResponse(null));
            } catch (Exception e) {
                listener.onTranscriptionError(new RttsResponse(e.toString()));
            }
        }).start();
    }

    public void close() {
        listener.onTranscriptionClose();
    }
}
