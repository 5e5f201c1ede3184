/*
 * Immutable result of a login: the auth token, user name and email, compared by value. equals and
 * hashCode use all three fields, and toString prints them.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

public final class LoginResult {

    public final String authToken;

    public final String userName;

    public final String userEmail;

    public LoginResult(String authToken, String userName, String userEmail) {
        this.authToken = authToken;
        this.userName = userName;
        this.userEmail = userEmail;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof LoginResult)) {
            return false;
        } else {
            LoginResult other = (LoginResult) obj;
            if (!Intrinsics.areEqual(this.authToken, other.authToken)) {
                return false;
            } else if (!Intrinsics.areEqual(this.userName, other.userName)) {
                return false;
            } else if (!Intrinsics.areEqual(this.userEmail, other.userEmail)) {
                return false;
            } else {
                return true;
            }
        }
    }

    public int hashCode() {
        // Chains the three field hashes with multiplier 31, in the same field order that equals
        // compares.
        return (((this.authToken.hashCode() * 31) + this.userName.hashCode()) * 31) + this.userEmail.hashCode();
    }

    public String toString() {
        return "LoginResult(authToken=" + this.authToken + ", userName=" + this.userName + ", userEmail=" + this.userEmail + ")";
    }
}
