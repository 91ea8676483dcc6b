/*
 * Wraps the app's JSON HTTP API. Each call appends a path to BASE_URL, adds the bearer token from
 * AppUtil and an X-Platform header, and unwraps a reply envelope: a true "ok" field with a status
 * below 400 yields the "data" object, and anything else becomes an ApiException built from the
 * "error" object. get, post and delete share request(), which drives HttpURLConnection. patch
 * writes HTTP/1.1 by hand over a socket and parses the reply itself, using decodeChunked for
 * chunked bodies, while the two upload methods build multipart bodies in memory. Failures escape
 * through sneakyThrow without a throws clause, and one shared instance comes from getInstance.
 */
package com.almevan.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiClient {
    /**
     * Lazily created singleton; getInstance fills it on the first call and returns the same object
     * afterwards.
     */
    public static ApiClient instance;
    /**
     * Every request URL is this prefix plus a path such as "/api/upload/image"; the scheme part
     * comes from AppUtil.getSchemePrefix().
     */
    public static final String BASE_URL = AppUtil.getSchemePrefix() + "service.example";
    public static final String baseUrl = BASE_URL;
    /**
     * Read on each request for the auth token, device id and package info; when built through
     * getInstance it is the application context.
     */
    public final Context context;

    public ApiClient(Context context) {
        this.context = context;
    }

    /**
     * The first caller's context is reduced to its application context before it is stored, so the
     * singleton does not keep an Activity alive; later calls ignore their argument and get the
     * same instance.
     */
    public static synchronized ApiClient getInstance(Context context) {
        ApiClient apiClient;
        synchronized (ApiClient.class) {
            if (instance == null) {
                instance = new ApiClient(context.getApplicationContext());
            }
            apiClient = instance;
        }
        return apiClient;
    }

    /**
     * Issues a GET with 15-second timeouts after building a query string from the map. Keys and
     * values are URL-encoded as UTF-8, and pair order follows the HashMap. Example: {page=2, q=a
     * b} gives "?page=2&q=a+b", or the two pairs swapped.
     */
    public final JSONObject get(String str, HashMap hashMap) {
        String str2;
        StringBuilder sb = new StringBuilder();
        sb.append(str);
        if (hashMap == null || hashMap.isEmpty()) {
            str2 = "";
        } else {
            StringBuilder sb2 = new StringBuilder("?");
            boolean z = true;
            for (Map.Entry entry : (Set<Map.Entry>) hashMap.entrySet()) {
                // The separator flag flips only after a pair is written, so skipped null entries
                // leave no stray "&"; if every value is null, the query is a lone "?".
                if (entry.getValue() != null) {
                    if (!z) {
                        sb2.append("&");
                    }
                    try {
                        sb2.append(URLEncoder.encode((String) entry.getKey(), "UTF-8"));
                        sb2.append("=");
                        sb2.append(URLEncoder.encode((String) entry.getValue(), "UTF-8"));
                    } catch (Exception e) {
                    }
                    z = false;
                }
            }
            str2 = sb2.toString();
        }
        sb.append(str2);
        return request("GET", sb.toString(), null, 15000);
    }

    /**
     * Sends the object's JSON text as the body, with the same envelope handling and 15-second
     * timeouts as request().
     */
    public final JSONObject post(String str, JSONObject jSONObject) {
        return request("POST", str, jSONObject.toString(), 15000);
    }

    // PATCH is sent over a raw socket with a hand-built HTTP/1.1 request.
    public final JSONObject patch(String str, JSONObject jSONObject) {
        // HttpURLConnection.setRequestMethod throws ProtocolException for "PATCH", so request()
        // cannot carry this verb.
        try {
            Socket socket = null;
            try {
                String jSONObject2 = jSONObject.toString();
                URL url = new URL(BASE_URL + str);
                boolean secure = AppUtil.isHttps(url.getProtocol());
                int port;
                // An explicit port in the URL wins; otherwise HTTPS uses 443 and plain HTTP uses
                // 80, and the same number goes into the Host header below.
                if (url.getPort() > 0) {
                    port = url.getPort();
                } else if (secure) {
                    port = 443;
                } else {
                    port = 80;
                }
                socket = secure ? SSLSocketFactory.getDefault().createSocket() : new Socket();
                // Connecting may take 15 s; each later read may block up to 30 s before a
                // SocketTimeoutException, which ends up as a NETWORK error.
                socket.connect(new InetSocketAddress(url.getHost(), port), 15000);
                socket.setSoTimeout(30000);
                if (secure) {
                    // SSL sockets don't check the host name on their own
                    SSLSocket sslSocket = (SSLSocket) socket;
                    // The handshake must finish before getSession() has a peer certificate to
                    // check against the host.
                    sslSocket.startHandshake();
                    if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(url.getHost(), sslSocket.getSession())) {
                        throw new SSLPeerUnverifiedException("Host name not verified: " + url.getHost());
                    }
                }
                // The request line carries the path and query but not the host, e.g. "PATCH
                // /api/x?y=1 HTTP/1.1".
                StringBuilder sb = new StringBuilder("PATCH ");
                sb.append(url.getPath());
                sb.append(url.getQuery() == null ? "" : "?" + url.getQuery());
                sb.append(" HTTP/1.1\r\nHost: ");
                sb.append(url.getHost());
                sb.append(":");
                sb.append(port);
                // Connection: close makes the server end the stream after one response, which is
                // what lets the read loop below stop at end of stream.
                sb.append("\r\nAccept: application/json\r\nConnection: close\r\n");
                // Unlike request(), no X-App-Build or X-Device-Id header is sent here.
                String token = AppUtil.getToken(context);
                if (token != null) {
                    sb.append("Authorization: Bearer ");
                    sb.append(token);
                    sb.append("\r\n");
                }
                // Content-Length counts UTF-8 bytes, not chars: {"n":"é"} is 9 chars but 10 bytes.
                sb.append("X-Platform: android\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: ").append(jSONObject2.getBytes("UTF-8").length).append("\r\n\r\n");
                OutputStream outputStream = socket.getOutputStream();
                outputStream.write(sb.toString().getBytes("UTF-8"));
                outputStream.write(jSONObject2.getBytes("UTF-8"));
                outputStream.flush();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                InputStream inputStream = socket.getInputStream();
                byte[] bArr = new byte[8192];
                while (true) {
                    int read = inputStream.read(bArr);
                    if (read <= 0) {
                        break;
                    }
                    byteArrayOutputStream.write(bArr, 0, read);
                }
                // ISO-8859-1 maps each byte to exactly one char, so header splitting and the
                // byte-counted chunk sizes line up with string indexes; after de-chunking, the
                // text is turned back into bytes and decoded as UTF-8.
                String str2 = new String(byteArrayOutputStream.toByteArray(), "ISO-8859-1");
                int indexOf = str2.indexOf("\r\n\r\n");
                if (indexOf >= 0) {
                    String substring = str2.substring(0, indexOf);
                    String substring2 = str2.substring(indexOf + 4);
                    String[] split = substring.split("\\r?\\n");
                    // The status is the second token of the status line, e.g. "HTTP/1.1 204 No
                    // Content" gives 204. A one-token line gives 0, and a non-numeric token throws
                    // and is reported as NETWORK.
                    String[] split2 = split[0].split(" ");
                    int parseInt = split2.length > 1 ? Integer.parseInt(split2[1]) : 0;
                    // Matches this exact lowercase phrase anywhere in the headers, so a header
                    // written without the single space after the colon is not recognised as
                    // chunked.
                    if (substring.toLowerCase(Locale.US).contains("transfer-encoding: chunked")) {
                        substring2 = decodeChunked(substring2);
                    }
                    substring2 = new String(substring2.getBytes("ISO-8859-1"), "UTF-8");
                    // An empty body parses as {}, which has no "ok" and so fails as
                    // "HTTP_<status>"; unparseable JSON falls into the generic catch and becomes
                    // NETWORK, not BAD_RESPONSE as in request().
                    JSONObject jSONObject3 = new JSONObject(substring2.length() == 0 ? "{}" : substring2);
                    if (jSONObject3.optBoolean("ok", false) && parseInt < 400) {
                        JSONObject optJSONObject = jSONObject3.optJSONObject("data");
                        if (optJSONObject == null) {
                            optJSONObject = new JSONObject();
                        }
                        return optJSONObject;
                    }
                    JSONObject optJSONObject2 = jSONObject3.optJSONObject("error");
                    throw new ApiException(optJSONObject2 == null ? "HTTP_" + parseInt : optJSONObject2.optString("code", "HTTP_" + parseInt), optJSONObject2 != null ? optJSONObject2.optString("message", "请求失败") : "请求失败", parseInt);
                }
                // Reached when no blank line separates headers from body, for example when the
                // connection closes in the middle of the headers.
                throw new ApiException("BAD_RESPONSE", "服务器返回异常", 0);
            } catch (ApiException apiException) {
                throw apiException;
            } catch (Exception e) {
                Log.e("GC_LOGIN", "api PATCH " + str, e);
                throw new ApiException("NETWORK", "网络不太顺畅，检查一下连接", 0);
            } finally {
                // The socket is closed on every path, and errors from close are ignored.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception unused) {
                    }
                }
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * The response data is discarded, but errors still throw from request().
     */
    public final void delete(String str) {
        request("DELETE", str, null, 15000);
    }

    /**
     * Shared core of get, post and delete: str is the HTTP method, str2 the path under BASE_URL,
     * str3 an optional JSON body, and i both the connect and the read timeout in milliseconds.
     */
    public final JSONObject request(String str, String str2, String str3, int i) {
        try {
            HttpURLConnection httpURLConnection = null;
            try {
                httpURLConnection = (HttpURLConnection) new URL(BASE_URL + str2).openConnection();
                httpURLConnection.setRequestMethod(str);
                httpURLConnection.setConnectTimeout(i);
                httpURLConnection.setReadTimeout(i);
                httpURLConnection.setRequestProperty("Accept", "application/json");
                httpURLConnection.setRequestProperty("Connection", "close");
                httpURLConnection.setRequestProperty("X-App-Build", String.valueOf(getAppVersionCode()));
                // A failure to read the device id only drops this header; it does not abort the
                // request.
                try {
                    httpURLConnection.setRequestProperty("X-Device-Id", AppUtil.getDeviceId(context));
                } catch (Throwable th) {
                }
                httpURLConnection.setRequestProperty("X-Platform", "android");
                String token = AppUtil.getToken(context);
                if (token != null) {
                    httpURLConnection.setRequestProperty("Authorization", "Bearer ".concat(token));
                }
                httpURLConnection.setRequestProperty("X-Platform", "android");
                // Only a non-null body switches the connection to output mode, so GET and DELETE
                // send no body.
                if (str3 != null) {
                    httpURLConnection.setDoOutput(true);
                    httpURLConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream outputStream = httpURLConnection.getOutputStream();
                    outputStream.write(str3.getBytes("UTF-8"));
                    outputStream.flush();
                    outputStream.close();
                }
                int responseCode = httpURLConnection.getResponseCode();
                // Statuses of 400 and up carry their body on the error stream; if that stream is
                // null, readBody yields "" and the envelope below falls back to "HTTP_<status>".
                String readBody = readBody(responseCode >= 400 ? httpURLConnection.getErrorStream() : httpURLConnection.getInputStream());
                JSONObject response;
                try {
                    response = new JSONObject(readBody == null || readBody.length() == 0 ? "{}" : readBody);
                } catch (JSONException jsonException) {
                    throw new ApiException("BAD_RESPONSE", "服务器返回异常，请稍后再试", responseCode);
                }
                // Both conditions are needed: a 200 with "ok":false and a 500 with "ok":true are
                // both errors.
                if (response.optBoolean("ok", false) && responseCode < 400) {
                    JSONObject optJSONObject = response.optJSONObject("data");
                    // A success without a data object yields an empty object, never null.
                    return optJSONObject == null ? new JSONObject() : optJSONObject;
                }
                JSONObject optJSONObject2 = response.optJSONObject("error");
                // Example: a 404 with {"ok":false} and no error object gives code "HTTP_404", the
                // default message and status 404.
                String optString = optJSONObject2 == null ? "HTTP_" + responseCode : optJSONObject2.optString("code", "HTTP_" + responseCode);
                String optString2 = optJSONObject2 == null ? "请求失败" : optJSONObject2.optString("message", "请求失败");
                // This form also keeps error.meta, error.data and the top-level data, so callers
                // can read details sent with a failure.
                throw new ApiException(optString, optString2, responseCode, optJSONObject2 == null ? null : optJSONObject2.optJSONObject("meta"), optJSONObject2 != null ? optJSONObject2.optJSONObject("data") : null, response.optJSONObject("data"));
            } catch (ApiException apiException) {
                throw apiException;
            } catch (IOException ioException) {
                Log.e("GC_LOGIN", "api " + str + " " + str2, ioException);
                throw new ApiException("NETWORK", "网络不太顺畅，检查一下连接", 0);
            } finally {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
        } catch (Throwable th2) {
            throw sneakyThrow(th2);
        }
    }

    /**
     * Returns "" for a null stream. Lines are joined without their terminators, which JSON
     * tolerates because a raw line break may only sit between tokens.
     */
    public static String readBody(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return "";
        }
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        while (true) {
            String readLine = bufferedReader.readLine();
            if (readLine == null) {
                bufferedReader.close();
                return sb.toString();
            }
            sb.append(readLine);
        }
    }

    /**
     * Returns 0 if the package lookup fails; on API 28 and above, the long version code is cast to
     * int.
     */
    public final int getAppVersionCode() {
        try {
            PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= 28 ? (int) packageInfo.getLongVersionCode() : packageInfo.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Uploads an identity photo as multipart form data and returns the server's photo_id. The body
     * has a text part "side" holding str2 and a file part holding bArr, named str and labelled
     * image/jpeg.
     */
    public final String uploadRealnameImage(byte[] bArr, String str, String str2) throws ApiException {
        String str3 = "----gcrn" + System.currentTimeMillis();
        try {
            HttpURLConnection httpURLConnection = null;
            try {
                httpURLConnection = (HttpURLConnection) new URL(BASE_URL + "/api/realname/upload").openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setConnectTimeout(15000);
                httpURLConnection.setReadTimeout(30000);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + str3);
                String token = AppUtil.getToken(context);
                if (token != null) {
                    httpURLConnection.setRequestProperty("Authorization", "Bearer ".concat(token));
                }
                httpURLConnection.setRequestProperty("X-Platform", "android");
                // The whole body, image included, is assembled in memory and then written in one
                // go, so memory use grows with the image size.
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byteArrayOutputStream.write(("--" + str3 + "\r\n").getBytes("UTF-8"));
                byteArrayOutputStream.write("Content-Disposition: form-data; name=\"side\"\r\n\r\n".getBytes("UTF-8"));
                byteArrayOutputStream.write(str2.getBytes("UTF-8"));
                byteArrayOutputStream.write("\r\n".getBytes("UTF-8"));
                byteArrayOutputStream.write(("--" + str3 + "\r\n").getBytes("UTF-8"));
                byteArrayOutputStream.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + str + "\"\r\n").getBytes("UTF-8"));
                byteArrayOutputStream.write("Content-Type: image/jpeg\r\n\r\n".getBytes("UTF-8"));
                byteArrayOutputStream.write(bArr);
                // The closing delimiter is the boundary followed by "--", preceded by the CRLF
                // that ends the file part.
                byteArrayOutputStream.write(("\r\n--" + str3 + "--\r\n").getBytes("UTF-8"));
                OutputStream outputStream = httpURLConnection.getOutputStream();
                outputStream.write(byteArrayOutputStream.toByteArray());
                outputStream.flush();
                outputStream.close();
                int responseCode = httpURLConnection.getResponseCode();
                String readBody = readBody(responseCode >= 400 ? httpURLConnection.getErrorStream() : httpURLConnection.getInputStream());
                JSONObject jSONObject = new JSONObject(readBody == null || readBody.length() == 0 ? "{}" : readBody);
                // Success needs ok true, a status below 400 and a non-empty data.photo_id; a
                // missing data object or photo_id is treated as UPLOAD_FAILED with the real
                // status.
                if (jSONObject.optBoolean("ok", false) && responseCode < 400) {
                    JSONObject optJSONObject = jSONObject.optJSONObject("data");
                    if (optJSONObject == null) {
                        throw new ApiException("UPLOAD_FAILED", "照片上传失败，请重试", responseCode);
                    }
                    String optString = optJSONObject.optString("photo_id", "");
                    if (optString.length() == 0) {
                        throw new ApiException("UPLOAD_FAILED", "照片上传失败，请重试", responseCode);
                    }
                    return optString;
                }
                JSONObject optJSONObject2 = jSONObject.optJSONObject("error");
                String optString2 = optJSONObject2 == null ? "UPLOAD_FAILED" : optJSONObject2.optString("code", "UPLOAD_FAILED");
                String optString3 = optJSONObject2 == null ? "" : optJSONObject2.optString("message", "");
                // When the server gives no message, one is chosen locally: status 413 or code
                // FILE_TOO_LARGE picks the too-large text, BAD_FILE_TYPE picks the jpg/png text,
                // and anything else picks the generic retry text.
                if (optString3.length() == 0) {
                    if (responseCode != 413 && !"FILE_TOO_LARGE".equals(optString2)) {
                        optString3 = "BAD_FILE_TYPE".equals(optString2) ? "只支持 jpg/png 格式的照片" : "照片上传失败，请重试";
                    } else {
                        optString3 = "照片太大，换一张小一点的";
                    }
                }
                throw new ApiException(optString2, optString3, responseCode);
            } catch (ApiException apiException) {
                throw apiException;
            } catch (IOException ioException) {
                // I/O failures become NETWORK, and any other exception, such as a JSON parse
                // error, becomes UPLOAD_FAILED, both with status 0.
                throw new ApiException("NETWORK", "照片上传失败，检查网络", 0);
            } catch (Exception e2) {
                throw new ApiException("UPLOAD_FAILED", "照片上传失败，请重试", 0);
            } finally {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Sends the same request as uploadImage, so the bytes are always labelled image/jpeg.
     */
    public final String uploadFile(byte[] bArr, String str) {
        return uploadImage(bArr, str);
    }

    /**
     * Sends one file part to /api/upload/image with a 15 s connect and 30 s read timeout. Returns
     * data.url, else data.path, else "" when neither is present or there is no data object.
     */
    public final String uploadImage(byte[] bArr, String str) {
        String str2 = "----gc" + System.currentTimeMillis();
        try {
            HttpURLConnection httpURLConnection = null;
            try {
                httpURLConnection = (HttpURLConnection) new URL(BASE_URL + "/api/upload/image").openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setConnectTimeout(15000);
                httpURLConnection.setReadTimeout(30000);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + str2);
                String token = AppUtil.getToken(context);
                if (token != null) {
                    httpURLConnection.setRequestProperty("Authorization", "Bearer ".concat(token));
                }
                httpURLConnection.setRequestProperty("X-Platform", "android");
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byteArrayOutputStream.write(("--" + str2 + "\r\n").getBytes("UTF-8"));
                byteArrayOutputStream.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + str + "\"\r\n").getBytes("UTF-8"));
                byteArrayOutputStream.write("Content-Type: image/jpeg\r\n\r\n".getBytes("UTF-8"));
                byteArrayOutputStream.write(bArr);
                byteArrayOutputStream.write(("\r\n--" + str2 + "--\r\n").getBytes("UTF-8"));
                OutputStream outputStream = httpURLConnection.getOutputStream();
                outputStream.write(byteArrayOutputStream.toByteArray());
                outputStream.flush();
                outputStream.close();
                int responseCode = httpURLConnection.getResponseCode();
                String readBody = readBody(responseCode >= 400 ? httpURLConnection.getErrorStream() : httpURLConnection.getInputStream());
                JSONObject response = new JSONObject(readBody == null || readBody.length() == 0 ? "{}" : readBody);
                // A false ok or a status of 400 or more fails, using the server's error code and
                // message when they are present.
                if (!response.optBoolean("ok", false) || responseCode >= 400) {
                    JSONObject optJSONObject = response.optJSONObject("error");
                    throw new ApiException(optJSONObject == null ? "UPLOAD_FAILED" : optJSONObject.optString("code", "UPLOAD_FAILED"), optJSONObject == null ? "图片上传失败" : optJSONObject.optString("message", "图片上传失败"), responseCode);
                }
                JSONObject optJSONObject2 = response.optJSONObject("data");
                if (optJSONObject2 != null) {
                    // Example: {"ok":true,"data":{"path":"/u/a.jpg"}} returns "/u/a.jpg" because
                    // url is absent.
                    return optJSONObject2.optString("url", optJSONObject2.optString("path", ""));
                }
                return "";
            } catch (ApiException apiException) {
                throw apiException;
            } catch (IOException ioException) {
                throw new ApiException("NETWORK", "图片上传失败，检查网络", 0);
            } catch (Exception e2) {
                throw new ApiException("UPLOAD_FAILED", "图片上传失败", 0);
            } finally {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * True only for an ApiException with status 401; network errors carry status 0 and never
     * count.
     */
    public static boolean isUnauthorized(Throwable th) {
        return (th instanceof ApiException) && ((ApiException) th).httpStatus == 401;
    }

    /**
     * Decodes a chunked body held as one char per byte: each chunk is a hex size line, CRLF, that
     * many chars, then CRLF, until a size of zero. Example: "5\r\nhello\r\n0\r\n\r\n" gives
     * "hello", and the cursor moves from 0 to 10 after the first chunk.
     */
    public static String decodeChunked(String str) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        try {
            while (i < str.length()) {
                int indexOf = str.indexOf("\r\n", i);
                if (indexOf < 0) {
                    break;
                }
                // A size line with an extension such as "5;x=1" fails to parse, and the catch then
                // returns what was decoded before it; a missing CRLF ends decoding the same way.
                int parseInt = Integer.parseInt(str.substring(i, indexOf).trim(), 16);
                if (parseInt == 0) {
                    break;
                }
                int i2 = indexOf + 2;
                // Clamped to the end of the string, so a truncated last chunk yields the part it
                // has instead of throwing.
                sb.append(str, i2, Math.min(i2 + parseInt, str.length()));
                // Skips the chunk data and its trailing CRLF to reach the next size line.
                i = i2 + parseInt + 2;
            }
        } catch (Exception e) {
        }
        return sb.toString();
    }

    // Rethrows any throwable without having to declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
