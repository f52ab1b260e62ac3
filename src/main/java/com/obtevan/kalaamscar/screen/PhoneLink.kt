package com.obtevan.kalaamscar.screen

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.util.Log
import org.json.JSONObject
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.Volatile
import kotlin.text.removePrefix
import kotlin.text.substringBefore
import kotlin.text.substringBeforeLast
import kotlin.text.trim
import kotlin.text.trimEnd

/**
 * Finds the phone on the local network and talks to it over HTTP.
 * Candidates are the remembered hosts ("chosen", "manual", "last"), then the Wi-Fi default gateways
 * (including the DHCP gateway), then an NSD browse as a last resort.
 * The PIN is stored per host ("pin@host") with "pin" as a shared default.
 *
 * Threading: discovery, scanning and request() block on the network and must run on a background thread.
 */
class PhoneLink(val context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("link", Context.MODE_PRIVATE)
    @Volatile var baseUrl: String? = null
    @Volatile var phoneName: String = ""
        private set

    /** Returns the phone's base URL when one answers, or null if none found. Blocking. */
    fun discover(): String? {
        // 1) Remembered hosts first: prefs "chosen", prefs "manual", prefs "last"
        val known = LinkedHashSet<String>()
        prefs.getString("chosen", "")?.takeIf { it.isNotEmpty() }?.let { known.add(it) }
        prefs.getString("manual", "")?.takeIf { it.isNotEmpty() }?.let { known.add(it) }
        prefs.getString("last", "")?.takeIf { it.isNotEmpty() }?.let { known.add(it) }
        // 2) Default gateways of the Wi-Fi networks.
        known.addAll(gateways())
        for (host in known) {
            if (isThisDevice(host)) continue // an address of this device is never the phone
            val base = baseFor(host)
            if (isPhone(base)) {
                use(base, host)
                return base
            }
        }
        // 3) Last resort: NSD discovery, skipping hosts already tried.
        for (host in nsdFindAll()) {
            if (host !in known && !isThisDevice(host)) {
                val base = baseFor(host)
                if (isPhone(base)) {
                    use(base, host)
                    return base
                }
            }
        }
        return null
    }

    /** Dev-UI scan: probes the gateways and NSD results and lists every phone that answers. */
    data class Found(val host: String, val name: String)

    fun scan(): ArrayList<Found> {
        val hosts = LinkedHashSet<String>().apply { addAll(gateways()); addAll(nsdFindAll()) }
        val out = ArrayList<Found>()
        for (host in hosts) {
            if (isThisDevice(host)) continue // an address of this device is never the phone
            try {
                // Send the same per-host PIN discover()/request() use, so a PIN-protected phone answers the ping
                val j = JSONObject(fetch(baseFor(host) + "/ping", "GET", null, 1500, 2000, pinFor(baseFor(host))))
                if (j.optString("app") == "kalaamscar") {
                    val port = host.substringBefore(':')
                    if (out.none { it.host.substringBefore(':') == port }) {
                        // List each address once, even when it was found with and without a port.
                        val name = j.optString("name").ifEmpty { port }
                        out.add(Found(host, name))
                    }
                }
            } catch (_: Exception) {}
        }
        Log.i(TAG, "Scan: ${hosts.size} addresses, ${out.size} phones: ${out.joinToString { it.host }}")
        return out
    }

    fun use(base: String, host: String) {
        prefs.edit().putString("last", host).apply()
        baseUrl = base
        Log.i(TAG, "Phone found at $base")
    }

    /** True if [base] answers /ping as the phone app; remembers the phone's name. */
    fun isPhone(base: String): Boolean = try {
        val j = JSONObject(fetch("$base/ping", "GET", null, 1500, 2000, pinFor(base)))
        if (j.optString("app") == APP_ID) {
            phoneName = j.optString("name")
            true
        } else {
            false
        }
    } catch (_: Exception) {
        false
    }

    /**
     * Candidate phone addresses, IP-only (the port is implicit): the default gateways of all Wi-Fi networks
     * plus the Wi-Fi DHCP gateway.
     */
    fun gateways(): List<String> {
        val out = ArrayList<String>()
        try {
            val cm = context.getSystemService(ConnectivityManager::class.java)
            for (network in cm.allNetworks) {
                val caps = cm.getNetworkCapabilities(network) ?: continue
                if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue
                val props = cm.getLinkProperties(network) ?: continue
                for (route in props.routes) {
                    val gateway = route.gateway
                    if (route.isDefaultRoute && gateway is Inet4Address && !gateway.isAnyLocalAddress) {
                        gateway.hostAddress?.let(out::add)
                    }
                }
            }
        } catch (e: Exception) { Log.w(TAG, "Gateway lookup failed", e) }
        try {
            val d = context.applicationContext.getSystemService(WifiManager::class.java).dhcpInfo
            if (d != null && d.gateway != 0) {
                out.add("${d.gateway and 0xff}.${(d.gateway shr 8) and 0xff}.${(d.gateway shr 16) and 0xff}.${(d.gateway shr 24) and 0xff}")
            }
        } catch (e: Exception) { Log.w(TAG, "DHCP lookup failed", e) }
        return out.distinct()
    }

    /** Bounded NsdManager browse for the phone service; returns resolved "host:port" candidates. */
    fun nsdFindAll(): List<String> {
        val nsd = context.getSystemService(NsdManager::class.java) ?: return emptyList()
        // Service discovery needs multicast; hold a (not reference-counted) lock during the browse.
        val wifi = context.applicationContext.getSystemService(WifiManager::class.java)
        val lock = wifi.createMulticastLock("kalaamscar-scan").apply { setReferenceCounted(false) }
        // Collect every advertised service; isPhone() later checks which one really is a phone.
        val discovered = Collections.synchronizedList(ArrayList<NsdServiceInfo>())
        val listener = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(service: NsdServiceInfo) {
                if (service.serviceName.startsWith(SERVICE_NAME)) discovered.add(service)
            }
            override fun onServiceLost(service: NsdServiceInfo) {}
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
        }
        // The resolver thread may still add after a resolve has timed out, so the list is shared safely.
        val addrs = Collections.synchronizedList(ArrayList<String>())
        try {
            lock.acquire()
            nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
            Thread.sleep(3000)
            // Snapshot: the discovery listener may still add services while this loop runs.
            for (service in discovered.toList()) {
                // Resolve one service at a time, each with its own listener.
                val latch = CountDownLatch(1)
                nsd.resolveService(service, object : NsdManager.ResolveListener {
                    override fun onServiceResolved(info: NsdServiceInfo) {
                        info.host?.hostAddress?.let { addrs.add("$it:${info.port}") }
                        latch.countDown()
                    }
                    override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) { latch.countDown() }
                })
                latch.await(2, TimeUnit.SECONDS)
            }
        } catch (_: Exception) {
        } finally {
            try { nsd.stopServiceDiscovery(listener) } catch (_: Exception) {}
            lock.release()
        }
        return synchronized(addrs) { addrs.distinct() }
    }

    class Bye(message: String) : IOException(message)

    fun request(method: String, path: String, body: String?, timeoutMs: Int): String {
        val base = baseUrl ?: throw IOException("Phone not found")
        return fetch(base + path, method, body, 3000, timeoutMs, getPin())
    }

    fun post(path: String, body: JSONObject) { request("POST", path, body.toString(), 10000) }

    // The phone's PIN is remembered per phone (keyed on the host) plus "pin" as a shared default.
    fun pinFor(host: String?): String = (hostKey(host)?.let { prefs.getString("pin@$it", null) }
        ?: prefs.getString("pin", "")).orEmpty()

    // Keyed to [baseUrl].
    fun getPin(): String = pinFor(baseUrl)

    fun setPin(value: String) {
        val editor = prefs.edit().putString("pin", value.trim())
        (hostKey(baseUrl) ?: prefs.getString("last", "")?.takeIf { it.isNotEmpty() }?.let { hostKey(baseFor(it)) })?.let {
            editor.putString("pin@$it", value.trim())
        }
        editor.apply()
    }

    companion object {
        /** True when [host] (a host, "host:port" or a URL) resolves to one of this device's own addresses. */
        fun isThisDevice(host: String): Boolean {
            val name = host.removePrefix("http://").substringBefore('/').substringBeforeLast(':').trim('[', ']')
            return try {
                val addr = InetAddress.getByName(name)
                addr.isLoopbackAddress || NetworkInterface.getByInetAddress(addr) != null
            } catch (_: Exception) {
                false
            }
        }

        fun baseFor(host: String): String {
            val h = host.removePrefix("http://").trimEnd('/')
            return if (':' in h) "http://$h" else "http://$h" + ":$SERVER_PORT"
        }

        // Host part of a URL or "host:port", without the port; null if empty.
        fun hostKey(value: String?): String? = value?.removePrefix("http://")?.substringBefore('/')
            ?.substringBeforeLast(':')?.ifEmpty { null }

        private const val TAG = "PhoneLink"
        private const val SERVICE_TYPE = "_kalaamscar._tcp."
        private const val SERVICE_NAME = "KalaamsCar"
        private const val SERVER_PORT = 8765
        private const val APP_ID = "kalaamscar"
    }
}
