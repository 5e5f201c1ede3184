/*
 * Posts a JSON body to one EndpointCandidate, applied as a Function1 per candidate. Kind 0 sends
 * it to /login and turns the reply into a LoginResult, mapping HTTP statuses to distinct
 * exceptions. Any other kind sends it to /event and returns only the response code. Both paths
 * write the body as UTF-8, close the output stream before reading the status, and disconnect in a
 * finally block. Checked exceptions leave invoke through sneakyThrow, so the Function1 signature
 * need not declare them.
 */
package app.vpn;

import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.Charsets;

public final class ServerPostRequest extends Lambda implements Function1 {
    /**
     * body is sent in its toString() form; kind chooses the endpoint.
     */
    public final JSONObject body;
    public final int kind;

    public ServerPostRequest(JSONObject body, int kind) {
        super(1);
        this.kind = kind;
        this.body = body;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            switch (this.kind) {
                case 0:
                    EndpointCandidate endpointCandidate = (EndpointCandidate) obj;
                    Intrinsics.checkNotNullParameter(endpointCandidate, "c");
                    StringBuilder sb = new StringBuilder();
                    sb.append(endpointCandidate.apiUrl());
                    sb.append("/login");
                    // openConnection runs before the try, so a failure here propagates as thrown
                    // instead of becoming ImportException, and there is no connection to
                    // disconnect.
                    HttpURLConnection openConnection = ApiClient.openConnection(sb.toString(), endpointCandidate.insecure);
                    try {
                        openConnection.setRequestMethod("POST");
                        openConnection.setDoOutput(true);
                        openConnection.setRequestProperty("Content-Type", "application/json");
                        OutputStream outputStream = openConnection.getOutputStream();
                        try {
                            String requestBody = this.body.toString();
                            Intrinsics.checkNotNullExpressionValue(requestBody, "toString(...)");
                            byte[] bytes = requestBody.getBytes(Charsets.UTF_8);
                            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                            outputStream.write(bytes);
                        } catch (Throwable th) {
                            CloseableKt.closeFinally(outputStream, th);
                            throw th;
                        }
                        CloseableKt.closeFinally(outputStream, null);
                        int responseCode = openConnection.getResponseCode();
                        // 401 and 403 both give ProbeException with the same credentials message;
                        // 200 is parsed; any other status, e.g. 500, becomes ValidationException
                        // "HTTP 500".
                        if (responseCode != 401) {
                            if (responseCode != 403) {
                                if (responseCode == 200) {
                                    // The body text must parse as a JSON object; a parse failure
                                    // reaches the generic Exception catch below.
                                    JSONObject reply = new JSONObject(ApiClient.readResponseBody(openConnection));
                                    String authToken = reply.optString("auth_token", "");
                                    Intrinsics.checkNotNull(authToken);
                                    // A 200 reply with a missing or empty auth_token is rejected
                                    // with ExportException instead of returning an empty token.
                                    if (authToken.length() != 0) {
                                        int id = reply.optInt("id", 0);
                                        // Only a positive id is stored. A missing or zero id
                                        // leaves ApiClient.userId unchanged.
                                        if (id > 0) {
                                            ApiClient.userId = id;
                                        }
                                        // name and email fall back to empty strings when the reply
                                        // lacks them.
                                        String name = reply.optString("name", "");
                                        Intrinsics.checkNotNullExpressionValue(name, "optString(...)");
                                        String email = reply.optString("email", "");
                                        Intrinsics.checkNotNullExpressionValue(email, "optString(...)");
                                        return new LoginResult(authToken, name, email);
                                    } else {
                                        throw new ExportException("Invalid server response");
                                    }
                                } else {
                                    throw new ValidationException("HTTP " + responseCode);
                                }
                            } else {
                                throw new ProbeException("Invalid email or password");
                            }
                        } else {
                            throw new ProbeException("Invalid email or password");
                        }
                    } catch (VpnException e) {
                        throw e;
                    } catch (Exception exception) {
                        throw new ImportException("Unable to connect to server");
                    } finally {
                        // Runs on every path out of the try, including after a LoginResult is
                        // returned.
                        openConnection.disconnect();
                    }
                // Every kind other than 0 takes this branch.
                default:
                    EndpointCandidate endpointCandidate2 = (EndpointCandidate) obj;
                    Intrinsics.checkNotNullParameter(endpointCandidate2, "c");
                    HttpURLConnection openConnection2 = ApiClient.openConnection(endpointCandidate2.apiUrl() + "/event", endpointCandidate2.insecure);
                    try {
                        openConnection2.setRequestMethod("POST");
                        openConnection2.setDoOutput(true);
                        openConnection2.setRequestProperty("Content-Type", "application/json");
                        OutputStream outputStream2 = openConnection2.getOutputStream();
                        try {
                            String requestBody2 = this.body.toString();
                            Intrinsics.checkNotNullExpressionValue(requestBody2, "toString(...)");
                            byte[] bytes2 = requestBody2.getBytes(Charsets.UTF_8);
                            Intrinsics.checkNotNullExpressionValue(bytes2, "getBytes(...)");
                            outputStream2.write(bytes2);
                        } catch (Throwable th2) {
                            CloseableKt.closeFinally(outputStream2, th2);
                            throw th2;
                        }
                        CloseableKt.closeFinally(outputStream2, null);
                        // The status code is returned boxed and unchecked, so callers decide what
                        // counts as success; I/O errors propagate through the outer catch.
                        return Integer.valueOf(openConnection2.getResponseCode());
                    } finally {
                        openConnection2.disconnect();
                    }
            }
        } catch (Throwable thrown) {
            // Any Throwable, checked or unchecked, is rethrown unchanged.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
