/*
 * Sends a file as a multipart/form-data POST and parses the reply as JSON. The full constructor
 * prebuilds the header bytes once: the text fields followed by the file part's headers. upload()
 * then writes those bytes, copies the source stream, writes the closing delimiter and reads the
 * reply. Every chunk written is counted in TrafficCounter. The no-argument constructor leaves url,
 * body and source unset, so upload() needs an instance made by the full constructor.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import app.TrafficCounter;
import app.WidgetOptions;

public class MultipartUploader {
    private final static String BOUNDARY = "----------V2ymHFg03ehbqgZCaKO6jy";
    private final static String CONTENT_TYPE =
            "multipart/form-data; charset=utf-8; boundary=" + BOUNDARY;
    /**
     * The leading CRLF ends the file bytes, and the trailing "--" marks the last part.
     */
    private final static String FINAL_BOUNDARY = "\r\n--" + BOUNDARY + "--\r\n";
    private String url;
    private byte[] body;
    private InputStream source;
    /**
     * Every value in params must be a String, because formatData casts it. upload() reads source
     * but never closes it.
     */
    public MultipartUploader(String url, Hashtable params, String name, String fileName, String contentType, InputStream source) {
        this.url = url;
        this.source = source;
        this.body = WidgetOptions.toUtf8Bytes(formatData(params, name, fileName, contentType));
    }

    public MultipartUploader() {
    }

    /**
     * Each field becomes a disposition line, a blank line, the value and then a delimiter. The
     * string ends with the file part's headers and a blank line, so the raw file bytes follow
     * directly. With empty params, only the opening delimiter and the file headers remain.
     */
    private static String formatData(Hashtable params, String name, String fileName, String contentType) {
        StringBuffer sb = new StringBuffer("--").append(BOUNDARY).append("\r\n");
        Enumeration keys = params.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = (String) params.get(key);
            sb.append("Content-Disposition: form-data; name=\"").append(key).append("\"\r\n")
                    .append("\r\n").append(value).append("\r\n")
                    .append("--").append(BOUNDARY).append("\r\n");
        }
        sb.append("Content-Disposition: form-data; name=\"").append(name).append("\"; filename=\"")
                .append(fileName).append("\"\r\n").append("Content-Type: ").append(contentType).append("\r\n\r\n");
        return sb.toString();
    }

    /**
     * Returns the parsed JSON, or null when a non-I/O exception is caught and printed. I/O errors
     * are rethrown. The connection and both streams are closed in every case.
     */
    public Object upload() {
        HttpConnection hc = null;
        InputStream is = null;
        OutputStream os = null;
        Object result = null;
        try {
            hc = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
            hc.setRequestProperty("Content-Type", CONTENT_TYPE);
            hc.setRequestMethod("POST");
            os = hc.openOutputStream();

            os.write(body);
            TrafficCounter.addSample(body.length);
            int bytesRead;
            byte[] buffer = new byte[1024];
            // The copy stops on a read of 0 or -1.
            while ((bytesRead = source.read(buffer)) > 0) {
                os.write(buffer, 0, bytesRead);
                TrafficCounter.addSample(bytesRead);
            }
            os.write(FINAL_BOUNDARY.getBytes());
            // Counts the closing delimiter's length: the boundary plus four characters on each
            // side, hence plus 8.
            TrafficCounter.addSample(BOUNDARY.length() + 8);
            // The output is closed before the input is opened, which finishes the request body.
            WidgetOptions.closeQuietly(os);
            is = hc.openInputStream();
            result = Json.parse(is);
        } catch (IOException ioe) {
            // I/O errors reach the caller unchecked; upload() declares no exceptions
            throw MultipartUploader.<RuntimeException>sneakyThrow(ioe);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            WidgetOptions.closeQuietly(is);
            WidgetOptions.closeQuietly(os);
            WidgetOptions.closeQuietly(hc);
        }

        return result;
    }

    /**
     * The unchecked cast to T lets a checked exception pass without a throws clause. The return
     * type lets the caller write "throw" so the compiler sees the branch end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
