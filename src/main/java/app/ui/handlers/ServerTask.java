/*
 * Does the network part of main-screen actions on a background thread, then reports back by
 * posting a follow-up Runnable to the activity's UI thread. Login kinds pass the LoginResult to
 * SessionRestoreTask. Directory kinds decrypt and parse the fetched text before
 * DirectoryUpdateTask. The export kind needs both the certificate and the directory parsed before
 * ConfigApplyRunnable. Failures become MainActivityTask or SessionFailureTask with a code that
 * differs per kind, except the test fetch, which only logs. The web-token kind reposts itself as
 * kind 8 on the UI thread.
 */
package app.ui.handlers;

import android.content.Intent;
import android.net.Uri;

import app.vpn.ApiClient;
import app.vpn.AppLog;
import app.vpn.CertAndTokenRequest;
import app.vpn.ExportException;
import app.vpn.LoginResult;
import app.vpn.ProbeException;
import kotlin.jvm.internal.Intrinsics;
import net.milelia.android.core.OpenVPN3Client;
import net.milelia.android.core.ProfileParser;
import net.milelia.android.ui.MainActivity;

import org.json.JSONObject;

/**
 * Background work for the main screen, selected by {@code kind}:
 *  * kind 0, 1, 3, 4: log in with the token and hand the result to the UI thread
 *  * kind 2: fetch the directory
 *  * kind 5: fetch the test directory
 *  * kind 6: fetch the certificate and the directory
 *  * kind 7: fetch a web token, then run kind 8 on the UI thread
 *  * kind 8: open the account page in the browser
 */
public final class ServerTask implements Runnable {
    public final int kind;
    public final String token;
    public final MainActivity activity;

    public ServerTask(String token, MainActivity activity, int kind) {
        this.kind = kind;
        this.token = token;
        this.activity = activity;
    }

