/*
 * Stands in for libclconnector, the project's own native library (no source here), behind
 * ClClientConnector. The server is an echo: each request is answered with a body made from it, a
 * talk message comes back as an incoming one. Sessions, messages and recent contacts are kept in
 * memory; HTTP posts are real; JPEGs are really scaled with javax.imageio.
 */
package cn.soldevex.edu.clconnector;

import android.os.Handler;
import android.os.Looper;

import cn.soldevex.edu.client.network.ClClientConnector;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(ClClientConnector.class)
public class ShadowClClientConnector {
    /** The id under which initUserContext is answered (ClClientConnector waits on it). */
    private static final int USER_CONTEXT_ID = 99;

    @RealObject
    private ClClientConnector real;

    private int lastId;
    private boolean connected;
    /** Counts connections: an answer is lost when its connection has gone. */
    private int connection;
    private boolean autoReconnect = true;
    private final Map<String, JSONObject> sessions = new LinkedHashMap<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private final List<JSONObject> contacts = new ArrayList<>();

    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    @Implementation
    protected void init() {
        connect();
    }

    @Implementation
    protected void tryReconnect() {
        connect();
    }

    private synchronized void connect() {
        connected = true;
        connection++;
        real.onConnectStateChange(106);
    }

    @Implementation
    protected synchronized void close() {
        connected = false;
        connection++;
        real.onConnectStateChange(101);
    }

    @Implementation
    protected void autoReconnect(boolean reconnect) {
        autoReconnect = reconnect;
    }

    @Implementation
    protected synchronized void initUserContext(String userPath, String app, String token) {
        answer(USER_CONTEXT_ID, json("app", app, "token", token, "path", userPath).toString());
    }

    @Implementation
    protected synchronized void resetUserContext() {
        sessions.clear();
        messages.clear();
        contacts.clear();
    }

    @Implementation
    protected synchronized int sendRequest(String message) {
        return answer(nextId(), message);
    }

    @Implementation
    protected synchronized int sendTalkMessage(String toApp, String message) {
        int id = answer(nextId(), store(toApp, message, true).toString());
        if (connected) {
            final JSONObject incoming = store(toApp, message, false);
            post(() -> real.onMessageCallback(incoming.toString()));
        }
        return id;
    }

    @Implementation
    protected synchronized int createPersonalSession(String app, String withApp, String sessionName) {
        return answer(nextId(), session(withApp, sessionName, withApp).toString());
    }

    @Implementation
    protected synchronized int createGroupSession(String app, String sessionId, String sessionName) {
        return answer(nextId(), session(UUID.randomUUID().toString(), sessionName, sessionId).toString());
    }

    @Implementation
    protected synchronized int addGroupSessionMember(String app, String sessionId, String withApp) {
        JSONObject session = sessions.get(sessionId);
        if (session != null) {
            session.optJSONArray("members").put(withApp);
        }
        return answer(nextId(), session == null ? "NET-WORK-ERROR no session " + sessionId : session.toString());
    }

    @Implementation
    protected synchronized int changeGroupSessionName(String app, String sessionId, String sessionName) {
        JSONObject session = sessions.get(sessionId);
        put(session, "name", sessionName);
        return answer(nextId(), session == null ? "NET-WORK-ERROR no session " + sessionId : session.toString());
    }

    @Implementation
    protected synchronized int getRemoteSessionMemberList(String app, String session) {
        JSONObject found = sessions.get(session);
        return answer(nextId(), found == null ? "[]" : found.optJSONArray("members").toString());
    }

    @Implementation
    protected synchronized String getLocalSessionList() {
        JSONArray list = new JSONArray();
        for (JSONObject session : sessions.values()) {
            int unread = 0;
            for (JSONObject message : messages) {
                if (message.optString("session").equals(session.optString("session")) && !message.optBoolean("readed")) {
                    unread++;
                }
            }
            list.put(put(json("session", session.optString("session"), "name", session.optString("name")), "unread", unread));
        }
        return list.toString();
    }

