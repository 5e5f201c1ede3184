package net.milelia.android.core;

import org.json.JSONObject;

/**
 * Reads what the API hands out as identity (/cert) or directory: a JSON object, or a VPN
 * profile text, either of them possibly wrapped as "P4EN" text. A profile becomes
 * {"config": text, "remote": host, "port": port, "proto": proto} from its first "remote" line
 * and its "proto" line. Anything else gives null.
 */
public final class ProfileParser {

    public static JSONObject parse(String text) {
        try {
            if (text == null) {
                return null;
            }
            String plain = text.trim();
            if (plain.startsWith("P4EN")) {
                plain = OpenVPN3Client.Companion.decryptProfile(plain, 1984, 14650501).trim();
            }
            if (plain.startsWith("{")) {
                return new JSONObject(plain);
            }
            JSONObject profile = null;
            String proto = "udp";
            String remoteProto = null;
            int port = 1194;
            int remotePort = -1;
            for (String line : plain.split("\n")) {
                String[] parts = line.trim().split("\\s+");
                if (parts[0].equals("proto") && parts.length > 1) {
                    proto = parts[1];
                } else if (parts[0].equals("port") && parts.length > 1) {
                    port = Integer.parseInt(parts[1]);
                } else if (parts[0].equals("remote") && parts.length > 1 && profile == null) {
                    // The first remote wins; a port or protocol on its line overrides the "port"
                    // and "proto" lines.
                    profile = new JSONObject().put("config", plain).put("remote", parts[1]);
                    remotePort = parts.length > 2 ? Integer.parseInt(parts[2]) : -1;
                    remoteProto = parts.length > 3 ? parts[3] : null;
                }
            }
            return profile != null ? profile.put("port", remotePort >= 0 ? remotePort : port)
                    .put("proto", remoteProto != null ? remoteProto : proto) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
