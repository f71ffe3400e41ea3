/*
 * Stand-in for Google Drive's servers (www.googleapis.com, Drive API v2), for tests: a small local
 * server that keeps the files in a folder and answers only the requests the app makes.
 */
package local;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Drive v2 over a folder (its root is Drive's "root"): list with the app's title/parent/mimeType
 * queries, folder insert, resumable upload of a new file or over an existing one, ranged
 * download and delete. Every request needs a bearer token.
 */
public class DriveServer extends FolderServer {
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final Pattern TITLE = Pattern.compile("title = '((?:[^'\\\\]|\\\\.)*)'");
    private static final Pattern PARENT = Pattern.compile("'([^']*)' in parents");
    private static final Pattern MIME = Pattern.compile("mimeType (!?=) '([^']*)'");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final Map<String, File> uploads = Collections.synchronizedMap(new HashMap<String, File>());

    public DriveServer(File root) throws IOException {
        super(root, "root");
    }

    @Override
    protected void serve(HttpExchange exchange, String method, String path) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() == "Bearer ".length()) {
            sendError(exchange, 401, "Invalid Credentials");
            return;
        }
        String[] parts = path.substring(1).split("/");
        String last = parts[parts.length - 1];
        if (method.equals("GET") && path.equals("/drive/v2/files")) {
            list(exchange, query(exchange).get("q"));
        } else if (method.equals("POST") && path.equals("/drive/v2/files")) {
            Map<String, Object> body = jsonBody(exchange);
            File created = child(body);
            if (created == null) {
                sendError(exchange, 404, "parent not found");
                return;
            }
            if (FOLDER.equals(body.get("mimeType"))) {
                created.mkdir();
            } else {
                created.createNewFile();
            }
            sendJson(exchange, 200, json(created));
        } else if (method.equals("POST") && path.equals("/upload/drive/v2/files")) {
            startUpload(exchange, child(jsonBody(exchange)));
        } else if (method.equals("PUT") && path.startsWith("/upload/drive/v2/files/")) {
            body(exchange);
            startUpload(exchange, file(last));
        } else if (method.equals("PUT") && path.startsWith("/upload/session/")) {
            File target = uploads.remove(last);
            if (target == null) {
                sendError(exchange, 404, "no such upload");
                return;
            }
            Files.write(target.toPath(), body(exchange));
            sendJson(exchange, 200, json(target));
        } else if (method.equals("GET") && path.startsWith("/download/")) {
            download(exchange, file(last));
        } else if (method.equals("DELETE") && path.startsWith("/drive/v2/files/")) {
            File file = file(last);
            if (file == null || file.equals(root)) {
                sendError(exchange, 404, "File not found: " + last);
                return;
            }
            deleteTree(file);
            send(exchange, 204, new byte[0]);
        } else {
            sendError(exchange, 404, method + " " + path);
        }
    }

    private void list(HttpExchange exchange, String q) throws IOException {
        Matcher title = TITLE.matcher(q == null ? "" : q);
        Matcher parent = PARENT.matcher(q == null ? "" : q);
        Matcher mime = MIME.matcher(q == null ? "" : q);
        List<File> candidates = new ArrayList<File>();
        if (parent.find()) {
            File folder = file(parent.group(1));
            if (folder != null && folder.isDirectory()) {
                Collections.addAll(candidates, folder.listFiles());
            }
        } else {
            walk(root, candidates);
        }
        String wanted = title.find() ? title.group(1).replaceAll("\\\\(.)", "$1") : null;
        boolean mimeFilter = mime.find();
        List<Object> items = new ArrayList<Object>();
        for (File candidate : candidates) {
            if (candidate.getName().startsWith(".")
                    || (wanted != null && !wanted.equals(candidate.getName()))
                    || (mimeFilter && mime.group(1).equals("=") != candidate.isDirectory())) {
                continue;
            }
            items.add(json(candidate));
        }
        Map<String, Object> answer = new HashMap<String, Object>();
        answer.put("kind", "drive#fileList");
        answer.put("items", items);
        sendJson(exchange, 200, answer);
    }

    private void walk(File folder, List<File> into) {
        for (File child : folder.listFiles()) {
            into.add(child);
            if (child.isDirectory()) {
                walk(child, into);
            }
        }
    }

    /**
     * The new file the metadata names: its title under its first parent (or the root).
     */
    @SuppressWarnings("unchecked")
    private File child(Map<String, Object> metadata) {
        File parent = root;
        List<Map<String, Object>> parents = (List<Map<String, Object>>) metadata.get("parents");
        if (parents != null && !parents.isEmpty()) {
            parent = file((String) parents.get(0).get("id"));
        }
        String title = (String) metadata.get("title");
        if (parent == null || title == null || title.contains("/") || title.startsWith(".")) {
            return null;
        }
        return new File(parent, title);
    }

    private void startUpload(HttpExchange exchange, File target) throws IOException {
        if (target == null) {
            sendError(exchange, 404, "File not found");
            return;
        }
        String session = UUID.randomUUID().toString();
        uploads.put(session, target);
        exchange.getResponseHeaders().set("Location", getAddress() + "/upload/session/" + session);
        send(exchange, 200, new byte[0]);
    }

    private void download(HttpExchange exchange, File file) throws IOException {
        if (file == null || file.isDirectory()) {
            sendError(exchange, 404, "File not found");
            return;
        }
        long length = file.length();
        long from = 0;
        long to = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = RANGE.matcher(range == null ? "" : range);
        if (matcher.matches()) {
            from = Long.parseLong(matcher.group(1));
            if (!matcher.group(2).isEmpty()) {
                to = Math.min(to, Long.parseLong(matcher.group(2)));
            }
        }
        byte[] bytes = new byte[(int) Math.max(0, to - from + 1)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(from);
            in.readFully(bytes);
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        send(exchange, range != null ? 206 : 200, bytes);
    }

    private Map<String, Object> json(File file) throws IOException {
        Map<String, Object> json = new HashMap<String, Object>();
        json.put("kind", "drive#file");
        json.put("id", id(file));
        json.put("title", file.getName());
        json.put("modifiedDate", Instant.ofEpochMilli(file.lastModified()).toString());
        Map<String, Object> parent = new HashMap<String, Object>();
        parent.put("id", id(file.getParentFile()));
        json.put("parents", Collections.singletonList(parent));
        if (file.isDirectory()) {
            json.put("mimeType", FOLDER);
        } else {
            json.put("mimeType", "application/vnd.google.drive.ext-type.dat");
            json.put("fileSize", Long.toString(file.length()));
            json.put("md5Checksum", digest(file, "MD5"));
            json.put("downloadUrl", getAddress() + "/download/" + id(file));
        }
        return json;
    }

    @Override
    protected Map<String, Object> error(int status, String message) {
        Map<String, Object> error = new HashMap<String, Object>();
        error.put("code", status);
        error.put("message", message);
        return Collections.<String, Object>singletonMap("error", error);
    }
}
