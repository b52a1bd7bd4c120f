// Stand-in for AmneziaWG's org.amnezia.awg.config.Config (with its Interface and Peer): a wg-quick
// parser. Sections [Interface] and [Peer], "Key = Value" lines (keys case-insensitive, '#' comments),
// AmneziaWG's junk/obfuscation keys (Jc, Jmin, Jmax, S1, S2, H1-H4) read as numbers; keys must be
// 32-byte base64, addresses IP/prefix literals (no name lookup), endpoints host:port.
package org.amnezia.awg.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Config {
    private final Interface iface;
    private final List<Peer> peers;

    private Config(Interface iface, List<Peer> peers) {
        this.iface = iface;
        this.peers = peers;
    }

    public Interface getInterface() { return iface; }

    public List<Peer> getPeers() { return peers; }

    public static Config parse(InputStream stream) throws IOException, BadConfigException {
        Interface iface = null;
        List<Peer> peers = new ArrayList<>();
        Map<String, String> section = null;
        String name = null;
        BufferedReader r = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        for (String line; (line = r.readLine()) != null; ) {
            int hash = line.indexOf('#');
            line = (hash >= 0 ? line.substring(0, hash) : line).trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("[")) {
                if (name != null) iface = add(name, section, iface, peers);
                name = line.toLowerCase(Locale.ROOT);
                if (!name.equals("[interface]") && !name.equals("[peer]"))
                    throw new BadConfigException("Unknown section " + line);
                section = new LinkedHashMap<>();
                continue;
            }
            int eq = line.indexOf('=');
            if (section == null || eq <= 0) throw new BadConfigException("Unexpected line: " + line);
            String key = line.substring(0, eq).trim().toLowerCase(Locale.ROOT);
            // Repeating a key in one section throws here, while AmneziaWG's parser adds each
            // repeated Address, AllowedIPs or DNS line to the values already read.
            if (section.put(key, line.substring(eq + 1).trim()) != null)
                throw new BadConfigException("Duplicate key " + key);
        }
        if (name != null) iface = add(name, section, iface, peers);
        if (iface == null) throw new BadConfigException("Missing [Interface] section");
        return new Config(iface, peers);
    }

    private static Interface add(String name, Map<String, String> s, Interface iface, List<Peer> peers)
            throws BadConfigException {
        if (name.equals("[peer]")) {
            peers.add(new Peer(s));
            return iface;
        }
        if (iface != null) throw new BadConfigException("More than one [Interface] section");
        return new Interface(s);
    }

    static String key(String value, String what) throws BadConfigException {
        byte[] raw;
        try {
            // Java's basic decoder also takes a key without its trailing '=', so a 43-character
            // key passes here, while AmneziaWG's key parser wants exactly 44 characters ending in
            // '='.
            raw = Base64.getDecoder().decode(value == null ? "" : value);
        } catch (IllegalArgumentException e) {
            raw = new byte[0];
        }
        if (raw.length != 32) throw new BadConfigException("Invalid " + what + ": " + value);
        return value;
    }

    static List<String> list(String value) {
        List<String> out = new ArrayList<>();
        if (value != null) for (String v : value.split(",")) if (!v.trim().isEmpty()) out.add(v.trim());
        return out;
    }

    static int number(String value, String what, int min, long max) throws BadConfigException {
        if (value == null) return 0;
        try {
            long n = Long.parseLong(value);
            if (n >= min && n <= max) return (int) n;
        } catch (NumberFormatException ignored) { }
        throw new BadConfigException("Invalid " + what + ": " + value);
    }

    static void onlyKeys(Map<String, String> s, String section, String... known) throws BadConfigException {
        outer:
        for (String k : s.keySet()) {
            for (String n : known) if (n.equals(k)) continue outer;
            throw new BadConfigException("Unknown key " + k + " in " + section);
        }
    }

    /** An IP literal with its prefix length ("10.0.0.2/32"; without a prefix, the whole address). */
    public static final class InetNetwork {
        public final String address;
        public final int mask;

        InetNetwork(String text) throws BadConfigException {
            int slash = text.indexOf('/');
            address = slash < 0 ? text : text.substring(0, slash);
            boolean v6 = address.contains(":");
            if (!(v6 ? address.matches("[0-9a-fA-F:.]+") : address.matches("(\\d{1,3}\\.){3}\\d{1,3}")))
                throw new BadConfigException("Invalid address " + text);
            if (!v6) for (String part : address.split("\\.")) if (Integer.parseInt(part) > 255)
                throw new BadConfigException("Invalid address " + text);
            mask = slash < 0 ? (v6 ? 128 : 32) : number(text.substring(slash + 1), "prefix", 0, v6 ? 128 : 32);
        }

        static List<InetNetwork> all(String value) throws BadConfigException {
            List<InetNetwork> out = new ArrayList<>();
            for (String v : list(value)) out.add(new InetNetwork(v));
            return out;
        }
    }

    public static final class Interface {
        private final String privateKey;
        private final List<InetNetwork> addresses;
        private final List<String> dnsServers;
        private final List<String> excludedApplications;
        private final List<String> includedApplications;
        private final int listenPort;
        private final int mtu;
        private final Map<String, Integer> junk = new LinkedHashMap<>();

        Interface(Map<String, String> s) throws BadConfigException {
            onlyKeys(s, "[Interface]", "privatekey", "address", "dns", "mtu", "listenport",
                    "excludedapplications", "includedapplications",
                    "jc", "jmin", "jmax", "s1", "s2", "h1", "h2", "h3", "h4");
            privateKey = key(s.get("privatekey"), "PrivateKey");
            addresses = InetNetwork.all(s.get("address"));
            dnsServers = list(s.get("dns"));
            // Every DNS entry must be an IP literal here, while AmneziaWG's parser takes an entry
            // that is not an address as a DNS search domain instead of failing.
            for (String d : dnsServers) new InetNetwork(d);
            excludedApplications = list(s.get("excludedapplications"));
            includedApplications = list(s.get("includedapplications"));
            if (!excludedApplications.isEmpty() && !includedApplications.isEmpty())
                throw new BadConfigException("ExcludedApplications and IncludedApplications together");
            listenPort = number(s.get("listenport"), "ListenPort", 0, 65535);
            mtu = number(s.get("mtu"), "MTU", 0, 65535);
            for (String k : new String[] {"jc", "jmin", "jmax", "s1", "s2", "h1", "h2", "h3", "h4"})
                if (s.containsKey(k)) junk.put(k, number(s.get(k), k, 0, 0xFFFFFFFFL));
        }

        public String getPrivateKey() { return privateKey; }
        public List<InetNetwork> getAddresses() { return addresses; }
        public List<String> getDnsServers() { return dnsServers; }
        public List<String> getExcludedApplications() { return excludedApplications; }
        public List<String> getIncludedApplications() { return includedApplications; }
        public int getListenPort() { return listenPort; }
        public int getMtu() { return mtu; }
        /** AmneziaWG's obfuscation values by lower-case key (jc, jmin, ..., h4). */
        public Map<String, Integer> getJunk() { return junk; }
    }

    public static final class Peer {
        private final String publicKey;
        private final String presharedKey;
        private final List<InetNetwork> allowedIps;
        private final String endpoint;
        private final int persistentKeepalive;

        Peer(Map<String, String> s) throws BadConfigException {
            onlyKeys(s, "[Peer]", "publickey", "presharedkey", "allowedips", "endpoint", "persistentkeepalive");
            publicKey = key(s.get("publickey"), "PublicKey");
            presharedKey = s.containsKey("presharedkey") ? key(s.get("presharedkey"), "PresharedKey") : null;
            allowedIps = InetNetwork.all(s.get("allowedips"));
            endpoint = s.get("endpoint");
            if (endpoint != null && !endpoint.matches("(\\[[0-9a-fA-F:.]+\\]|[^:\\[\\]]+):\\d{1,5}"))
                throw new BadConfigException("Invalid Endpoint: " + endpoint);
            if (endpoint != null) number(endpoint.substring(endpoint.lastIndexOf(':') + 1), "Endpoint port", 1, 65535);
            persistentKeepalive = number(s.get("persistentkeepalive"), "PersistentKeepalive", 0, 65535);
        }

        public String getPublicKey() { return publicKey; }
        public String getPresharedKey() { return presharedKey; }
        public List<InetNetwork> getAllowedIps() { return allowedIps; }
        /** "host:port" as written, or null. */
        public String getEndpoint() { return endpoint; }
        public int getPersistentKeepalive() { return persistentKeepalive; }
    }
}