    @Implementation
    protected synchronized String getLocalSessionMessage(String session, int listWidth) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject message : messages) {
            if (message.optString("session").equals(session)) found.add(message);
        }
        return new JSONArray(found.subList(Math.max(0, found.size() - listWidth), found.size())).toString();
    }

    @Implementation
    protected synchronized void setLocalSessionAllReaded(String session) {
        for (JSONObject message : messages) {
            if (message.optString("session").equals(session)) put(message, "readed", true);
        }
    }

    @Implementation
    protected synchronized void removeLocalSession(String session) {
        sessions.remove(session);
        messages.removeIf(message -> message.optString("session").equals(session));
    }

    @Implementation
    protected synchronized void removeLocalSessionMessage(String messageId) {
        messages.removeIf(message -> message.optString("id").equals(messageId));
    }

    @Implementation
    protected synchronized void addRecentContact(String app, String session, String name) {
        contacts.removeIf(contact -> contact.optString("session").equals(session));
        contacts.add(0, json("app", app, "session", session, "name", name));
    }

    @Implementation
    protected synchronized String getRecentContactList() {
        return new JSONArray(contacts).toString();
    }

    @Implementation
    protected synchronized void clearRecentContact() {
        contacts.clear();
    }

    /** Posts on a thread of its own and answers the reply body, or NET-WORK-ERROR and why. */
    @Implementation
    protected synchronized int sendHttpPost(final String url, final String body) {
        final int id = nextId();
        new Thread(() -> {
            String reply;
            try {
                HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
                http.setRequestMethod("POST");
                http.setDoOutput(true);
                try (OutputStream out = http.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                int code = http.getResponseCode();
                if (code / 100 != 2) {
                    reply = "NET-WORK-ERROR HTTP " + code;
                } else {
                    try (InputStream in = http.getInputStream()) {
                        reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                }
            } catch (Exception e) {
                reply = "NET-WORK-ERROR " + e;
            }
            real.onHttpCallback(id, reply);
        }).start();
        return id;
    }

    @Implementation
    protected boolean scaleJpegFile(String filepath, int width, int height, int maxWidth, int maxHeight, int crop, String destFile) {
        try {
            return write(scale(ImageIO.read(new File(filepath)), width, height, maxWidth, maxHeight, crop), destFile);
        } catch (Exception e) {
            return false;
        }
    }

    @Implementation
    protected String scaleJpegFileToBase64(String filepath, int width, int height, int maxWidth, int maxHeight, int crop) {
        try {
            return base64(scale(ImageIO.read(new File(filepath)), width, height, maxWidth, maxHeight, crop));
        } catch (Exception e) {
            return null;
        }
    }

    @Implementation
    protected boolean scaleJpegData(byte[] buffer, int width, int height, int maxWidth, int maxHeight, int crop, String destFile) {
        try {
            return write(scale(ImageIO.read(new ByteArrayInputStream(buffer)), width, height, maxWidth, maxHeight, crop), destFile);
        } catch (Exception e) {
            return false;
        }
    }

    @Implementation
    protected String scaleJpegDataToBase64(byte[] buffer, int width, int height, int maxWidth, int maxHeight, int crop) {
        try {
            return base64(scale(ImageIO.read(new ByteArrayInputStream(buffer)), width, height, maxWidth, maxHeight, crop));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * With crop set and a positive width:height, first cuts the centre to that ratio; then fits
     * the image within maxWidth x maxHeight (a non-positive side is no limit), never enlarging it.
     */
    private static BufferedImage scale(BufferedImage image, int width, int height, int maxWidth, int maxHeight, int crop) {
        int x = 0, y = 0, w = image.getWidth(), h = image.getHeight();
        if (crop != 0 && width > 0 && height > 0) {
            if ((long) w * height > (long) h * width) {
                x = (w - (int) ((long) h * width / height)) / 2;
                w -= 2 * x;
            } else {
                y = (h - (int) ((long) w * height / width)) / 2;
                h -= 2 * y;
            }
        }
        double factor = 1;
        if (maxWidth > 0) factor = Math.min(factor, (double) maxWidth / w);
        if (maxHeight > 0) factor = Math.min(factor, (double) maxHeight / h);
        int outW = Math.max(1, (int) Math.round(w * factor));
        int outH = Math.max(1, (int) Math.round(h * factor));
        BufferedImage out = new BufferedImage(outW, outH, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, outW, outH, x, y, x + w, y + h, null);
        g.dispose();
        return out;
    }

    private static boolean write(BufferedImage image, String destFile) throws Exception {
        return ImageIO.write(image, "jpg", new File(destFile));
    }

    private static String base64(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** The next positive id; 99 stays for the user context. */
    private int nextId() {
        lastId = lastId == Integer.MAX_VALUE ? 1 : lastId + 1;
        if (lastId == USER_CONTEXT_ID) lastId++;
        return lastId;
    }

    /**
     * Answers after the id has been returned; an answer whose connection has gone is lost, and a
     * request made while closed is answered NET-WORK-ERROR.
     */
    private int answer(final int id, String body) {
        final int sentOn = connection;
        final String reply = connected ? body : "NET-WORK-ERROR not connected";
        final boolean wasConnected = connected;
        post(() -> {
            synchronized (this) {
                if (wasConnected && sentOn != connection) return;
            }
            real.onRequestResultCallback(id, reply);
        });
        return id;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Keeps a message in the session with that peer, which it opens if needed. */
    private JSONObject store(String peer, String text, boolean sent) {
        if (!sessions.containsKey(peer)) session(peer, peer, peer);
        JSONObject message = json("id", UUID.randomUUID().toString(), "session", peer, "message", text);
        put(message, "readed", sent);
        put(message, "sent", sent);
        messages.add(message);
        return message;
    }

    private JSONObject session(String id, String name, String member) {
        JSONObject session = json("session", id, "name", name);
        put(session, "members", new JSONArray().put(member));
        sessions.put(id, session);
        return session;
    }

    private static JSONObject json(String... nameValues) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < nameValues.length; i += 2) put(object, nameValues[i], nameValues[i + 1]);
        return object;
    }

    private static JSONObject put(JSONObject object, String name, Object value) {
        try {
            if (object != null) object.put(name, value);
        } catch (Exception e) {
            // org.json only refuses a null name or a non-finite number.
        }
        return object;
    }
}
