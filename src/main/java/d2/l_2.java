package d2;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kotlin.collections.CollectionsKt;
import kotlin.enums.EnumEntriesKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server probe codec, probe host resolution and the curated domain-split store.
 */
public abstract class l_2 {

    /** NAT64 /96 prefix (12 bytes) found for this network, or null when there is none. */
    public static byte[] k_3;

    /** Probe packet: nonce (8) | sequence (4, big-endian) | first 16 bytes of HMAC-SHA256(psk, nonce | sequence). */
    private static final int PROBE_MAC_LEN = 16;
    private static final int PROBE_LEN = 8 + 4 + PROBE_MAC_LEN;

    /** murmur3 fmix32: a 32-bit integer mix. */
    public static int Y(int h) {
        h ^= h >>> 16;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        h *= 0xC2B2AE35;
        h ^= h >>> 16;
        return h;
    }

    /**
     * Resolves a probe host. With a NAT64 prefix known, an IPv4 result is reached through the
     * prefix (RFC 6052 /96), so probes work on IPv6-only networks.
     */
    public static InetAddress d1(String host) throws UnknownHostException {
        InetAddress address = InetAddress.getByName(host);
        byte[] prefix = k_3;
        if (prefix != null && address instanceof Inet4Address) {
            byte[] synthesized = Arrays.copyOf(prefix, 16);
            System.arraycopy(address.getAddress(), 0, synthesized, 12, 4);
            return InetAddress.getByAddress(synthesized);
        }
        return address;
    }

    public static byte[] o(byte[] psk, byte[] nonce, int seq) {
        byte[] packet = new byte[PROBE_LEN];
        System.arraycopy(nonce, 0, packet, 0, 8);
        packet[8] = (byte) (seq >>> 24);
        packet[9] = (byte) (seq >>> 16);
        packet[10] = (byte) (seq >>> 8);
        packet[11] = (byte) seq;
        System.arraycopy(probeMac(psk, packet), 0, packet, 12, PROBE_MAC_LEN);
        return packet;
    }

    /** The sequence number of a reply that o built with this psk and nonce, or null. */
    public static Integer I0(byte[] reply, byte[] psk, byte[] nonce) {
        if (reply.length != PROBE_LEN || !MessageDigest.isEqual(Arrays.copyOf(reply, 8), Arrays.copyOf(nonce, 8))) {
            return null;
        }
        byte[] mac = probeMac(psk, reply);
        if (!MessageDigest.isEqual(Arrays.copyOfRange(reply, 12, PROBE_LEN), Arrays.copyOf(mac, PROBE_MAC_LEN))) {
            return null;
        }
        return ((reply[8] & 0xFF) << 24) | ((reply[9] & 0xFF) << 16) | ((reply[10] & 0xFF) << 8) | (reply[11] & 0xFF);
    }

    // HMAC-SHA256 over the first 12 bytes (nonce and sequence) of a packet
    private static byte[] probeMac(byte[] psk, byte[] packet) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(psk, "HmacSHA256"));
            mac.update(packet, 0, 12);
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Parses a numeric IPv4 or IPv6 address without DNS; null when the text is not one. */
    public static InetAddress H0(String text) {
        try {
            if (text.indexOf(':') >= 0) {
                // Only hex digits, colons, dots and a scope id make an IPv6 literal, so no lookup
                // can happen.
                if (!text.matches("[0-9A-Fa-f:.]+(%[0-9A-Za-z_.-]+)?")) return null;
                InetAddress address = InetAddress.getByName(text);
                return address;
            }
            String[] parts = text.split("\\.", -1);
            if (parts.length != 4) return null;
            byte[] bytes = new byte[4];
            for (int i = 0; i < 4; i++) {
                if (!parts[i].matches("[0-9]{1,3}")) return null;
                int value = Integer.parseInt(parts[i]);
                if (value > 255) return null;
                bytes[i] = (byte) value;
            }
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * Normalises "address/length" into its network CIDR (host bits cleared), e.g. "10.1.2.3/8"
     * gives ["10.0.0.0/8"]. Invalid text gives an empty list.
     */
    public static List<String> n0(String cidr) {
        List<String> result = new ArrayList<>();
        int slash = cidr.indexOf('/');
        if (slash < 0) return result;
        InetAddress address = H0(cidr.substring(0, slash).trim());
        String lengthText = cidr.substring(slash + 1).trim();
        if (address == null || !lengthText.matches("[0-9]{1,3}")) return result;
        int length = Integer.parseInt(lengthText);
        byte[] bytes = address.getAddress();
        if (length > bytes.length * 8) return result;
        for (int bit = length; bit < bytes.length * 8; bit++) {
            bytes[bit / 8] &= (byte) ~(0x80 >>> (bit % 8));
        }
        try {
            InetAddress network = bytes.length == 16 ? Inet6Address.getByAddress(null, bytes, null) : InetAddress.getByAddress(bytes);
            result.add(network.getHostAddress() + "/" + length);
        } catch (UnknownHostException e) {
            // unreachable: the byte array has a valid length
        }
        return result;
    }

    private static String curatedKey(boolean white) {
        return white ? "domain_split_curated_white" : "domain_split_curated";
    }

    /** The stored curated domain -> CIDR list map of the black (or white) list; empty if none. */
    public static Map<String, List<String>> P(Context context, boolean white) {
        Map<String, List<String>> sites = new LinkedHashMap<>();
        String json = context.getSharedPreferences("p4pn_prefs", 0).getString(curatedKey(white), null);
        if (json == null) return sites;
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String domain = keys.next();
                JSONArray array = object.optJSONArray(domain);
                List<String> cidrs = new ArrayList<>();
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) cidrs.add(array.optString(i));
                }
                sites.put(domain, cidrs);
            }
        } catch (Exception e) {
            sites.clear();
        }
        return sites;
    }

    /** Stores the curated map fetched from /bypass/curated for the black (or white) list. */
    public static void p(Context context, boolean white, Map<String, List<String>> sites) {
        JSONObject object = new JSONObject();
        try {
            for (Map.Entry<String, List<String>> entry : sites.entrySet()) {
                object.put(entry.getKey(), new JSONArray(entry.getValue()));
            }
        } catch (Exception e) {
            return;
        }
        context.getSharedPreferences("p4pn_prefs", 0).edit().putString(curatedKey(white), object.toString()).apply();
    }

    /**
     * The CIDRs known for a host or, failing that, for its nearest parent domain
     * ("www.example.com", then "example.com", then "com"); null when none is known.
     */
    public static List<String> O(String host, Map known) {
        String name = host.toLowerCase(Locale.ROOT);
        while (name.endsWith(".")) name = name.substring(0, name.length() - 1);
        while (name.length() > 0) {
            Object cidrs = known.get(name);
            if (cidrs != null) return (List<String>) cidrs;
            int dot = name.indexOf('.');
            if (dot < 0) break;
            name = name.substring(dot + 1);
        }
        return null;
    }
}
