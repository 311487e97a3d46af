/*
 * A Volley request that builds its whole multipart body in memory when Volley calls getBody: one
 * part per non-null string param, then one part holding the file's bytes as image/jpeg, then the
 * closing boundary. The optional progress listener is fed while the file is copied into that
 * buffer. parseNetworkResponse decodes the reply in its header charset, and deliverResponse hands
 * the text to the listener unparsed.
 */
package com.lorbedor.app.deepdream.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * POSTs multipart/form-data: the string params, then the file under the given field name. The
 * answer body goes to the listener as a String.
 */
public class ImageUploadRequest extends Request<Object> {

    /**
     * Set once when the class loads, so every upload in a process shares it. getBodyContentType
     * and getBody must use this same value.
     */
    private static final String BOUNDARY = "DeepDreamBoundary" + System.currentTimeMillis();

    private final Response.Listener<Object> listener;
    private final File file;
    private final long fileLength;
    private final Map<String, String> stringParams;
    private final Map<String, String> headers;
    private final String fileField;
    private final boolean reportProgress;
    private final UploadProgressListener progressListener;

    /**
     * @param headers        extra request headers, or null for none
     * @param reportProgress whether progressListener is told how far the file has come
     */
    public ImageUploadRequest(String url, Response.ErrorListener errorListener, Response.Listener<Object> listener,
                              File file, long fileLength, Map<String, String> stringParams,
                              Map<String, String> headers, String fileField, boolean reportProgress,
                              UploadProgressListener progressListener) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
        this.file = file;
        this.fileLength = fileLength;
        this.stringParams = stringParams;
        this.headers = headers;
        this.fileField = fileField;
        this.reportProgress = reportProgress;
        this.progressListener = progressListener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Headers passed in replace Volley's defaults rather than adding to them.
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + BOUNDARY;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            for (Map.Entry<String, String> param : stringParams.entrySet()) {
                // A null value is skipped rather than sent as the text "null".
                if (param.getValue() != null) {
                    write(body, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + param.getKey()
                            + "\"\r\n\r\n" + param.getValue() + "\r\n");
                }
            }
            write(body, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fileField
                    + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n");
            InputStream in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            long transferred = 0;
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
                transferred += n;
                if (reportProgress && progressListener != null) {
                    // The percent uses integer division over fileLength. For a 20000-byte file,
                    // the first 8192-byte read gives 100*8192/20000 = 40. Math.max keeps a
                    // fileLength of 0 from dividing by zero.
                    progressListener.onProgress(transferred, (int) (100 * transferred / Math.max(fileLength, 1)));
                }
            }
            in.close();
            write(body, "\r\n--" + BOUNDARY + "--\r\n");
        } catch (IOException e) {
            // A file that cannot be read fails the request through Volley's error path, since
            // getBody may only throw AuthFailureError.
            throw new AuthFailureError("The image could not be read", e);
        }
        return body.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes("UTF-8"));
    }

    @Override
    protected Response<Object> parseNetworkResponse(NetworkResponse response) {
        String body;
        try {
            body = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform's default charset when the header names one that Java
            // does not support.
            body = new String(response.data);
        }
        return Response.success((Object) body, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(Object response) {
        listener.onResponse(response);
    }
}
