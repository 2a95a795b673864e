/*
 * Robolectric tests that drive the chat screen end to end. A local CbsServer answers questions
 * from a text file. Robolectric's audio shadows feed prepared bytes to the recorder and count the
 * bytes written to tracks, and the speech clients work through local command-line tools. Each test
 * starts from an activity built with microphone permission, acts on views or touches the record
 * button, then polls the main looper until messages and played audio appear. Private activity
 * state, such as msgList and the service fields, is read through reflection.
 */
package huaweicloud.cbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import cbs.CbsServer;
import huaweicloud.android.huaweicloudcbs.R;
import huaweicloud.cbs.bean.Msg;
import huaweicloud.cbs.service.CbsService;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private CbsServer server;

    private ActivityController<MainActivity> controller;

    /**
     * Total PCM bytes written to any AudioTrack, summed by the shadow listener. It shows that an
     * answer was actually played, not just that a track started.
     */
    private AtomicInteger played = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // Port 0 takes a free port, and the service's static url is pointed at it before the
        // activity is built.
        server = new CbsServer(0, Paths.get("stubs/cbs/qa.txt"));
        CbsService.url = "http://localhost:" + server.getPort() + "/qabot";
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        // Granted before setup, so the activity is created with the permission already in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startsInTextMode() {
        assertTrue(view(R.id.input_txet).isShown() && view(R.id.send).isShown());
        assertEquals(View.GONE, view(R.id.startRecord).getVisibility());
        assertTrue(messages().isEmpty());
    }

    @Test
    public void changeSwitchesModes() {
        view(R.id.change).performClick();
        assertTrue(view(R.id.startRecord).isShown() && view(R.id.startRecord).isEnabled());
        assertFalse(view(R.id.input_txet).isShown() || view(R.id.send).isShown());
        view(R.id.change).performClick();
        assertFalse(view(R.id.startRecord).isShown());
        assertTrue(view(R.id.send).isShown() && view(R.id.input_txet).isShown());
    }

    @Test
    public void textQuestionIsAnsweredAndSpoken() throws Exception {
        EditText input = (EditText) view(R.id.input_txet);
        // Whitespace-only input must add no message. A real question must be added and the field
        // then cleared.
        input.setText("  ");
        view(R.id.send).performClick();
        assertTrue(messages().isEmpty());
        input.setText("How do I reset my password?");
        view(R.id.send).performClick();
        assertEquals("How do I reset my password?", messages().get(0).getContent());
        assertEquals("", input.getText().toString());
        assertAnsweredAndSpoken();
    }

    @Test
    public void voiceQuestionIsRecognisedAnsweredAndSpoken() throws Exception {
        view(R.id.change).performClick();
        press(speech());
        assertAnsweredAndSpoken();
        assertFalse(messages().get(0).getContent().isEmpty());
    }

    @Test
    public void pressPastOneMinuteSkipsItsEndFrameOnly() throws Exception {
        view(R.id.change).performClick();
        // 16000 Hz × 2 bytes × 61 s = 1,952,000 bytes, one second more than the 1,920,000 bytes
        // (60 s) the recognition client keeps. It therefore reports exceeded audio, and the toast
        // shows.
        press(new byte[16000 * 2 * 61]);
        assertEquals("超过1分钟，后面内容不再识别...", ShadowToast.getTextOfLatestToast());
        // After this wait the first message must still have null content. A second, normal press
        // must then bring the list to three messages.
        Thread.sleep(3000);
        idle();
        assertNull(messages().get(0).getContent());
        press(speech());
        waitFor(() -> messages().size() == 3);
    }

    @Test
    public void recognitionFailureShowsResponse() throws Exception {
        view(R.id.change).performClick();
        // An empty press makes the recognition client fail with "no audio", and the error response
        // is expected to appear, as JSON, in a toast.
        press(new byte[0]);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("\"error\":\"java.lang.Exception: no audio\""));
    }

    @Test
    public void withoutPermissionStartEndsAndPressRecordsNothing() {
        // Rebuilds the activity after denying the permission, replacing the one from setUp. A
        // press must then leave audioRecordService unset.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        view(R.id.change).performClick();
        touch(MotionEvent.ACTION_DOWN);
        touch(MotionEvent.ACTION_UP);
        assertNull(field(controller.get(), "audioRecordService"));
    }

    @Test
    public void renewingAndLeavingReleaseRecorderAndTrack() {
        view(R.id.send).performClick();
        Object record = field(field(controller.get(), "audioRecordService"), "audioRecord");
        Object track = field(field(controller.get(), "audioTrackService"), "audioTrack");
        view(R.id.send).performClick();
        // State 0 is STATE_UNINITIALIZED for both AudioRecord and AudioTrack, which is what they
        // report after release. The sum is 0 only if the second click released both of the objects
        // created by the first, and destroying the activity must do the same for the current ones.
        assertEquals(0, ((AudioRecord) record).getState() + ((AudioTrack) track).getState());
        controller.pause().stop().destroy();
        assertEquals(0, ((AudioRecord) field(field(controller.get(), "audioRecordService"), "audioRecord")).getState());
        assertEquals(0, ((AudioTrack) field(field(controller.get(), "audioTrackService"), "audioTrack")).getState());
    }

    private void assertAnsweredAndSpoken() throws Exception {
        // More than 16000 bytes is over half a second of 16 kHz 16-bit mono audio. That is enough
        // to show the answer was synthesised and played.
        waitFor(() -> messages().size() == 2 && played.get() > 16000);
        // The answer is expected at index 1, after the question, with type 0.
        assertEquals(0, messages().get(1).getType());
        assertFalse(messages().get(1).getContent().isEmpty());
    }

    private void press(byte[] audio) throws Exception {
        // The recorder drains this source in reads of whatever size it asks for. Once the source
        // is empty, reads return 0, which AudioRecordService skips, so recording idles until
        // release.
        ByteBuffer source = ByteBuffer.wrap(audio);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                int n = Math.min(size, source.remaining());
                source.get(data, offset, n);
                return n;
            }
        });
        touch(MotionEvent.ACTION_DOWN);
        // Releasing only after every byte was read makes the whole clip reach the recognition
        // client.
        waitFor(() -> !source.hasRemaining());
        touch(MotionEvent.ACTION_UP);
        idle();
    }

    private void touch(int action) {
        // Times and coordinates don't matter here; only the action separates a press from a
        // release.
        view(R.id.startRecord).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private static byte[] speech() throws Exception {
        // Needs espeak-ng and sox on the test machine. It yields raw 16 kHz signed 16-bit mono
        // PCM, the format the recorder shadow hands out.
        return new ProcessBuilder("sh", "-c", "espeak-ng --stdout 'how do I reset my password'"
                + " | sox -t wav - -r 16000 -t raw -e signed -b 16 -c 1 -").start().getInputStream().readAllBytes();
    }

    private View view(int id) {
        return controller.get().findViewById(id);
    }

    @SuppressWarnings("unchecked")
    private List<Msg> messages() {
        // The field is re-read on every call, so each check sees the list the activity holds at
        // that moment.
        return (List<Msg>) field(controller.get(), "msgList");
    }

    private static Object field(Object object, String name) {
        try {
            // getDeclaredField searches only the object's own class, not its superclasses, so
            // every field read here must be declared there.
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            // Turns reflection failures into test failures instead of checked exceptions.
            throw new AssertionError(e);
        }
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, such as handler messages posted from worker
        // threads, which would otherwise wait there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls up to 300 times with 100 ms sleeps, about 30 seconds in all, idling the main
        // looper each time so posted results are delivered. On timeout, the final assert fails the
        // test.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(100);
        }
        idle();
        assertTrue(condition.getAsBoolean());
    }
}