    @Override
    public final void run() {
        String profileText;
        int kind = this.kind;
        String token = this.token;
        final MainActivity mainActivity = this.activity;
        // Only kind 7 sets this. It stays null if the request fails, and kind 8 then opens the
        // account page without a token.
        String webToken = null;
        JSONObject testDirectory = null;
        // Both stay null when the fetched text is empty or cannot be decrypted and parsed.
        JSONObject directory = null;
        switch (kind) {
            case 0: {
                // A null token throws here, before any request is made.
                Intrinsics.checkNotNullParameter(token, "$savedToken");
                try {
                    LoginResult loginResult = ApiClient.login(token);
                    // The integer passed to each follow-up task selects what that task does. For
                    // this kind it is 2 on success, 3 on a probe failure and 1 on any other error.
                    mainActivity.runOnUiThread(new SessionRestoreTask(mainActivity, loginResult, 2));
                    return;
                } catch (ProbeException e) {
                    // The probe catch comes before the general one, so a probe failure gets its
                    // own follow-up.
                    mainActivity.runOnUiThread(new MainActivityTask(mainActivity, 3));
                    return;
                } catch (Exception e) {
                    mainActivity.runOnUiThread(new SessionFailureTask(e, mainActivity, 1));
                    return;
                }
            }
            // Same login as kind 0, but both failure paths go to MainActivityTask (0 for a probe
            // failure, 1 otherwise), and the exception is not passed on.
            case 1: {
                Intrinsics.checkNotNullParameter(token, "$token");
                try {
                    LoginResult loginResult = ApiClient.login(token);
                    mainActivity.runOnUiThread(new SessionRestoreTask(mainActivity, loginResult, 1));
                    return;
                } catch (ProbeException e) {
                    mainActivity.runOnUiThread(new MainActivityTask(mainActivity, 0));
                    return;
                } catch (Exception e) {
                    mainActivity.runOnUiThread(new MainActivityTask(mainActivity, 1));
                    return;
                }
            }
            case 2: {
                try {
                    // false selects the regular directory; kind 5 passes true.
                    String directoryText = ApiClient.fetchDirectory(token, false);
                    // A null or empty response skips parsing and still reaches the UI, with a null
                    // directory.
                    if (directoryText != null && directoryText.length() != 0) {
                        try {
                            // Texts starting with "P4EN" are encrypted and decrypted first.
                            if (directoryText.length() >= 5) {
                                profileText = directoryText;
                                if (directoryText.startsWith("P4EN")) {
                                    // Kind 5 uses the same fixed arguments, so both directory
                                    // kinds decrypt alike.
                                    profileText = OpenVPN3Client.Companion.decryptProfile(directoryText, 1984, 14650501);
                                }
                            } else {
                                // Texts shorter than five characters skip the prefix check and go
                                // straight to JSON parsing.
                                profileText = directoryText;
                            }
                            // Any decrypt or JSON error is swallowed here, leaving directory null
                            // while the raw text is still passed on.
                            directory = new JSONObject(profileText);
                        } catch (Exception e) {
                        }
                    }
                    mainActivity.runOnUiThread(new DirectoryUpdateTask(directory, mainActivity, directoryText));
                    return;
                } catch (Exception e) {
                    // Only a failure of the fetch itself reaches this catch, because parse errors
                    // are caught inside.
                    mainActivity.runOnUiThread(new MainActivityTask(mainActivity, 4));
                    return;
                }
            }
            // This kind has no null check and no separate probe handling: every error goes to
            // SessionFailureTask with code 0.
            case 3: {
                try {
                    LoginResult loginResult = ApiClient.login(token);
                    mainActivity.runOnUiThread(new SessionRestoreTask(mainActivity, loginResult, 0));
                    return;
                } catch (Exception e) {
                    mainActivity.runOnUiThread(new SessionFailureTask(e, mainActivity, 0));
                    return;
                }
            }
            case 4: {
                Intrinsics.checkNotNullParameter(token, "$savedToken");
                try {
                    LoginResult loginResult = ApiClient.login(token);
                    // Same flow as kind 0, with codes 4 on success, 5 on a probe failure and 2 on
                    // other errors.
                    mainActivity.runOnUiThread(new SessionRestoreTask(mainActivity, loginResult, 4));
                    return;
                } catch (ProbeException e) {
                    mainActivity.runOnUiThread(new MainActivityTask(mainActivity, 5));
                    return;
                } catch (Exception e) {
                    mainActivity.runOnUiThread(new SessionFailureTask(e, mainActivity, 2));
                    return;
                }
            }
            case 5: {
                try {
                    // true requests the test directory.
                    String directoryText = ApiClient.fetchDirectory(token, true);
                    if (directoryText != null && directoryText.length() != 0) {
                        try {
                            // Texts starting with "P4EN" are encrypted and decrypted first.
                            if (directoryText.length() >= 5) {
                                profileText = directoryText;
                                if (directoryText.startsWith("P4EN")) {
                                    profileText = OpenVPN3Client.Companion.decryptProfile(directoryText, 1984, 14650501);
                                }
                            } else {
                                profileText = directoryText;
                            }
                            testDirectory = new JSONObject(profileText);
                        } catch (Exception e) {
                        }
                    }
                    // Unlike kind 2, a failed decrypt or parse stops here with only a log entry,
                    // and no UI task is posted.
                    if (testDirectory == null) {
                        AppLog.log("Test directory fetch failed (decrypt)");
                        return;
                    } else {
                        // The arguments are in a different order from kind 2's, which selects the
                        // other DirectoryUpdateTask constructor.
                        mainActivity.runOnUiThread(new DirectoryUpdateTask(mainActivity, testDirectory, directoryText));
                        return;
                    }
                } catch (Exception e) {
                    // Fetch errors are only logged; no UI follow-up is posted.
                    AppLog.log("Test mode API failed: " + e.getMessage());
                    return;
                }
            }
            case 6: {
                Intrinsics.checkNotNullParameter(token, "$token");
                try {
                    // The certificate is fetched first. If its text cannot be parsed, the
                    // directory is never requested.
                    String certText = (String) ApiClient.requestWithFailover("/cert", new CertAndTokenRequest(0, token));
                    JSONObject certificate = ProfileParser.parse(certText);
                    if (certificate == null) {
                        throw new ExportException("Failed to parse certificate");
                    }
                    // The test flag is read from the activity's current profile source on this
                    // background thread.
                    String directoryText = ApiClient.fetchDirectory(token, mainActivity.profileSource == ProfileSource.TEST);
                    JSONObject parsedDirectory = ProfileParser.parse(directoryText);
                    if (parsedDirectory == null) {
                        throw new ExportException("Failed to parse directory");
                    }
                    // Both parsed objects and both raw texts are handed over in one task, so this
                    // is posted only when both parses succeeded.
                    mainActivity.runOnUiThread(new ConfigApplyRunnable(mainActivity, certificate, parsedDirectory, certText, directoryText));
                    return;
                } catch (ProbeException e) {
                    // Probe failures map to code 6 and other errors to code 7.
                    mainActivity.runOnUiThread(new MainActivityTask(mainActivity, 6));
                    return;
                } catch (Exception e) {
                    mainActivity.runOnUiThread(new MainActivityTask(mainActivity, 7));
                    return;
                }
            }
            case 7: {
                Intrinsics.checkNotNullParameter(token, "$token");
                try {
                    // Any failure is ignored and leaves webToken null.
                    webToken = (String) ApiClient.requestWithFailover("/web-token", new CertAndTokenRequest(1, token));
                } catch (Exception e) {
                }
                // Kind 8 is posted even without a token, so the account page still opens.
                mainActivity.runOnUiThread(new ServerTask(webToken, mainActivity, 8));
                return;
            }
            default: {
                // Example: with token abc the address becomes the base URL plus
                // /account.php?t=abc; with no token it is the base URL plus /account.php.
                String baseUrl = ApiClient.getBaseUrl();
                if (token != null) {
                    baseUrl = baseUrl + "/account.php?t=" + token;
                } else {
                    baseUrl = baseUrl.concat("/account.php");
                }
                mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(baseUrl)));
                return;
            }
        }
    }
}
