/*
 * Talks to the server over HTTP and mirrors its data into the local DAO. concatUrl builds every
 * address from the user's address, the ordered parameters and the user's session. request sends it
 * and turns the JSON answer into an OperateBundle, and getData, getOptions and postData build on
 * request. login runs signIn, which fetches the config and a session before posting the
 * credentials, and then pull, which replaces the stored items. The session that signIn sets on the
 * User is what every later URL carries.
 */
package com.telbetor.zentao.network;

import android.content.Context;

import com.telbetor.zentao.ZentaoApplication;
import com.telbetor.zentao.data.DAO;
import com.telbetor.zentao.data.EntityType;
import com.telbetor.zentao.utils.OperateBundle;
import com.telbetor.zentao.utils.OperateResult;
import com.telbetor.zentao.utils.User;
import com.telbetor.zentao.utils.ZentaoConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The server's API. A request is "<address>/?<params in order>&viewType=json&session=<id>"; a POST
 * sends its data as multipart/form-data. Every answer is JSON: status "success" or "fail", a
 * message, and the answer's data.
 */
public class ZentaoAPI {

    /**
     * The code of an answer in which the server refused the change.
     */
    public static final int CODE_REFUSED = 9;

    /**
     * Worked case: params module=api and method=getConfig with session "s1" give
     * "<address>/?module=api&method=getConfig&viewType=json&session=s1".
     */
    public static String concatUrl(LinkedHashMap<String, String> params, User user) {
        StringBuilder url = new StringBuilder(user.getAddress()).append("/?");
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Keys and values are URL-encoded, so an "&" inside a value becomes "%26" and cannot
            // split a parameter.
            url.append(encode(param.getKey())).append('=').append(encode(param.getValue())).append('&');
        }
        // A viewType given by the caller is kept, and the JSON default is then left out.
        if (!params.containsKey("viewType")) {
            url.append("viewType=json&");
        }
        return url.append("session=").append(encode(user.getSession())).toString();
    }

    private static String encode(String text) {
        try {
            // A null key, value or session becomes empty text rather than the word null.
            return text == null ? "" : URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is guaranteed by Java, so this only turns the checked exception into
            // an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Posts the data. The result is true when the server answered; its code is CODE_REFUSED when
     * the answer refuses the change, else 0; the bundle is the raw answer. After a change that the
     * server accepts, the user's items are pulled into the DAO again.
     */
    public static OperateBundle<Boolean, String> postData(User user, LinkedHashMap<String, String> params, HashMap<String, Object> data) {
        OperateBundle<Boolean, String> answer = request(concatUrl(params, user), data);
        // The refresh runs only when the server took the change, and its own outcome is not part
        // of the result.
        if (answer.getResult() && answer.getCode() == 0) {
            // The application instance serves as the DAO's context, since the caller passes none.
            pull(ZentaoApplication.getInstance(), user);
        }
        return answer;
    }

    /**
     * The data of the answer at the URL (a JSON object or array), or null when the request fails
     * or the server refuses it.
     */
    public static Object getData(String url) {
        OperateBundle<Boolean, String> answer = request(url, null);
        // A transport or parse failure (result false) and a refusal (CODE_REFUSED) both give null.
        if (!answer.getResult() || answer.getCode() != 0) {
            return null;
        }
        return dataOf(answer.getBundle());
    }

    private static Object dataOf(String answer) {
        try {
            // org.json throws when "data" is missing or the text is not an object, so both of
            // these give null.
            return new JSONObject(answer).get("data");
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The key-to-label options at the URL in the server's order, or null on failure.
     */
    public static LinkedHashMap<String, String> getOptions(String url) {
        Object data = getData(url);
        // A JSON array, a missing answer or any other kind of data gives null, not an empty map.
        if (!(data instanceof JSONObject)) {
            return null;
        }
        LinkedHashMap<String, String> options = new LinkedHashMap<>();
        JSONObject object = (JSONObject) data;
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // optString turns a number or any other value into its text, so every label is a
            // String.
            options.put(key, object.optString(key));
        }
        return options;
    }

    /**
     * Asks the server for its config and a session, then signs the user in, which brings the real
     * name and the custom lists. A wrong password comes back refused with the server's message.
     */
    private static OperateBundle<Boolean, String> signIn(User user) {
        // Cleared first so that the config request carries no earlier session.
        user.setSession(null);
        Object config = getData(concatUrl(new LinkedHashMap<String, String>() {{
            put("module", "api");
            put("method", "getConfig");
        }}, user));
        if (!(config instanceof JSONObject)) {
            // Code -1 marks that no usable config came back, as distinct from a refusal by the
            // server.
            return new OperateBundle<>(false, "No answer from " + user.getAddress(), -1, null);
        }
        user.setZentaoConfig(new ZentaoConfig(((JSONObject) config).optString("version")));
        // The session is stored before the login request so that the login URL already carries it.
        user.setSession(((JSONObject) config).optString("sessionID"));

        HashMap<String, Object> data = new HashMap<>();
        data.put("account", user.getAccount());
        data.put("password", user.getPassword());
        OperateBundle<Boolean, String> answer = request(concatUrl(new LinkedHashMap<String, String>() {{
            put("module", "user");
            put("method", "login");
        }}, user), data);
        if (answer.getResult() && answer.getCode() == 0) {
            // On success the answer's data is the user's profile object.
            JSONObject profile = (JSONObject) dataOf(answer.getBundle());
            user.setName(profile.optString("realname"));
            user.setCustomData(profile.optJSONObject("custom"));
        } else {
            // A refused or failed login leaves the user with no session, so later URLs built for
            // this user carry an empty session parameter.
            user.setSession(null);
        }
        return answer;
    }

    /**
     * Signs in with the address, account and password, pulls the user's items and the members
     * into the DAO, and saves the user for ZentaoApplication.getUser(). Nothing is saved when
     * signing in fails.
     */
    public static OperateResult<Boolean> login(Context context, String address, String account, String password) {
        User user = new User(address, account, password);
        OperateBundle<Boolean, String> signIn = signIn(user);
        // The sign-in code passes through: CODE_REFUSED for a wrong password, -1 when the server
        // gave no answer.
        if (!signIn.getResult() || signIn.getCode() != 0) {
            return new OperateResult<>(false, signIn.getMessage(), signIn.getCode());
        }
        // A pull failure also returns before the save, so a user whose data could not be pulled is
        // not saved.
        if (!pull(context, user)) {
            return new OperateResult<>(false, "No data from " + address, -1);
        }
        user.save(ZentaoApplication.getUserPreferences(context));
        return new OperateResult<>(true, signIn.getMessage(), 0);
    }

    /**
     * Replaces the DAO's items and members with the user's as the server now holds them; false
     * when the server sends none.
     */
    private static boolean pull(Context context, User user) {
        Object pulled = getData(concatUrl(new LinkedHashMap<String, String>() {{
            put("module", "api");
            put("method", "getData");
        }}, user));
        // Anything but a JSON object, including a refusal, reports false and leaves the DAO
        // untouched.
        if (!(pulled instanceof JSONObject)) {
            return false;
        }
        JSONObject items = (JSONObject) pulled;
        DAO dao = new DAO(context);
        // optJSONArray gives null when a key is missing or holds no array; each list goes to the
        // save for its own entity type.
        dao.save(user, EntityType.Todo, items.optJSONArray("todos"));
        dao.save(user, EntityType.Task, items.optJSONArray("tasks"));
        dao.save(user, EntityType.Story, items.optJSONArray("stories"));
        dao.save(user, EntityType.Bug, items.optJSONArray("bugs"));
        dao.save(user, EntityType.Project, items.optJSONArray("projects"));
        dao.save(user, EntityType.Product, items.optJSONArray("products"));
        dao.saveMembers(items.optJSONArray("members"));
        dao.close();
        return true;
    }

    /**
     * A GET without data, else a multipart POST: lists and arrays go as repeated "key[]" fields
     * and files as file parts; null goes as an empty field.
     */
    private static OperateBundle<Boolean, String> request(String url, Map<String, Object> data) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // The timeouts are in milliseconds: 10 seconds to connect and 30 to read.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            if (data != null) {
                // nanoTime makes the boundary differ from one request to the next.
                String boundary = "----ZentaoFormBoundary" + System.nanoTime();
                // Writing a body makes HttpURLConnection send the request as a POST.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                try (OutputStream out = connection.getOutputStream()) {
                    for (Map.Entry<String, Object> field : data.entrySet()) {
                        Object value = field.getValue();
                        if (value instanceof Object[]) {
                            value = Arrays.asList((Object[]) value);
                        }
                        if (value instanceof Collection) {
                            // Worked case: "mailto" holding ["a", "b"] sends two parts named
                            // "mailto[]", one per item; an empty list sends no part at all.
                            String key = field.getKey().endsWith("[]") ? field.getKey() : field.getKey() + "[]";
                            for (Object item : (Collection) value) {
                                writePart(out, boundary, key, item);
                            }
                        } else {
                            writePart(out, boundary, field.getKey(), value);
                        }
                    }
                    // The closing marker ends the body; the stream then closes through
                    // try-with-resources.
                    out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, so a JSON error body still
            // counts as an answer.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                answer.write(buffer, 0, n);
            }
            in.close();
            String text = answer.toString(StandardCharsets.UTF_8.name());
            JSONObject json = new JSONObject(text);
            // Anything but status "success" counts as a refusal, including a missing status.
            boolean refused = !"success".equals(json.optString("status"));
            return new OperateBundle<>(true, json.optString("message"), refused ? CODE_REFUSED : 0, text);
        } catch (IOException | JSONException e) {
            // Network and parse failures give result false and code -1, so callers can tell them
            // apart from a refusal.
            return new OperateBundle<>(false, e.getMessage(), -1, null);
        }
    }

    private static void writePart(OutputStream out, String boundary, String key, Object value) throws IOException {
        // A part reads "--<boundary>", then the Content-Disposition line naming the key, a blank
        // line, the body and a line break.
        StringBuilder head = new StringBuilder("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(key).append('"');
        byte[] body;
        if (value instanceof File) {
            head.append("; filename=\"").append(((File) value).getName()).append("\"\r\nContent-Type: application/octet-stream");
            // The whole file is read into memory before it is written.
            body = Files.readAllBytes(((File) value).toPath());
        } else {
            // Values other than files are sent as their toString text, encoded in UTF-8.
            body = (value == null ? "" : value.toString()).getBytes(StandardCharsets.UTF_8);
        }
        out.write(head.append("\r\n\r\n").toString().getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }
}
