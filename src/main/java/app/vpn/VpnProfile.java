/*
 * Serializable VPN profile holding the server address and protocol, credentials and raw config
 * text. It also holds a country, exit addresses and the latest probe results. The constructor
 * takes a bitmask choosing which arguments are replaced by defaults. buildConfig turns configData
 * into the final config, inlining credentials and appending setenv lines with client details.
 * equals and hashCode cover every field, and current and lastStatus are process-wide slots.
 */
package app.vpn;

import android.os.Build;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.util.TextEdits;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class VpnProfile implements Serializable {
    /**
     * Must match between the writing and the reading side for Java deserialization to accept
     * stored instances.
     */
    private static final long serialVersionUID = 4L;

    /**
     * Volatile, so a reference written on one thread is seen by readers on others.
     */
    public static volatile VpnProfile current = null;
    public static volatile String lastStatus = "";

    public final String uuid;
    public final String name;
    public String serverName;
    public int serverPort;
    public String protocol;
    public final String username;
    public final String password;
    public final String configData;
    public boolean hasObfuscation;
    public String country;
    public final String exitIpv4;
    public final String exitIpv6;
    public int probeRtt;
    public int probeReach;

    public VpnProfile(String uuid, String name, String serverName, int serverPort, String protocol, String configData, boolean hasObfuscation, String country, String exitIpv4, String exitIpv6, int defaults) {
        // Each set bit swaps an argument for a default: 1 a random UUID, 2/4/128/512 an empty
        // string, 8 port 1984, 16 "udp", 256 false, 1024/2048 null. Defaults 25 (1+8+16) replace
        // only uuid, port and protocol.
        uuid = (defaults & 1) != 0 ? UUID.randomUUID().toString() : uuid;
        name = (defaults & 2) != 0 ? "" : name;
        serverName = (defaults & 4) != 0 ? "" : serverName;
        serverPort = (defaults & 8) != 0 ? 1984 : serverPort;
        protocol = (defaults & 16) != 0 ? "udp" : protocol;
        // username and password have no parameters: bits 32 and 64 make them empty strings,
        // otherwise they are null.
        String username = (defaults & 32) != 0 ? "" : null;
        String password = (defaults & 64) != 0 ? "" : null;
        configData = (defaults & 128) != 0 ? "" : configData;
        boolean hasObfuscation2 = (defaults & 256) != 0 ? false : hasObfuscation;
        country = (defaults & 512) != 0 ? "" : country;
        exitIpv4 = (defaults & 1024) != 0 ? null : exitIpv4;
        exitIpv6 = (defaults & 2048) != 0 ? null : exitIpv6;
        // probeRtt starts at -1 with bit 4096 and at 0 without; probeReach always starts at 0.
        int probeRtt = (defaults & 4096) != 0 ? -1 : 0;

        this.uuid = uuid;
        this.name = name;
        this.serverName = serverName;
        this.serverPort = serverPort;
        this.protocol = protocol;
        this.username = username;
        this.password = password;
        this.configData = configData;
        this.hasObfuscation = hasObfuscation2;
        this.country = country;
        this.exitIpv4 = exitIpv4;
        this.exitIpv6 = exitIpv6;
        this.probeRtt = probeRtt;
        this.probeReach = 0;
    }

    public final String buildConfig() {
        String config = this.configData;
        // Credentials are inlined only when the config mentions auth-user-pass and a username is
        // present.
        if (StringsKt.contains(config, "auth-user-pass", false) && this.username != null && this.username.length() > 0) {
            // Strip existing auth-user-pass directive
            List<String> filtered = new ArrayList<>();
            // lines() splits on \n, \r\n and \r, and the join below uses \n, so all line endings
            // come out as \n.
            for (String line : StringsKt.lines(config)) {
                // Leading whitespace is ignored, so an indented directive is dropped too; tag
                // lines of an inline block start with "<" and are kept.
                if (!StringsKt.startsWith(StringsKt.trim(line).toString(), "auth-user-pass", false)) {
                    filtered.add(line);
                }
            }
            // The new inline block holds the username and the password on their own lines after
            // the remaining directives.
            config = String.join("\n", filtered)
                + "\n<auth-user-pass>\n"
                + this.username + "\n"
                + this.password
                + "\n</auth-user-pass>\n";
        }
        String osType = "android";
        String osVersion = "Android_" + Build.VERSION.RELEASE;
        String version = ApiClient.appVersion;
        String deviceId = ApiClient.deviceId;
        config = TextEdits.append(config, "\nsetenv PUSH_PEER_INFO");
        config = TextEdits.append(config, "\nsetenv UV_P4PN_OS_TYPE " + osType);
        // App version and device id lines are added only when non-empty; both ApiClient values
        // must be non-null or length() throws.
        if (version.length() > 0) config = config + "\nsetenv UV_P4PN_APP_VERSION " + version;
        // The setenv lines always come in this order: PUSH_PEER_INFO, OS type, app version, OS
        // version, device id.
        config = config + "\nsetenv UV_P4PN_OS_VERSION " + osVersion;
        if (deviceId.length() > 0) config = config + "\nsetenv UV_P4PN_DEVICE_ID " + deviceId;
        return config;
    }

    @Override
    public final boolean equals(Object other) {
        // Includes the mutable probe fields, so two copies of one profile stop being equal once
        // only one is re-probed.
        if (this == other) return true;
        if (!(other instanceof VpnProfile)) return false;
        VpnProfile that = (VpnProfile) other;
        if (!Intrinsics.areEqual(this.uuid, that.uuid)) return false;
        if (!Intrinsics.areEqual(this.name, that.name)) return false;
        if (!Intrinsics.areEqual(this.serverName, that.serverName)) return false;
        if (this.serverPort != that.serverPort) return false;
        if (!Intrinsics.areEqual(this.protocol, that.protocol)) return false;
        if (!Intrinsics.areEqual(this.username, that.username)) return false;
        if (!Intrinsics.areEqual(this.password, that.password)) return false;
        if (!Intrinsics.areEqual(this.configData, that.configData)) return false;
        if (this.hasObfuscation != that.hasObfuscation) return false;
        if (!Intrinsics.areEqual(this.country, that.country)) return false;
        if (!Intrinsics.areEqual(this.exitIpv4, that.exitIpv4)) return false;
        if (!Intrinsics.areEqual(this.exitIpv6, that.exitIpv6)) return false;
        if (this.probeRtt != that.probeRtt) return false;
        return this.probeReach == that.probeReach;
    }

    @Override
    public final int hashCode() {
        // uuid, name, serverName, protocol, configData and country must be non-null here; the four
        // nullable fields hash as 0.
        int result = this.uuid.hashCode();
        result = result * 31 + this.name.hashCode();
        result = result * 31 + this.serverName.hashCode();
        result = result * 31 + Integer.hashCode(this.serverPort);
        result = result * 31 + this.protocol.hashCode();
        result = result * 31 + (this.username == null ? 0 : this.username.hashCode());
        result = result * 31 + (this.password == null ? 0 : this.password.hashCode());
        result = result * 31 + this.configData.hashCode();
        result = result * 31 + Boolean.hashCode(this.hasObfuscation);
        result = result * 31 + this.country.hashCode();
        result = result * 31 + (this.exitIpv4 == null ? 0 : this.exitIpv4.hashCode());
        result = result * 31 + (this.exitIpv6 == null ? 0 : this.exitIpv6.hashCode());
        result = result * 31 + Integer.hashCode(this.probeRtt);
        return result * 31 + Integer.hashCode(this.probeReach);
    }

    @Override
    public final String toString() {
        return "VpnProfile(uuid=" + this.uuid + ", name=" + this.name + ", serverName=" + this.serverName + ", serverPort=" + this.serverPort +
                ", protocol=" + this.protocol + ", username=" + this.username + ", password=" + this.password + ", configData=" + this.configData +
                ", hasObfuscation=" + this.hasObfuscation + ", country=" + this.country + ", exitIpv4=" + this.exitIpv4 +
                ", exitIpv6=" + this.exitIpv6 + ", probeRtt=" + this.probeRtt + ", probeReach=" + this.probeReach + ")";
    }
}
