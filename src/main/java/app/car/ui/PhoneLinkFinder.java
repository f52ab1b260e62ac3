package app.car.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import app.match.TextUtil;
import app.util.IterableOps;
import app.util.EmptyLists;
import app.util.IoUtils;
import kotlin.jvm.internal.Intrinsics;

/**
 * Finds and talks to the KalaamsCar phone server:
 * remembered/configured address first, then the Wi-Fi gateways,
 * then NSD discovery. Anything answering /ping with app=kalaamscar qualifies.
 */
public final class PhoneLinkFinder {

    public final Context ctx;
    public final SharedPreferences p;

    /** Cached phone base URL, filled by [findPhone]. */
    public volatile String gatewayUrl;

    /** Cached phone name from last /ping. */
    public volatile String phoneName = "";

    public PhoneLinkFinder(Context ctx) {
        this.ctx = ctx;
        this.p = ctx.getSharedPreferences("link", 0);
    }

    /** Turns an address into "http://host:port", adding port 8765 when none is given. */
    public static String toBaseUrl(String s) {
        String u = TextUtil.removePrefix(s, "http://");
        // drop trailing slashes
        int end = u.length();
        while (end > 0 && u.charAt(end - 1) == '/') {
            end--;
        }
        String hp = u.substring(0, end);
        boolean hasPort = TextUtil.contains(hp, ':');
        return hasPort ? "http://" + hp : "http://" + hp + ":8765";
    }

    public static String hostOf(String baseUrl) {
        if (baseUrl == null) return null;
        String hp = TextUtil.stripPort(TextUtil.substringBefore(TextUtil.removePrefix(baseUrl, "http://"), '/'));
        return hp.length() > 0 ? hp : null;
    }

    /** True if the address is this device (loopback or one of its own interfaces). */
    public static boolean isLocalHost(String s) {
        try {
            InetAddress address = InetAddress.getByName(TextUtil.trimChars(TextUtil.stripPort(TextUtil.substringBefore(TextUtil.removePrefix(s, "http://"), '/')),
                    '[', ']'));
            return address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null;
        } catch (Exception e) {
        }
        return false;
    }

    // === Connectivity ===

    /** Find the phone server. Remembered/configured address first, then gateways, then discovery. */
    public final String findPhone() {
        final LinkedHashSet candidates = new LinkedHashSet();
        String s = p.getString("chosen", "");
        if (s == null) s = "";
        if (s.length() <= 0) {
            s = null;
        }
        if (s != null) {
            candidates.add(s);
        }
        String s2 = p.getString("manual", "");
        if (s2 == null) s2 = "";
        if (s2.length() <= 0) {
            s2 = null;
        }
        if (s2 != null) {
            candidates.add(s2);
        }
        String s3 = p.getString("last", "");
        String v = s3 != null ? s3 : "";
        if (v.length() <= 0) {
            v = null;
        }
        if (v != null) {
            candidates.add(v);
        }
        candidates.addAll(gatewayCandidates());
        Iterator it = candidates.iterator();
        while (it.hasNext()) {
            String addr = (String) it.next();
            Intrinsics.checkNotNull(addr);
            if (!isLocalHost(addr)) {
                String base = toBaseUrl(addr);
                if (isKalaamsCarServer(base)) {
                    rememberPhone(base, addr);
                    return base;
                }
            }
        }
        List discovered = discoverNsd();
        for (String addr2 : (List<String>) discovered) {
            if (!candidates.contains(addr2) && !isLocalHost(addr2) && isKalaamsCarServer(toBaseUrl(addr2))) {
                String base2 = toBaseUrl(addr2);
                rememberPhone(base2, addr2);
                return base2;
            }
        }
        return null;
    }

