/*
 * Locates a phone server and sends HTTP requests to it. findPhone probes saved addresses, then
 * Wi-Fi gateways, then NSD results, each with GET /ping. The first answer is cached in gatewayUrl
 * through rememberPhone. request and postJson need that cached URL and throw IOException until a
 * phone has been found. PINs live in the "link" preferences, both per host as pin@host and
 * globally as pin.
 */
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
    /**
     * The keys read and written here are chosen, manual, last, pin and pin@host.
     */
    public final SharedPreferences prefs;

    /** Cached phone base URL, filled by [findPhone]. */
    public volatile String gatewayUrl;

    /** Cached phone name from last /ping. */
    public volatile String phoneName = "";

    public PhoneLinkFinder(Context ctx) {
        this.ctx = ctx;
        this.prefs = ctx.getSharedPreferences("link", Context.MODE_PRIVATE);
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

    /**
     * Reduces a base URL to the host used in pin@host keys. A null input or an empty result gives
     * null, which makes callers skip per-host PINs.
     */
    public static String hostOf(String baseUrl) {
        if (baseUrl == null) return null;
        String hp = TextUtil.stripPort(TextUtil.substringBefore(TextUtil.removePrefix(baseUrl, "http://"), '/'));
        return hp.length() > 0 ? hp : null;
    }

    /** True if the address is this device (loopback or one of its own interfaces). */
    public static boolean isLocalHost(String s) {
        try {
            // The brackets are trimmed so that IPv6 literals such as [::1] parse. Any exception,
            // including an unresolvable name, gives false, so such an address is still probed.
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
        // LinkedHashSet keeps the insertion order (chosen, manual, last, then gateways) and drops
        // duplicates, so an address saved under several keys is probed only once.
        final LinkedHashSet candidates = new LinkedHashSet();
        String chosen = prefs.getString("chosen", "");
        if (chosen == null) chosen = "";
        // An empty stored value counts as absent, the same as a missing key.
        if (chosen.length() <= 0) {
            chosen = null;
        }
        if (chosen != null) {
            candidates.add(chosen);
        }
        String manual = prefs.getString("manual", "");
        if (manual == null) manual = "";
        if (manual.length() <= 0) {
            manual = null;
        }
        if (manual != null) {
            candidates.add(manual);
        }
        String lastSaved = prefs.getString("last", "");
        String last = lastSaved != null ? lastSaved : "";
        if (last.length() <= 0) {
            last = null;
        }
        if (last != null) {
            candidates.add(last);
        }
        candidates.addAll(gatewayCandidates());
        Iterator candidateIt = candidates.iterator();
        while (candidateIt.hasNext()) {
            String addr = (String) candidateIt.next();
            Intrinsics.checkNotNull(addr);
            if (!isLocalHost(addr)) {
                String base = toBaseUrl(addr);
                // The first address that answers wins. Its raw address is stored as last and its
                // base URL becomes gatewayUrl.
                if (isKalaamsCarServer(base)) {
                    rememberPhone(base, addr);
                    return base;
                }
            }
        }
        // NSD runs only when no candidate answered, and costs 3 s plus up to 2 s for each service
        // found.
        List discovered = discoverNsd();
        for (String found : (List<String>) discovered) {
            if (!candidates.contains(found) && !isLocalHost(found) && isKalaamsCarServer(toBaseUrl(found))) {
                String foundBase = toBaseUrl(found);
                rememberPhone(foundBase, found);
                return foundBase;
            }
        }
        // Returns null when nothing answered; gatewayUrl is left unchanged.
        return null;
    }

    /**
     * Gathers the IPv4 default-route gateways of every Wi-Fi network, then the DHCP gateway. A
     * failure in either source is logged and the other still runs, and the usual duplicate of the
     * same router is removed at the end.
     */
    public final List gatewayCandidates() {
        Context ctx = this.ctx;
        ArrayList result = new ArrayList();
        try {
            ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
            Network[] networks = cm.getAllNetworks();
            Intrinsics.checkNotNullExpressionValue(networks, "getAllNetworks(...)");
            for (Network net : networks) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(net);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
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
            var wifi = ctx.getApplicationContext().getSystemService(WifiManager.class);
            DhcpInfo dhcp = wifi.getDhcpInfo();
            // A missing DhcpInfo or a zero gateway adds nothing.
            int gatewayIp = dhcp != null ? dhcp.gateway : 0;
            if (gatewayIp != 0) {
                result.add((gatewayIp & 0xff) + "." + (gatewayIp >> 8 & 0xff) + "." + (gatewayIp >> 16 & 0xff) + "." + (gatewayIp >> 24 & 0xff));
            }
        } catch (Exception e) {
            Log.w("PhoneLink", "DHCP lookup failed", e);
        }
        return IterableOps.distinct(result);
    }

    /** PIN for the paired phone (if any). Set after first successful pair. */
    public final String savedPin() {
        // The host comes from the current gatewayUrl.
        String host = hostOf(gatewayUrl);
        // A per-host PIN wins over the global pin, even when it is stored as an empty string. Only
        // with no host, or no pin@host key, does the global pin apply; a missing global pin gives
        // "".
        String pin = (host == null || (pin = prefs.getString("pin@".concat(host), null)) == null) ? prefs.getString("pin", "") : pin;
        return pin != null ? pin : "";
    }

    /** True if the host answered /ping as kalaamscar. Fills [phoneName]. */
    public final boolean isKalaamsCarServer(String baseUrl) {
        try {
            // The PIN sent is pinFor's per-host value. A connect failure, a non-JSON body or any
            // app value other than kalaamscar returns false, and phoneName changes only on a
            // match.
            JSONObject json = new JSONObject(IoUtils.httpRequest(baseUrl + "/ping", "GET", null, 1500, 2000, pinFor(baseUrl)));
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
        // Returns the empty list when the NSD service is unavailable.
        NsdManager nsd = ctx.getSystemService(NsdManager.class);
        if (nsd == null) {
            return EmptyLists.INSTANCE;
        }
        var wifi = ctx.getApplicationContext().getSystemService(WifiManager.class);
        // Multicast is held open for the scan. The lock is not reference-counted, so the single
        // release frees it whatever was acquired.
        var lock = wifi.createMulticastLock("kalaamscar-scan");
        lock.setReferenceCounted(false);
        // The listener adds from another thread, so the list is synchronized and copied before it
        // is iterated.
        final List services = Collections.synchronizedList(new ArrayList());
        ServiceDiscoveryListener discoveryListener = new ServiceDiscoveryListener(services);
        ArrayList addresses = new ArrayList();
        try {
            lock.acquire();
            nsd.discoverServices("_kalaamscar._tcp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener);
            // Services found after this 3 s window are not resolved.
            Thread.sleep(3000L);
            Iterator it = IterableOps.toList(services).iterator();
            while (it.hasNext()) {
                NsdServiceInfo service = (NsdServiceInfo) it.next();
                // A new latch for each service; the resolve listener counts it down on success or
                // failure.
                CountDownLatch latch = new CountDownLatch(1);
                nsd.resolveService(service, new ServiceResolveListener(latch, addresses));
                // The await result is ignored, so a slow resolve only costs its 2 s and the loop
                // moves on.
                latch.await(2L, TimeUnit.SECONDS);
            }
            try {
                nsd.stopServiceDiscovery(discoveryListener);
            } catch (Exception e) {
            }
        } catch (Exception e) {
            try {
                nsd.stopServiceDiscovery(discoveryListener);
            } catch (Exception ignored) {
            }
        } catch (Throwable t) {
            try {
                nsd.stopServiceDiscovery(discoveryListener);
            } catch (Exception ignored) {
            }
            // On an Error the lock is released here before rethrowing, because the release at the
            // end of the method is not reached.
            lock.release();
            throw t;
        }
        lock.release();
        // A resolve that answers after its 2 s wait adds from the resolver thread.
        synchronized (addresses) {
            return IterableOps.distinct(addresses);
        }
    }

    /** The PIN saved for this host; a host the PIN was never saved for gets none. */
    public final String pinFor(String baseUrl) {
        // Unlike savedPin, there is no fallback to the global pin.
        String host = hostOf(baseUrl);
        String pin = host == null ? "" : prefs.getString("pin@".concat(host), "");
        return pin != null ? pin : "";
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
        // Unlike findPhone, saved addresses are not included, every candidate is probed, and
        // gatewayUrl and phoneName are left untouched.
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
                    JSONObject json = new JSONObject(IoUtils.httpRequest(toBaseUrl(addr) + "/ping", "GET", null, 1500, 2000, pinFor(toBaseUrl(addr))));
                    if (Intrinsics.areEqual(json.optString("app"), "kalaamscar")) {
                        String label = TextUtil.substringBefore(addr, ':');
                        boolean isDuplicate = false;
                        if (!found.isEmpty()) {
                            Iterator foundIt = found.iterator();
                            while (foundIt.hasNext()) {
                                if (TextUtil.substringBefore(((DiscoveredService) foundIt.next()).host, ':').equals(label)) {
                                    isDuplicate = true;
                                    break;
                                }
                            }
                        }
                        if (!isDuplicate) {
                            String name = json.optString("name");
                            if (name.length() != 0) {
                                // A non-empty name from /ping replaces the host as the label; it
                                // does not affect the duplicate check, which reads each entry's
                                // host.
                                label = name;
                            }
                            found.add(new DiscoveredService(addr, label));
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
        Log.i("PhoneLink", "Scan: " + candidates.size() + " addresses, " + found.size() + " phones: " + IterableOps.join(found, null, BeepTone.SERVICE_NAME, 31));
        return found;
    }

    /** Remember the PIN typed for the paired phone. */
    public final void savePin(String pin) {
        Intrinsics.checkNotNullParameter(pin, "value");
        // The trimmed PIN is always stored globally.
        SharedPreferences.Editor edit = prefs.edit().putString("pin", TextUtil.trim(pin).toString());
        // The per-host key uses the current phone, or else the host of the last address; with
        // neither, only the global pin is written.
        String host = hostOf(gatewayUrl);
        if (host == null) {
            String lastSaved = prefs.getString("last", "");
            String last = lastSaved != null ? lastSaved : "";
            host = last.length() > 0 ? hostOf(toBaseUrl(last)) : null;
        }
        if (host != null) {
            edit.putString("pin@".concat(host), TextUtil.trim(pin).toString());
        }
        edit.apply();
    }

    /** Remember a reachable phone. */
    public final void rememberPhone(String baseUrl, String address) {
        // The raw address, not the base URL, is stored as last, and findPhone puts it back among
        // the candidates on its next run.
        prefs.edit().putString("last", address).apply();
        gatewayUrl = baseUrl;
        Log.i("PhoneLink", "Phone found at " + baseUrl);
    }
}
