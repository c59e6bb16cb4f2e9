/*
 * Exercises ClClientConnector through Dart method calls, with ShadowClClientConnector standing
 * behind it: requests are echoed, talk messages come back as incoming ones, and sessions, messages
 * and contacts are kept in memory. Connection state reaches Dart as onConnectEvent maps whose
 * "state" is 106 once connected and 101 once closed. connect() must run before any test that needs
 * answers, since requests made while closed fail with NET-WORK-ERROR. The media tests call
 * scaling, storage-path and voice methods directly.
 */
package cn.soldevex.edu.client.network;

import static org.junit.Assert.*;

import cn.soldevex.clink.v3.Dart;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectorTest {
    private final Dart dart = new Dart();

    private Object request(String method, String params) throws Exception {
        return dart.call("sendRemoteRequest", "method", method, "params", params).await();
    }

    private Object state() {
        java.util.List<Object> events = dart.received("onConnectEvent");
        // Reads the state of the most recent onConnectEvent, or null when none has arrived yet.
        return events.isEmpty() ? null : ((Map<?, ?>) events.get(events.size() - 1)).get("state");
    }

    private void connect() throws Exception {
        dart.call("initConnect");
        // Comparing from Integer.valueOf(106) stays false while state() is null, so the wait
        // simply continues until the first connect event arrives.
        Dart.await(() -> Integer.valueOf(106).equals(state()));
    }

    @Test
    public void connectAndCloseFailPendingRequest() throws Exception {
        connect();
        Dart.Answer pending = dart.call("sendRemoteRequest", "method", "request", "params", "{}");
        // Closing bumps the connection count, so the answer queued for the pending request is
        // dropped and the request fails with NET-WORK-ERROR.
        dart.call("close");
        pending.await();
        assertEquals("NET-WORK-ERROR", pending.errorCode);
        assertEquals(101, state());
        // A request made after close is answered NET-WORK-ERROR at once, because the connection is
        // down when it is sent.
        Dart.Answer closed = dart.call("sendRemoteRequest", "method", "request", "params", "{}");
        closed.await();
        assertEquals("NET-WORK-ERROR", closed.errorCode);
    }

    @Test
    public void closeFailsRequestMadeByFailedCallback() throws Exception {
        connect();
        final ClClientConnector c = ClClientConnector.getInstance();
        final java.util.List<Boolean> got = new java.util.ArrayList<Boolean>();
        // The failure callback issues a second request during close handling; that one must fail
        // too, giving [false, false] rather than a hang.
        c.sendRemoteRequest("request", new JSONObject(), (ok, body) -> {
            got.add(ok);
            c.sendRemoteRequest("request", new JSONObject(), (ok2, body2) -> got.add(ok2));
        });
        dart.call("close");
        Dart.await(() -> got.size() == 2);
        assertEquals("[false, false]", got.toString());
    }

    @Test
    public void requestsAndPost() throws Exception {
        connect();
        // The request answer echoes its params, so n comes back as 7.
        assertEquals(7, new JSONObject((String) request("request", "{\"n\":7}")).getInt("n"));
        Dart.Answer unknown = dart.call("sendRemoteRequest", "method", "nothing", "params", "{}");
        // answered is checked without await: an unknown method must be answered before call
        // returns.
        assertTrue(unknown.answered);
        assertEquals("NET-WORK-ERROR", unknown.errorCode);

        // Port 0 lets the system choose a free port; the handler replies "got " followed by the
        // request body, so posting "a=1" gives "got a=1".
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            byte[] body = ("got " + new String(x.getRequestBody().readAllBytes())).getBytes();
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            assertEquals("got a=1", dart.call("sendRemotePost", "url", url, "body", "a=1").await());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void talkMessagesSessionsAndContacts() throws Exception {
        connect();
        String peer = UUID.randomUUID().toString();
        request("sendTalkMessage", new JSONObject().put("app", peer).put("message", "hi").toString());
        // The incoming copy of the message is posted to the main looper, so the test waits for its
        // event before reading sessions.
        Dart.await(() -> dart.received("onMessageReceiveEvent").size() > 0);
        assertTrue(((String) dart.call("getLocalSessionList").value).contains(peer));
        // The session now holds two messages, the sent one and its incoming echo; listWidth 1
        // keeps only the newest of them.
        JSONArray messages = new JSONArray((String) dart.call("getLocalSessionMessage", "session", peer, "listWidth", 1).value);
        assertEquals(1, messages.length());
        String id = messages.getJSONObject(0).getString("id");
        dart.call("removeLocalSessionMessage", "messageId", id);
        // listWidth 9 covers every message in the session, so the removed id is absent because it
        // was removed, not because it fell outside the window.
        assertFalse(((String) dart.call("getLocalSessionMessage", "session", peer, "listWidth", 9).value).contains(id));

        dart.call("addRecentContact", "app", "a", "session", peer, "name", "Ann");
        assertTrue(((String) dart.call("getRecentContactList").value).contains(peer));
        dart.call("clearRecentContact");
        assertEquals("[]", dart.call("getRecentContactList").value);
    }

    @Test
    public void jpegScalingAndStorePath() throws Exception {
        File jpeg = File.createTempFile("img", ".jpg");
        ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // The 400x200 image is cropped at the centre to 1:1, giving 200x200, then fitted within
        // 50x80 with factor min(50/200, 80/200) = 0.25, so 50x50 is expected.
        String base64 = (String) dart.call("scaleJpegFileToBase64", "filepath", jpeg.getPath(), "width", 1, "height", 1,
                "maxWidth", 50, "maxHeight", 80, "crop", 1).value;
        BufferedImage scaled = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
        assertEquals(50, scaled.getWidth());
        assertEquals(50, scaled.getHeight());

        String path = (String) dart.call("setCurrentUserStorePath", "app", "u1", "token", "").value;
        // The returned path must exist as a directory; the voice tests below append "voice/"
        // directly to it.
        assertTrue(new File(path).isDirectory());
    }

    @Test
    public void shortVoiceRecordAndPlay() throws Exception {
        String path = (String) dart.call("setCurrentUserStorePath", "app", "u2", "token", "").value;
        dart.call("startCapture", "subDir", "voice");
        // Captures for 200 ms so the clip has a positive duration.
        Thread.sleep(200);
        JSONObject clip = new JSONObject((String) dart.call("stopCapture").value);
        assertTrue(clip.getInt("duration") > 0);
        dart.call("startPlayback", "filePath", path + "voice/" + clip.getString("file"));
        Dart.await(() -> dart.received("onAudioCompleteEvent").size() > 0);
    }

    @Test
    public void playbackDuringCaptureKeepsCaptureDuration() throws Exception {
        String path = (String) dart.call("setCurrentUserStorePath", "app", "u3", "token", "").value + "voice/";
        dart.call("startCapture", "subDir", "voice");
        Thread.sleep(100);
        String first = new JSONObject((String) dart.call("stopCapture").value).getString("file");
        dart.call("startCapture", "subDir", "voice");
        // Playback of the first clip starts while a second capture is running.
        dart.call("startPlayback", "filePath", path + first);
        Thread.sleep(300);
        JSONObject clip = new JSONObject((String) dart.call("stopCapture").value);
        // The duration must follow from the file size as length / 640 * 20; a 6400-byte file, for
        // example, gives 10 * 20 = 200.
        assertEquals(new File(path + clip.getString("file")).length() / 640 * 20, clip.getInt("duration"));
    }
}
