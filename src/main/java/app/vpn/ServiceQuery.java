/*
 * Bundles eight Function1 behaviours selected by kind and exposed as shared static instances.
 * Kinds 0 to 2 each issue one GET against an EndpointCandidate's apiUrl() and return parsed data:
 * curated bypass lists, the IP from /geo, or the raw /versions object. Kind 3 returns a random
 * one-character string, kinds 4 and 5 pick the second or first element of a Pair as a Comparable,
 * and kinds 6 and 7 report whether a WeakReference has been cleared, which StatusManager uses to
 * prune its listener list. Checked exceptions escape through sneakyThrow.
 */
package app.vpn;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import org.json.JSONObject;
import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.random.Random;
import kotlin.text.StringsKt;

public final class ServiceQuery extends Lambda implements Function1 {
    public static final ServiceQuery bypassCurated = new ServiceQuery(0);
    public static final ServiceQuery geoLookup = new ServiceQuery(1);
    public static final ServiceQuery versions = new ServiceQuery(2);
    public static final ServiceQuery version = new ServiceQuery(3);
    public static final ServiceQuery pairSecond = new ServiceQuery(4);
    public static final ServiceQuery pairFirst = new ServiceQuery(5);
    public static final ServiceQuery isClearedRef = new ServiceQuery(6);
    public static final ServiceQuery isClearedRefFilter = new ServiceQuery(7);
    /**
     * kind selects the branch in invoke; values above 7 fall into the last branch, the
     * WeakReference check.
     */
    public final int kind;

