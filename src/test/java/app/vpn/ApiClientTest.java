/*
 * Tests ApiClient's static request paths against a stub API server started on a fresh port for
 * each test. Before every test the base URL list is rebuilt with an unreachable base first and the
 * stub second, so every request must fail over. Sign-in supplies the token that the directory and
 * certificate calls take. Helpers then check server ids in the directory responses.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;

import net.milelia.android.core.ProfileParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ApiServer;

/** Sign-in, directory, profile and curated lists through ApiClient against the stub API. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private ApiServer server;
    private String downBase;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start(0);
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening on it,
        // so requests to this base fail to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            downBase = "http://127.0.0.1:" + closed.getLocalPort();
        }
        // ApiClient keeps its base list and preferred base in statics, which survive from one test
        // to the next. Clearing the preferred base makes each test start failover from the first,
        // dead entry.
        ApiClient.baseUrls.clear();
        ApiClient.baseUrls.add(downBase);
        ApiClient.baseUrls.add(server.baseUrl());
        ApiClient.preferredBaseUrl = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static LoginResult signIn(String email, String password) throws Exception {
        JSONObject credentials = new JSONObject().put("email", email).put("password", password);
        // The response type depends on the request object, so the result is cast. A rejected
        // sign-in surfaces as an exception, not as a null result.
        return (LoginResult) ApiClient.requestWithFailover("/login", new ServerPostRequest(credentials, 0));
    }

    @Test
    public void signInFailsOverAndRenewsSession() throws Exception {
        LoginResult result = signIn("user@example.com", "secret");
        assertEquals("user@example.com", result.userEmail);
        assertEquals("Test User", result.userName);
        // The first base is down: the second answered and is now preferred.
        assertEquals(server.baseUrl(), ApiClient.preferredBaseUrl);
        assertEquals(server.baseUrl(), ApiClient.getBaseUrl());
        // Signing in also sets ApiClient.userId as a side effect, here to the stub account's id.
        assertEquals(1001, ApiClient.userId);

        // Logging in again with the issued token returns a result equal to the original sign-in. A
        // wrong password and an unknown token both end in ProbeException.
        assertEquals(result, ApiClient.login(result.authToken));
        try {
            signIn("user@example.com", "wrong");
            fail("wrong password accepted");
        } catch (ProbeException expected) {
        }
        try {
            ApiClient.login("not-a-session");
            fail("unknown token accepted");
        } catch (ProbeException expected) {
        }
    }

    @Test
    public void allBasesDownRethrowsLastFailure() throws Exception {
        // With the stub removed, only the closed base is left. When every base fails, the error
        // that propagates is ImportException, not the ProbeException that a rejected login gives.
        ApiClient.baseUrls.remove(server.baseUrl());
        try {
            signIn("user@example.com", "secret");
            fail("no base answered");
        } catch (ImportException expected) {
        }
    }

    @Test
    public void directoryAndProfileNeedTheToken() throws Exception {
        String token = signIn("user@example.com", "secret").authToken;
        // The boolean asks for the full directory. The full list holds exactly one server more
        // than the normal list, and that server has id 5.
        JSONArray normal = new JSONObject(ApiClient.fetchDirectory(token, false)).getJSONArray("servers");
        JSONArray all = new JSONObject(ApiClient.fetchDirectory(token, true)).getJSONArray("servers");
        // Matching ",5," against the comma-wrapped id string keeps ids such as 15 or 50 from
        // counting as 5.
        assertFalse(ids(normal).contains(",5,"));
        assertTrue(ids(normal).contains(",3,"));
        assertTrue(ids(all).contains(",5,"));
        assertEquals(normal.length() + 1, all.length());

        // The certificate text parses into a profile whose remote and port come from the stub, and
        // whose config embeds a cert block.
        String certText = (String) ApiClient.requestWithFailover("/cert", new CertAndTokenRequest(0, token));
        JSONObject profile = ProfileParser.parse(certText);
        assertEquals("127.0.0.1", profile.getString("remote"));
        assertEquals(1984, profile.getInt("port"));
        assertTrue(profile.getString("config").contains("<cert>"));

        try {
            ApiClient.fetchDirectory("bogus", false);
            fail("bad token accepted");
        } catch (ProbeException expected) {
        }
    }

    @Test
    public void otherUsersPersonalServerIsHiddenAndEncodedDirectoryDecodes() throws Exception {
        // This second account gets directory text beginning with the P4EN marker.
        // ProfileParser.parse still turns it into JSON, and server 3, visible to the first
        // account, is absent.
        String token = signIn("p4en@example.com", "secret2").authToken;
        String text = ApiClient.fetchDirectory(token, false);
        assertTrue(text.startsWith("P4EN"));
        JSONObject directory = ProfileParser.parse(text);
        assertFalse(ids(directory.getJSONArray("servers")).contains(",3,"));
    }

    @Test
    public void curatedListsAreParsedIntoSites() throws Exception {
        CuratedLists lists = (CuratedLists) ApiClient.requestWithFailover("/bypass/curated", ServiceQuery.bypassCurated);
        assertEquals(2, lists.blackList.sites.get("news.example").size());
        assertTrue(lists.blackList.recommended.contains("bank.example"));
        // The white list maps each site to its list of ranges. Here stream.example maps to a
        // single CIDR.
        assertEquals("[192.0.2.0/24]", lists.whiteList.sites.get("stream.example").toString());
    }

    /**
     * Builds a comma-wrapped id string. For servers with ids 1 and 3 the result is ",1,3,". A
     * missing id counts as 0 through optInt.
     */
    private static String ids(JSONArray servers) {
        StringBuilder ids = new StringBuilder(",");
        for (int i = 0; i < servers.length(); i++) {
            ids.append(servers.optJSONObject(i).optInt("id")).append(',');
        }
        return ids.toString();
    }
}
