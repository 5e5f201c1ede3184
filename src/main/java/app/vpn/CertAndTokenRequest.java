/*
 * Fetches per-endpoint credentials for a stored auth token, as a Function1 that callers apply to
 * one EndpointCandidate at a time. Kind 0 returns whatever ApiClient.getWithAuthToken gives for
 * the candidate's /cert URL. Any other kind POSTs an empty JSON object to /web-token and returns
 * the web_token field, or null. Both paths pass the candidate's insecure flag along when opening
 * the connection.
 */
package app.vpn;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;

import org.json.JSONObject;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.Charsets;

/**
 * kind selects which request is made and token is sent with it; both are fixed at construction.
 */
public final class CertAndTokenRequest extends Lambda implements Function1 {
    public final int kind;
    public final String token;

    public CertAndTokenRequest(int kind, String token) {
        super(1);
        this.kind = kind;
        this.token = token;
    }

    @Override
    public final Object invoke(Object obj) {
        // Both branches cast the argument to EndpointCandidate and delegate to request, which does
        // the branching on kind; any other argument type throws ClassCastException.
        int i = this.kind;
        if (i != 0) {
            return request((EndpointCandidate) obj);
        }
        return request((EndpointCandidate) obj);
    }

    public final String request(EndpointCandidate endpointCandidate) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(endpointCandidate, "c");
                StringBuilder sb = new StringBuilder();
                sb.append(endpointCandidate.apiUrl());
                sb.append("/cert");
                String token = this.token;
                return ApiClient.getWithAuthToken(sb.toString(), token, endpointCandidate.insecure);
            default:
                Intrinsics.checkNotNullParameter(endpointCandidate, "c");
                String result = null;
                try {
                    HttpURLConnection openConnection = ApiClient.openConnection(endpointCandidate.apiUrl() + "/web-token", endpointCandidate.insecure);
                    openConnection.setRequestMethod("POST");
                    openConnection.setDoOutput(true);
                    openConnection.setRequestProperty("Content-Type", "application/json");
                    // The header value is the token with a Bearer prefix and a space, e.g. token
                    // abc gives "Bearer abc".
                    openConnection.setRequestProperty("x-auth-token", "Bearer " + this.token);
                    OutputStream outputStream = openConnection.getOutputStream();
                    Charset charset = Charsets.UTF_8;
                    try {
                        // The body is the two-byte UTF-8 text {}; closeFinally closes the stream
                        // whether the write succeeds or throws.
                        byte[] bytes = "{}".getBytes(charset);
                        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                        outputStream.write(bytes);
                    } catch (Throwable th) {
                        CloseableKt.closeFinally(outputStream, th);
                        throw th;
                    }
                    CloseableKt.closeFinally(outputStream, null);
                    String webToken;
                    // Any status other than 200 yields null without reading the body.
                    if (openConnection.getResponseCode() == 200) {
                        InputStream inputStream = openConnection.getInputStream();
                        Intrinsics.checkNotNullExpressionValue(inputStream, "getInputStream(...)");
                        Reader inputStreamReader = new InputStreamReader(inputStream, charset);
                        if (!(inputStreamReader instanceof BufferedReader)) {
                            // The InputStreamReader is wrapped in an 8192-char BufferedReader so
                            // the cast on the next line holds.
                            inputStreamReader = new BufferedReader(inputStreamReader, 8192);
                        }
                        String responseText = TextStreamsKt.readText((BufferedReader) inputStreamReader);
                        // optString with a null fallback returns null when web_token is absent, so
                        // a 200 reply without that field also yields null.
                        webToken = new JSONObject(responseText).optString("web_token", null);
                    } else {
                        webToken = null;
                    }
                    openConnection.disconnect();
                    result = webToken;
                } catch (Exception exception) {
                    // A failed request yields no web token.
                }
                // result stays null when any Exception is thrown, including connection, I/O and
                // JSON parse errors.
                return result;
        }
    }
}