    public ServiceQuery(int kind) {
        super(1);
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            int i = this.kind;
            switch (i) {
                case 0:
                    EndpointCandidate endpointCandidate = (EndpointCandidate) obj;
                    Intrinsics.checkNotNullParameter(endpointCandidate, "c");
                    StringBuilder sb = new StringBuilder();
                    sb.append(endpointCandidate.apiUrl());
                    sb.append("/bypass/curated");
                    HttpURLConnection openConnection = ApiClient.openConnection(sb.toString(), endpointCandidate.insecure);
                    try {
                        openConnection.setRequestMethod("GET");
                        // Only 200 is parsed; any other status throws ValidationException carrying
                        // the code, e.g. "HTTP 404".
                        if (openConnection.getResponseCode() == 200) {
                            JSONObject reply = new JSONObject(ApiClient.readResponseBody(openConnection));
                            JSONObject lists = reply.optJSONObject("lists");
                            JSONObject blackList;
                            // The black list comes from lists.black when both exist; otherwise the
                            // top-level sites object is used, so a reply with only sites still
                            // fills it.
                            if (lists == null || (blackList = lists.optJSONObject("black")) == null) {
                                blackList = reply.optJSONObject("sites");
                            }
                            CuratedBypass blackRegions = ApiClient.parseRegions(blackList);
                            // The white list is read only from lists.white; with no lists object,
                            // parseRegions receives null.
                            CuratedBypass whiteRegions = ApiClient.parseRegions(lists != null ? lists.optJSONObject("white") : null);
                            // Both lists are returned together, black first.
                            return new CuratedLists(blackRegions, whiteRegions);
                        } else {
                            throw new ValidationException("HTTP " + openConnection.getResponseCode());
                        }
                    } finally {
                        openConnection.disconnect();
                    }
                case 1:
                    EndpointCandidate endpointCandidate2 = (EndpointCandidate) obj;
                    Intrinsics.checkNotNullParameter(endpointCandidate2, "c");
                    String apiUrl = endpointCandidate2.apiUrl();
                    Intrinsics.checkNotNullParameter(apiUrl, "base");
                    HttpURLConnection openConnection2 = ApiClient.openConnection(apiUrl + "/geo", endpointCandidate2.insecure);
                    String optString;
                    try {
                        openConnection2.setRequestMethod("GET");
                        // The 3000 ms connect and read limits and Connection: close keep this
                        // lookup short and ask the server not to keep the socket open.
                        openConnection2.setConnectTimeout(3000);
                        openConnection2.setReadTimeout(3000);
                        openConnection2.setRequestProperty("Connection", "close");
                        int responseCode = openConnection2.getResponseCode();
                        if (responseCode != 200) {
                            throw new ValidationException("HTTP " + responseCode);
                        }
                        // A missing ip field yields an empty string rather than an error.
                        optString = new JSONObject(ApiClient.readResponseBody(openConnection2)).optString("ip", "");
                        Intrinsics.checkNotNullExpressionValue(optString, "optString(...)");
                    } catch (VpnException e) {
                        throw e;
                    } catch (Exception exception) {
                        throw new ImportException("Unable to connect");
                    } finally {
                        openConnection2.disconnect();
                    }
                    return optString;
                case 2:
                    EndpointCandidate endpointCandidate3 = (EndpointCandidate) obj;
                    Intrinsics.checkNotNullParameter(endpointCandidate3, "c");
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append(endpointCandidate3.apiUrl());
                    sb2.append("/versions");
                    HttpURLConnection openConnection3 = ApiClient.openConnection(sb2.toString(), endpointCandidate3.insecure);
                    try {
                        openConnection3.setRequestMethod("GET");
                        int responseCode3 = openConnection3.getResponseCode();
                        if (responseCode3 == 200) {
                            // The whole reply object is returned without checking any of its
                            // fields.
                            return new JSONObject(ApiClient.readResponseBody(openConnection3));
                        } else {
                            throw new ValidationException("HTTP " + responseCode3);
                        }
                    } finally {
                        openConnection3.disconnect();
                    }
                case 3:
                    ((Number) obj).intValue();
                    // StringsKt.random picks one of the 36 letters and digits with Random.Default,
                    // so the result is always a single character such as "q" or "7".
                    return String.valueOf(StringsKt.random("abcdefghijklmnopqrstuvwxyz0123456789", Random.Default));
                case 4:
                    Pair pair = (Pair) obj;
                    Comparable comparable;
                    // i is 4 on this path, so the inner switch takes getSecond.
                    switch (i) {
                        case 4:
                            Intrinsics.checkNotNullParameter(pair, "it");
                            comparable = (Comparable) pair.getSecond();
                            break;
                        default:
                            Intrinsics.checkNotNullParameter(pair, "it");
                            comparable = (Comparable) pair.getFirst();
                            break;
                    }
                    return comparable;
                case 5:
                    Pair pair2 = (Pair) obj;
                    Comparable comparable2;
                    // i is 5 on this path, so the default arm returns getFirst; e.g. Pair(3, 9)
                    // gives 9 under kind 4 and 3 under kind 5.
                    switch (i) {
                        case 4:
                            Intrinsics.checkNotNullParameter(pair2, "it");
                            comparable2 = (Comparable) pair2.getSecond();
                            break;
                        default:
                            Intrinsics.checkNotNullParameter(pair2, "it");
                            comparable2 = (Comparable) pair2.getFirst();
                            break;
                    }
                    return comparable2;
                case 6:
                    // Kind 6 and every remaining kind delegate to isCleared.
                    return isCleared((WeakReference) obj);
                default:
                    return isCleared((WeakReference) obj);
            }
        } catch (Throwable thrown) {
            // Any Throwable, checked or unchecked, is rethrown unchanged.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns true once the referent has been collected or cleared and false while it is still
     * reachable; both kind branches apply the same test.
     */
    public final Boolean isCleared(WeakReference weakReference) {
        boolean z;
        switch (this.kind) {
            case 6:
                Intrinsics.checkNotNullParameter(weakReference, "it");
                if (weakReference.get() == null) {
                    z = true;
                } else {
                    z = false;
                }
                return Boolean.valueOf(z);
            default:
                Intrinsics.checkNotNullParameter(weakReference, "it");
                if (weakReference.get() == null) {
                    z = true;
                } else {
                    z = false;
                }
                return Boolean.valueOf(z);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
