/*
 * Builds a Function1 that, given an EndpointCandidate, requests that endpoint's directory through
 * ApiClient.getWithAuthToken with the stored auth token and the candidate's insecure flag,
 * returning that call's result.
 */
package app.vpn;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class DirectoryRequest extends Lambda implements Function1 {
    public final boolean all;
    public final String authToken;

    public DirectoryRequest(String authToken, boolean all) {
        super(1);
        this.all = all;
        this.authToken = authToken;
    }

    @Override
    public final Object invoke(Object obj) {
        EndpointCandidate endpointCandidate = (EndpointCandidate) obj;
        Intrinsics.checkNotNullParameter(endpointCandidate, "c");
        String str;
        StringBuilder sb = new StringBuilder();
        sb.append(endpointCandidate.apiUrl());
        // When all is true, ?all=1 follows /directory; otherwise the path has no query.
        if (this.all) {
            str = "/directory?all=1";
        } else {
            str = "/directory";
        }
        sb.append(str);
        String sb2 = sb.toString();
        return ApiClient.getWithAuthToken(sb2, this.authToken, endpointCandidate.insecure);
    }
}