    public final List gatewayCandidates() {
        Context ctx = this.ctx;
        ArrayList result = new ArrayList();
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(ConnectivityManager.class);
            Network[] networks = cm.getAllNetworks();
            Intrinsics.checkNotNullExpressionValue(networks, "getAllNetworks(...)");
            for (Network net : networks) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(net);
                if (caps != null && caps.hasTransport(1)) {
                    LinkProperties lp = cm.getLinkProperties(net);
                    if (lp != null) {
                        for (RouteInfo route : lp.getRoutes()) {
                            InetAddress gateway = route.getGateway();
                            if (route.isDefaultRoute() && (gateway instanceof Inet4Address)) {
                                Inet4Address inet4Address = (Inet4Address) gateway;
                                if (!inet4Address.isAnyLocalAddress()) {
                                    String hostAddress = inet4Address.getHostAddress();
                                    if (hostAddress != null) {
                                        result.add(hostAddress);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.w("PhoneLink", "Gateway lookup failed", e);
        }
        // Fallback: DhcpInfo gateway.
        try {
            var wm = (WifiManager) ctx.getApplicationContext().getSystemService(WifiManager.class);
            DhcpInfo dhcp = wm.getDhcpInfo();
            int g = dhcp != null ? dhcp.gateway : 0;
            if (g != 0) {
                result.add((g & 0xff) + "." + (g >> 8 & 0xff) + "." + (g >> 16 & 0xff) + "." + (g >> 24 & 0xff));
            }
        } catch (Exception e2) {
            Log.w("PhoneLink", "DHCP lookup failed", e2);
        }
        return IterableOps.distinct(result);
    }

    /** PIN for the paired phone (if any). Set after first successful pair. */
    public final String savedPin() {
        String host = hostOf(gatewayUrl);
        String s = (host == null || (s = p.getString("pin@".concat(host), null)) == null) ? p.getString("pin", "") : s;
        return s != null ? s : "";
    }

    /** True if the host answered /ping as kalaamscar. Fills [phoneName]. */
    public final boolean isKalaamsCarServer(String baseUrl) {
        try {
            JSONObject json = new JSONObject((String) IoUtils.httpRequest(baseUrl + "/ping", "GET", null, 1500, 2000, pinFor(baseUrl)));
            if (Intrinsics.areEqual(json.optString("app"), "kalaamscar")) {
                String optString = json.optString("name");
                Intrinsics.checkNotNullExpressionValue(optString, "optString(...)");
                phoneName = optString;
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /** Discover KalaamsCar server instances on the LAN via mDNS. Returns host:port candidates. */
    public final List discoverNsd() {
        Context ctx = this.ctx;
        NsdManager nsd = ctx.getSystemService(NsdManager.class);
        if (nsd == null) {
            return EmptyLists.INSTANCE;
        }
        var wifi = (WifiManager) ctx.getApplicationContext().getSystemService(WifiManager.class);
        var lock = wifi.createMulticastLock("kalaamscar-scan");
        lock.setReferenceCounted(false);
        final List services = Collections.synchronizedList(new ArrayList());
        ServiceDiscoveryListener discoveryListener = new ServiceDiscoveryListener(services);
        ArrayList addresses = new ArrayList();
        try {
            lock.acquire();
            nsd.discoverServices("_kalaamscar._tcp.", 1, discoveryListener);
            Thread.sleep(3000L);
            Iterator it = IterableOps.toList(services).iterator();
            while (it.hasNext()) {
                android.net.nsd.NsdServiceInfo service = (android.net.nsd.NsdServiceInfo) it.next();
                CountDownLatch latch = new CountDownLatch(1);
                nsd.resolveService(service, new ServiceResolveListener(latch, addresses));
                latch.await(2L, TimeUnit.SECONDS);
            }
            try {
                nsd.stopServiceDiscovery(discoveryListener);
            } catch (Exception e) {
            }
        } catch (Exception e2) {
            try {
                nsd.stopServiceDiscovery(discoveryListener);
            } catch (Exception e3) {
            }
        } catch (Throwable th) {
            try {
                nsd.stopServiceDiscovery(discoveryListener);
            } catch (Exception e4) {
            }
            lock.release();
            throw th;
        }
        lock.release();
        // A resolve that answers after its 2 s wait adds from the resolver thread.
        synchronized (addresses) {
            return IterableOps.distinct(addresses);
        }
    }

    /** The PIN saved for this host; a host the PIN was never saved for gets none. */
    public final String pinFor(String baseUrl) {
        String host = hostOf(baseUrl);
        String s = host == null ? "" : p.getString("pin@".concat(host), "");
        return s != null ? s : "";
    }

    /** The PIN sent as X-Pin: the one saved for the phone in use. */
    public final String getPin() {
        return savedPin();
    }

    public final String post(String path, JSONObject body, int readTimeout) throws IOException, IllegalAccessException, InvocationTargetException {
        return postJson(path, body, readTimeout);
    }

    public final String postJson(String path, JSONObject body, int readTimeout) throws IOException, IllegalAccessException, InvocationTargetException {
        Intrinsics.checkNotNullParameter(body, "body");
        return request("POST", path, body.toString(), readTimeout);
    }

    public final String request(String method, String path, String body, int readTimeout) throws IOException, IllegalAccessException, InvocationTargetException {
        var url = gatewayUrl;
        if (url == null) throw new IOException("Phone not found");
        var endpoint = url.concat(path);
        return IoUtils.httpRequest(endpoint, method, body, 3000, readTimeout, savedPin());
    }

    /** Probe the gateways and NSD results and return all phone servers that answer. */
    public final ArrayList scanPhones() {
        final LinkedHashSet candidates = new LinkedHashSet();
        candidates.addAll(gatewayCandidates());
        candidates.addAll(discoverNsd());
        ArrayList found = new ArrayList();
        Iterator it = candidates.iterator();
        while (it.hasNext()) {
            String addr = (String) it.next();
            Intrinsics.checkNotNull(addr);
            if (!isLocalHost(addr)) {
                try {
                    JSONObject json = new JSONObject((String) IoUtils.httpRequest(toBaseUrl(addr) + "/ping", "GET", null, 1500, 2000, pinFor(toBaseUrl(addr))));
                    if (Intrinsics.areEqual(json.optString("app"), "kalaamscar")) {
                        String hp = TextUtil.substringBefore(addr, ':');
                        boolean isDuplicate = false;
                        if (!found.isEmpty()) {
                            Iterator it2 = found.iterator();
                            while (it2.hasNext()) {
                                if (TextUtil.substringBefore(((DiscoveredService) it2.next()).host, ':').equals(hp)) {
                                    isDuplicate = true;
                                    break;
                                }
                            }
                        }
                        if (!isDuplicate) {
                            String name = json.optString("name");
                            if (name.length() != 0) {
                                hp = name;
                            }
                            found.add(new DiscoveredService(addr, hp));
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
        Log.i("PhoneLink", "Scan: " + candidates.size() + " addresses, " + found.size() + " phones: " + IterableOps.join(found, null, BeepTone.FIELD_VALUE, 31));
        return found;
    }

    /** Remember the PIN typed for the paired phone. */
    public final void savePin(String pin) {
        Intrinsics.checkNotNullParameter(pin, "value");
        SharedPreferences.Editor edit = p.edit().putString("pin", TextUtil.trim(pin).toString());
        String host = hostOf(gatewayUrl);
        if (host == null) {
            String it = p.getString("last", "");
            String v = it != null ? it : "";
            host = v.length() > 0 ? hostOf(toBaseUrl(v)) : null;
        }
        if (host != null) {
            edit.putString("pin@".concat(host), TextUtil.trim(pin).toString());
        }
        edit.apply();
    }

    /** Remember a reachable phone. */
    public final void rememberPhone(String baseUrl, String address) {
        p.edit().putString("last", address).apply();
        gatewayUrl = baseUrl;
        Log.i("PhoneLink", "Phone found at " + baseUrl);
    }
}
