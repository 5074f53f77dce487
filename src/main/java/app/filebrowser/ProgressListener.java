/*
 * Runs one network job per thread, chosen by taskType before start and fed by arg: 9 streams a GET
 * reply into a file, 10 builds a multipart form body in memory and posts it, and 8 passes the
 * update view's address to downloadUpdate. While a job runs, setMessage writes progress to the
 * context status. At the end any Exception becomes the context's error notice and the status is
 * cleared, and isActive is true from start until run finishes.
 */
package app.filebrowser;

import app.cn.uc.application.app.WebClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * A network task thread: 8 the language pack list or pack (ExtContext.downloadUpdate), 9 a download into
 * a folder, 10 a form post. Its progress shows in the context's bottom bar.
 */
public class ProgressListener extends Thread {
    public int taskType;
    public int requestFlags;
    private final Object arg;
    private boolean active;

    public ProgressListener(Object arg) {
        this.arg = arg;
    }

    public void start() {
        // Set before the thread starts, so isActive already holds when start returns.
        active = true;
        super.start();
    }

    public boolean isActive() {
        return active;
    }

    public void setMessage(String message) {
        AppContext.getInstance().setStatus(message);
    }

    public void run() {
        try {
            if (taskType == 8) {
                WebClient.extApp.downloadUpdate(WebClient.instance.updateView.currentUrl());
            } else if (taskType == 9) {
                // For task 9 arg is {String[] args, folder}.
                download((String[]) ((Object[]) arg)[0], (String) ((Object[]) arg)[1]);
            } else if (taskType == 10) {
                Object[] a = (Object[]) arg;
                // For task 10 post takes the page and the form tag from arg.
                post((MarkupWriter) a[0], (byte[]) a[1]);
            }
        } catch (Exception e) {
            AppContext.getInstance().showError();
        } finally {
            // In finally, so a failed job also clears the flag and the status.
            active = false;
            AppContext.getInstance().setStatus(null);
        }
    }

    public static HttpConnection openConnection(String scheme, String host, String path) throws IOException {
        return (HttpConnection) Connector.open(scheme + host + path);
    }

    /** The reply body; length[0] gets the announced length (-1 when unknown). */
    public static HttpStream openStream(HttpConnection connection, int[] length) throws IOException {
        // getLength gives -1 when the reply announces no length.
        length[0] = (int) connection.getLength();
        return new HttpStream(connection.openInputStream());
    }

    private static HttpConnection connect(String url, String method) throws IOException {
        String[] hp = UrlUtils.splitHostPath(url);
        HttpConnection c = openConnection(url.substring(0, url.indexOf("://") + 3), hp[0], hp[1]);
        c.setRequestMethod(method);
        return c;
    }

    /** args: {link, page address, cookies, file name, ...}; the file goes into the folder under its name. */
    private void download(String[] args, String folder) throws IOException {
        // args[0] is the link fetched; args[1] and args[2] become Referer and Cookie, and args[3]
        // names the file.
        HttpConnection c = connect(args[0], HttpConnection.GET);
        InputStream in = null;
        OutputStream out = null;
        FileHandle file = null;
        try {
            if (args[1] != null) {
                c.setRequestProperty("Referer", args[1]);
            }
            if (StringUtil.isNotEmpty(args[2])) {
                c.setRequestProperty("Cookie", args[2]);
            }
            // Anything but 200 aborts, and run then shows the error.
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException();
            }
            int[] length = new int[1];
            HttpStream body = openStream(c, length);
            in = body;
            // The name is joined to folder as it is, so folder has to end with its separator.
            file = FileHandle.open(folder + args[3], 3);
            if (!file.exists()) {
                file.create();
            }
            out = file.openOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // After each chunk the status shows the name, the bytes so far and, when the length is
            // known, the total.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                setMessage(args[3] + " " + StringUtil.formatSize(body.count) + (length[0] > 0 ? "/" + StringUtil.formatSize(length[0]) : ""));
            }
            // Closed here so a failing close reaches run as an error, and nulled so finally
            // doesn't close it again; success is shown only after that.
            out.close();
            out = null;
            AppContext.getInstance().showSuccess();
        } finally {
            StringUtil.close(in);
            StringUtil.close(out);
            StringUtil.close(c);
            if (file != null) {
                file.close();
            }
        }
    }

    /** The form of the tag, as multipart/form-data to its action; file fields send the file's bytes. */
    private void post(MarkupWriter page, byte[] formTag) throws IOException {
        // formTag[12] is the form's index in formData; the form tag's item holds {action,
        // charset}.
        Vector fields = (Vector) page.formData.elementAt(formTag[12]);
        String action = (String) ((Object[]) page.items.elementAt(DataRecord.readIndex(formTag, BrowserWindow.tagBytes, 0)))[0];
        // The boundary is made from the current time.
        String boundary = "----form" + System.currentTimeMillis();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Starting at 1 skips the form's own tag; hidden fields are sent too.
        for (int i = 1; i < fields.size(); i++) {
            byte[] tag = (byte[]) fields.elementAt(i);
            Object[] field = (Object[]) page.items.elementAt(DataRecord.readIndex(tag, BrowserWindow.tagBytes, 0));
            String value = field[1] == null ? "" : (String) field[1];
            StringBuffer head = new StringBuffer("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(field[0]).append('"');
            if (tag[0] == MarkupWriter.FILE) {
                // An empty file field sends no part at all, not even the closing CRLF.
                if (value.length() == 0) {
                    continue;
                }
                head.append("; filename=\"").append(value.substring(value.lastIndexOf('/') + 1)).append("\"\r\nContent-Type: application/octet-stream");
                body.write((head.append("\r\n\r\n").toString()).getBytes("UTF-8"));
                // The file's bytes go from exportFile through CallbackOutputStream and PageBuffer
                // straight into body.
                CallbackOutputStream file = new CallbackOutputStream(new PageBuffer(body));
                FileBrowser.exportFile(value, file, this, page, 0, 1, value.startsWith("photo://"));
                file.close();
            } else {
                body.write((head.append("\r\n\r\n").append(value).toString()).getBytes("UTF-8"));
            }
            // A CRLF ends each part before the next boundary.
            body.write("\r\n".getBytes());
        }
        // The final boundary with a trailing "--" ends the body.
        body.write(("--" + boundary + "--\r\n").getBytes());
        // The connection opens only after the whole body, file contents included, is built in
        // memory.
        HttpConnection c = connect(action, HttpConnection.POST);
        OutputStream out = null;
        InputStream in = null;
        try {
            String[] hp = UrlUtils.splitHostPath(action);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Adds the stored cookies and the User-Agent for the action's host.
            NetworkHelper.getInstance().applyHeaders(hp[0], hp[1], c);
            out = c.openOutputStream();
            out.write(body.toByteArray());
            // The request body is closed before the response code is read.
            out.close();
            out = null;
            int code = c.getResponseCode();
            // Cookies from the reply are kept even when the code is an error.
            NetworkHelper.getInstance().readHeaders(hp[0], c);
            in = openStream(c, new int[1]);
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            int b;
            // The whole reply is read byte by byte before the code is checked.
            while ((b = in.read()) >= 0) {
                reply.write(b);
            }
            if (code != HttpConnection.HTTP_OK) {
                throw new IOException();
            }
            // On 200 the reply text is shown as a message.
            AppContext.getInstance().showMessage(StringUtil.bytesToString(reply.toByteArray()));
        } finally {
            StringUtil.close(out);
            StringUtil.close(in);
            StringUtil.close(c);
        }
    }
}
