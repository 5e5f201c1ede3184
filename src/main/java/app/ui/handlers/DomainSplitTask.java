/*
 * Provides a Runnable whose run() does one of three jobs, chosen through mode by the constructor
 * used. Mode 0 turns user text into CIDR strings and saves them to preferences, using numeric
 * addresses as given and looking names up in the stored curated map or, failing that, DNS. Mode 1
 * fetches the curated lists, stores the domain map that loadCurated later reads back, and posts
 * the sorted recommended list to the activity. Mode 2 fetches the directory, decrypts and parses
 * it, and hands the raw and parsed results to the UI thread. The static helpers do address
 * parsing, CIDR normalisation and curated-map storage.
 */
package app.ui.handlers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.vpn.ApiClient;
import app.vpn.AppLog;
import app.vpn.CuratedBypass;
import app.vpn.CuratedLists;
import app.vpn.ServiceQuery;
import net.milelia.android.core.OpenVPN3Client;
import net.milelia.android.ui.DomainSplitActivity;
import net.milelia.android.ui.MainActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public final class DomainSplitTask implements Runnable {
    /**
     * 0 for resolving text, 1 for fetching curated lists, and any other value for the directory
     * refresh; only the constructors set it.
     */
    public final int mode;
    public final Context context;
    /**
     * In modes 0 and 1 this picks the white list (true) or the black list (false); in mode 2 it is
     * passed unchanged to fetchDirectory and UpdateTask.
     */
    public final boolean replaceExisting;
    /**
     * Holds the input text, the DomainSplitActivity or the token, depending on mode; run() casts
     * it back accordingly.
     */
    public final Object payload;

    public DomainSplitTask(Context context, String text, boolean replaceExisting) {
        this.mode = 0;
        this.context = context;
        this.replaceExisting = replaceExisting;
        this.payload = text;
    }

    public DomainSplitTask(boolean replaceExisting, Context context, DomainSplitActivity activity) {
        this.mode = 1;
        this.replaceExisting = replaceExisting;
        this.context = context;
        this.payload = activity;
    }

    /**
     * Here the activity doubles as the context, and run() casts it back to MainActivity.
     */
    public DomainSplitTask(String token, boolean replaceExisting, MainActivity mainActivity) {
        this.mode = 2;
        this.payload = token;
        this.replaceExisting = replaceExisting;
        this.context = mainActivity;
    }

    @Override
  public final void run() {
    Object data = this.payload;
    Context context = this.context;
    boolean replaceExisting = this.replaceExisting;
    switch (mode) {
      case 0:
        String text = (String) data;
        Intrinsics.checkNotNullParameter(text, "$text");
        Intrinsics.checkNotNull(context);
        // The map is read once before the loop, so every line is matched against the same
        // snapshot.
        Map knownDomains = loadCurated(context, replaceExisting);
        // The LinkedHashSet keeps the first-seen order and drops CIDRs repeated across lines or
        // hosts.
        AbstractCollection resolved = new LinkedHashSet();
        for (String str : (List<String>) StringsKt.split(text, new char[] { '\n' }, false, 0)) {
          String trim = StringsKt.trim(str).toString();
          // Blank lines and lines starting with "#" contribute nothing.
          if (trim.length() == 0 || trim.startsWith("#")) {
            continue;
          }
          int slash = StringsKt.indexOf(trim, '/', 0, false);
          // Only the part before "/" is the host, so for "example.com/24" the name "example.com"
          // is resolved and the suffix is ignored.
          String host = slash < 0 ? trim : trim.substring(0, slash);
          if (slash >= 0) {
            Intrinsics.checkNotNullExpressionValue(host, "substring(...)");
          }
          InetAddress address = parseNumericAddress(host);
          List cidrs;
          if (address != null) {
            // A bare address gets a single-host prefix length.
            if (slash < 0) {
              StringBuilder sb = new StringBuilder();
              sb.append(host);
              sb.append('/');
              sb.append(address instanceof Inet6Address ? 128 : 32);
              trim = sb.toString();
            }
            cidrs = networkCidrs(trim);
          } else {
            // The curated map is consulted before DNS, so a known domain or parent domain never
            // triggers a lookup.
            cidrs = findKnownCidrs(host, knownDomains);
            if (cidrs == null) {
              try {
                // getAllByName performs a blocking DNS lookup on the calling thread.
                InetAddress[] allByName = InetAddress.getAllByName(host);
                Intrinsics.checkNotNullExpressionValue(allByName, "getAllByName(...)");
                ArrayList hostCidrs = new ArrayList();
                for (InetAddress inetAddress : allByName) {
                  String cidr = null;
                  if (inetAddress instanceof Inet4Address) {
                    cidr = inetAddress.getHostAddress() + "/32";
                  } else if (inetAddress instanceof Inet6Address) {
                    cidr = inetAddress.getHostAddress() + "/128";
                  }
                  if (cidr != null) {
                    hostCidrs.add(cidr);
                  }
                }
                // Each address becomes a single-host CIDR, and distinct drops the duplicates a
                // resolver may return.
                cidrs = CollectionsKt.distinct(hostCidrs);
              } catch (Exception e) {
                // A failed lookup is logged and the host adds nothing, so the other lines are
                // still processed.
                Log.w("DomainSplitStore", "Could not resolve '" + host + "': " + e.getMessage());
                cidrs = CollectionsKt.emptyList();
              }
            }
          }
          resolved.addAll(cidrs);
        }
        List list = new ArrayList(resolved);
        // The whole stored set for the chosen list is replaced; apply writes asynchronously.
        context.getSharedPreferences("p4pn_prefs", Context.MODE_PRIVATE).edit().putStringSet(replaceExisting ? "domain_split_resolved_white" : "domain_split_resolved", new LinkedHashSet(list)).apply();
        break;
      case 1:
        DomainSplitActivity domainSplitActivity = (DomainSplitActivity) data;
        CuratedLists curatedLists = null;
        try {
          // On failure the exception is swallowed and curatedLists stays null, so no map is stored
          // and null is posted below.
          Object requestWithFailover = ApiClient.requestWithFailover("/bypass/curated", ServiceQuery.bypassCurated);
          curatedLists = (CuratedLists) requestWithFailover;
        }
        catch (Exception e2) {
          e2.getMessage();
        }
        Collection recommended = null;
        CuratedBypass bypass = replaceExisting ? (curatedLists != null ? curatedLists.whiteList : null) : (curatedLists != null ? curatedLists.blackList : null);
        if (bypass != null) {
          Map domains = bypass.sites;
          // An empty map is not stored, so a previously saved curated map for this list stays in
          // effect.
          if (!domains.isEmpty()) {
            Intrinsics.checkNotNull(context);
            storeCurated(context, replaceExisting, domains);
          }
        }
        Object recommendedList = null;
        if (bypass != null && (recommended = bypass.recommended) != null) {
          int size = recommended.size();
          // Zero or one element needs no sorting and is only copied.
          if (size <= 1) {
            recommendedList = CollectionsKt.toList(recommended);
          }
          else {
            // Sorting uses natural order, so every element must be Comparable with the others or
            // Arrays.sort throws.
            Object[] array = recommended.toArray(new Comparable[0]);
            Intrinsics.checkNotNullParameter(array, "<this>");
            if (array.length > 1) {
              Arrays.sort(array);
            }
            recommendedList = ArraysKt.asList(array);
          }
        }
        // The result is delivered on the main looper as DispatchTask code 5 and may be null.
        new Handler(Looper.getMainLooper()).post(new app.concurrent.DispatchTask(domainSplitActivity, 5, recommendedList));
        break;
      default:
        String token = (String) data;
        MainActivity mainActivity = (MainActivity) context;
        Intrinsics.checkNotNullParameter(token, "$token");
        // Mutable holders that carry the raw text and the parsed JSONObject into UpdateTask; both
        // stay null if the fetch throws.
        Ref.ObjectRef rawRef = new Ref.ObjectRef();
        Ref.ObjectRef jsonRef = new Ref.ObjectRef();
        try {
          String directoryJson = ApiClient.fetchDirectory(token, replaceExisting);
          rawRef.element = directoryJson;
          Object parsed = null;
          if (directoryJson != null && directoryJson.length() != 0) {
            try {
              String decrypted = directoryJson;
              if (directoryJson.length() >= 5) {
                decrypted = directoryJson;
                // Text carrying this prefix is decrypted before parsing; other text is parsed as
                // it is.
                if (directoryJson.startsWith("P4EN")) {
                  OpenVPN3Client.Companion companion = OpenVPN3Client.Companion;
                  decrypted = companion.decryptProfile(directoryJson, 1984, 14650501);
                }
              }
              // A parse or decrypt failure leaves parsed null while the raw text is still kept in
              // rawRef.
              parsed = new JSONObject(decrypted);
            } catch (Exception ignored) {}
          }
          jsonRef.element = parsed;
        } catch (Exception e3) {
          AppLog.log("Directory refresh failed: " + e3.getMessage());
        }
        // UpdateTask is scheduled in every case, including failure, so the UI always receives an
        // outcome.
        mainActivity.runOnUiThread(new UpdateTask(mainActivity, rawRef, jsonRef, replaceExisting));
        break;
    }
  }

    /** Parses a numeric IPv4 or IPv6 address without DNS; null when the text is not one. */
    public static InetAddress parseNumericAddress(String text) {
        try {
            if (text.indexOf(':') >= 0) {
                // Only hex digits, colons, dots and a scope id make an IPv6 literal, so no lookup
                // can happen.
                if (!text.matches("[0-9A-Fa-f:.]+(%[0-9A-Za-z_.-]+)?")) return null;
                InetAddress address = InetAddress.getByName(text);
                return address;
            }
            // The limit -1 keeps trailing empty parts, so "1.2.3." gives four parts whose empty
            // last part fails the digit check.
            String[] parts = text.split("\\.", -1);
            if (parts.length != 4) return null;
            byte[] bytes = new byte[4];
            for (int i = 0; i < 4; i++) {
                // The check admits up to three digits, so "256" passes here and is rejected by the
                // range check; "010" is read as 10.
                if (!parts[i].matches("[0-9]{1,3}")) return null;
                int value = Integer.parseInt(parts[i]);
                if (value > 255) return null;
                bytes[i] = (byte) value;
            }
            // A four-byte array builds the address directly, with no lookup.
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * Normalises "address/length" into its network CIDR (host bits cleared), e.g. "10.1.2.3/8"
     * gives ["10.0.0.0/8"]. Invalid text gives an empty list.
     */
    public static List<String> networkCidrs(String cidr) {
        List<String> result = new ArrayList<>();
        int slash = cidr.indexOf('/');
        if (slash < 0) return result;
        InetAddress address = parseNumericAddress(cidr.substring(0, slash).trim());
        String lengthText = cidr.substring(slash + 1).trim();
        if (address == null || !lengthText.matches("[0-9]{1,3}")) return result;
        int length = Integer.parseInt(lengthText);
        byte[] bytes = address.getAddress();
        // This caps the length at 32 for IPv4 and 128 for IPv6; a length equal to the cap keeps
        // every bit.
        if (length > bytes.length * 8) return result;
        for (int bit = length; bit < bytes.length * 8; bit++) {
            bytes[bit / 8] &= (byte) ~(0x80 >>> (bit % 8));
        }
        try {
            // Sixteen bytes build an Inet6Address with no host name and no scope.
            InetAddress network = bytes.length == 16 ? Inet6Address.getByAddress(null, bytes, null) : InetAddress.getByAddress(bytes);
            result.add(network.getHostAddress() + "/" + length);
        } catch (UnknownHostException e) {
            // unreachable: the byte array has a valid length
        }
        return result;
    }

    /**
     * The white and black curated maps are stored under separate preference keys.
     */
    private static String curatedKey(boolean white) {
        return white ? "domain_split_curated_white" : "domain_split_curated";
    }

    /** The stored curated domain -> CIDR list map of the black (or white) list; empty if none. */
    public static Map<String, List<String>> loadCurated(Context context, boolean white) {
        Map<String, List<String>> sites = new LinkedHashMap<>();
        String json = context.getSharedPreferences("p4pn_prefs", Context.MODE_PRIVATE).getString(curatedKey(white), null);
        // When nothing has been stored for this key, the empty map is returned.
        if (json == null) return sites;
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String domain = keys.next();
                // A value that is not an array gives the domain an empty CIDR list, not a missing
                // entry.
                JSONArray array = object.optJSONArray(domain);
                List<String> cidrs = new ArrayList<>();
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) cidrs.add(array.optString(i));
                }
                sites.put(domain, cidrs);
            }
        } catch (Exception e) {
            // Malformed JSON discards any entries already read, so callers get an empty map rather
            // than a partial one.
            sites.clear();
        }
        return sites;
    }

    /** Stores the curated map fetched from /bypass/curated for the black (or white) list. */
    public static void storeCurated(Context context, boolean white, Map<String, List<String>> sites) {
        JSONObject object = new JSONObject();
        try {
            for (Map.Entry<String, List<String>> entry : sites.entrySet()) {
                object.put(entry.getKey(), new JSONArray(entry.getValue()));
            }
        } catch (Exception e) {
            // If any entry fails to convert, nothing is written and the previously stored map
            // stays.
            return;
        }
        context.getSharedPreferences("p4pn_prefs", Context.MODE_PRIVATE).edit().putString(curatedKey(white), object.toString()).apply();
    }

    /**
     * The CIDRs known for a host or, failing that, for its nearest parent domain
     * ("www.example.com", then "example.com", then "com"); null when none is known.
     */
    public static List<String> findKnownCidrs(String host, Map known) {
        // Lowercasing with Locale.ROOT makes lookups match regardless of the device locale.
        String name = host.toLowerCase(Locale.ROOT);
        while (name.endsWith(".")) name = name.substring(0, name.length() - 1);
        while (name.length() > 0) {
            Object cidrs = known.get(name);
            if (cidrs != null) return (List<String>) cidrs;
            int dot = name.indexOf('.');
            // The loop ends at the last label, so "a.b.c" tries "a.b.c", "b.c" and "c"; an empty
            // host returns null at once.
            if (dot < 0) break;
            name = name.substring(dot + 1);
        }
        return null;
    }
}
