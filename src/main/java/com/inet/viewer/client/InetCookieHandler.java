/*
 * Keeps an in-memory cookie list for each handler and serves it to the JDK's URL connection code
 * through the CookieHandler get and put callbacks. Cookie text is parsed into the nested Cookie
 * class, either from a semicolon-separated string (setInitialCookie, create) or from Set-Cookie
 * response headers (put). get then builds one Cookie request header from the unexpired cookies
 * whose host, effective port and path match the request. get, put and clear lock the handler's
 * list while they work on it. A static initial list, set through setInitialCookie, is copied into
 * each handler built with the no-argument constructor.
 */
package com.inet.viewer.client;

import com.inet.annotations.InternalApi;
import com.inet.viewer.ViewerUtils;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@InternalApi
public class InetCookieHandler extends CookieHandler {
    /**
     * Shared by the no-argument constructor and null until setInitialCookie runs; while it is
     * null, new handlers start empty. Each constructor copies the list as it is at that moment, so
     * only handlers created after a call see its cookies.
     */
    private static List<Cookie> initialCookies;

    /**
     * The per-handler store, also the lock object for get, put and clear; put appends new cookies
     * at the end, and get deletes expired ones while it scans.
     */
    private List<Cookie> cookies = new LinkedList<>();

    static {
        // Runs one parse, one get and one put when the class loads. The put receives an empty map,
        // finds no Set-Cookie entry and leaves the store as it is; any exception is only printed.
        try {
            // warmup
            URI uri = new URI("http://localhost/");
            Map<String, List<String>> map = new HashMap<>();
            new Cookie(uri, "a=b;path=b").toString();
            // initialCookies is still null during class initialisation, so this handler starts
            // with no cookies.
            InetCookieHandler ch = new InetCookieHandler();
            ch.get(uri, map);
            ch.put(uri, map);
        } catch (Exception e) {
            ViewerUtils.printStackTrace(e);
        }
    }

    /**
     * Creates a new cookie-handler with the initial cookies for the viewer
     */
    public InetCookieHandler() {
        // Copies the current initial cookies into this handler's own list.
        this(initialCookies);
    }

    /**
     * Create a InetCookieHandler with predefined cookies
     */
    private InetCookieHandler(@Nullable List<Cookie> cookies) {
        // A null list, as create passes when the URL cannot be converted, leaves the handler
        // empty.
        if (cookies != null) {
            this.cookies.addAll(cookies);
        }
    }

    /**
     * Create a Cookie handler for a given Page.
     *
     * @param url     the url for the cookies
     * @param cookies the cookie string (may be null)
     * @return a new CookieHandler
     * @see #setInitialCookie(URI, String) that sets the initial cookies for the Viewer
     */
    public static @Nonnull InetCookieHandler create(@Nonnull URL url, String cookies) {
        // Stays null when the URL cannot be turned into a URI; the handler is then created with no
        // cookies instead of failing.
        ArrayList<Cookie> list = null;
        try {
            list = parseCookies(url.toURI(), cookies);
        } catch (URISyntaxException e) {
            ViewerUtils.error("Invalid url: " + url + "\n" + e);
        }
        return new InetCookieHandler(list);
    }

    /**
     * Sets the initial cookies for the Viewer
     *
     * @param uri     the server
     * @param cookies then cookie string (e.g. id=xxxx>
     */
    public static void setInitialCookie(URI uri, String cookies) {
        // Replaces the previous initial list; a null string gives an empty list, not null.
        // Handlers that already exist keep the cookies they copied.
        initialCookies = parseCookies(uri, cookies);
    }

    /**
     * Parse a cookie string for the given server.
     *
     * @param uri     uri to be used for the cookies
     * @param cookies the contents of the cookies
     * @return a parsed list of cookies
     */
    private static @Nonnull ArrayList<Cookie> parseCookies(URI uri, String cookies) {
        ArrayList<Cookie> list = new ArrayList<>();
        if (cookies != null) {
            // Every ';'-separated segment becomes a separate cookie: "id=1; lang=de" yields id=1
            // and lang=de, each with path "/". A segment such as "path=/x" is therefore taken as a
            // cookie named path.
            String cookie[] = cookies.split(";");
            for (String s : cookie) {
                String s2 = s.trim();
                try {
                    // A segment without '=', including an empty one, makes the Cookie constructor
                    // throw from substring; it is logged and skipped so the remaining segments
                    // still load.
                    list.add(new Cookie(uri, s2));
                } catch (RuntimeException e) {
                    ViewerUtils.error("Invalid cookie: " + s2 + "\n" + e);
                }
            }
        }
        return list;
    }

    /**
     * Remove all cookies from this handler.
     */
    public void clear() {
        synchronized (cookies) {
            cookies.clear();
        }
    }

    @Override
    public void put(URI uri, Map<String, List<String>> map) throws IOException {
        // The header name is compared case-insensitively, and only the first Set-Cookie entry
        // found is used.
        List<String> cookieList = null;
        if (map != null) {
            for (Map.Entry<String, List<String>> mapEntry : map.entrySet()) {
                if ("Set-Cookie".equalsIgnoreCase(mapEntry.getKey())) {
                    cookieList = mapEntry.getValue();
                    break;
                }
            }
        } else {
            // With a null map, only the first stored cookie whose host and scheme equal those of
            // uri is removed.
            synchronized (cookies) {
                for (Iterator<Cookie> iter = cookies.iterator(); iter.hasNext();) {
                    Cookie c = iter.next();
                    if (uri.getHost().equals(c.getUri().getHost()) && uri.getScheme().equals(c.getUri().getScheme())) {
                        iter.remove();
                        break;
                    }
                }
            }
        }

        if (cookieList != null) {
            synchronized (cookies) {
                for (String cookieString : cookieList) {
                    Cookie newCookie;
                    try {
                        // A value that fails to parse or names a foreign domain is logged and
                        // skipped without stopping the remaining values.
                        newCookie = new Cookie(uri, cookieString);
                    } catch (RuntimeException e) {
                        ViewerUtils.error("Invalid cookie: " + cookieString + "\n" + e);
                        continue;
                    }
                    // An existing cookie is replaced when name, path, host, scheme and raw port
                    // all agree. Ports are compared as written, so a URI with no port (-1) and the
                    // same URI with an explicit port 80 count as different.
                    for (Iterator<Cookie> iter = cookies.iterator(); iter.hasNext();) {
                        Cookie c = iter.next();
                        if (newCookie.getPath().equals(c.getPath()) && newCookie.getName().equals(c.getName())) {
                            URI u1 = newCookie.getUri();
                            URI u2 = c.getUri();
                            if (u1.getHost().equals(u2.getHost()) && u1.getScheme().equals(u2.getScheme()) && u1.getPort() == u2.getPort()) {
                                iter.remove();
                                break;
                            }
                        }
                    }
                    // The new cookie is appended whether or not an old one was removed.
                    cookies.add(newCookie);
                }
            }
        }
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        StringBuilder cookieList = new StringBuilder();
        synchronized (cookies) {
            HashSet<String> names = new HashSet<>();
            for (Iterator<Cookie> iter = cookies.iterator(); iter.hasNext();) {
                Cookie cookie = iter.next();
                if (cookie == null) {
                    continue;
                }
                // Expired cookies are deleted from the store here, not just left out of the
                // header.
                if (cookie.isExpired()) {
                    iter.remove();
                } else if (cookie.matches(uri)) {
                    String cookieString = cookie.toString();
                    // Duplicates are judged by the name=value text. Two stored cookies with the
                    // same name and value, for example under different paths, are sent once. The
                    // same name with different values is sent twice.
                    if (names.contains(cookieString)) {
                        continue;
                    }
                    // Entries are joined by ';' with no space, e.g. "id=1;lang=de".
                    if (cookieList.length() > 0) {
                        cookieList.append(";");
                    }
                    cookieList.append(cookieString);
                    names.add(cookieString);
                }
            }
        }

        // The result copies the request headers and adds Cookie only when something matched; the
        // returned map cannot be modified.
        Map<String, List<String>> cookieMap = new HashMap<>(requestHeaders);
        if (cookieList.length() > 0) {
            cookieMap.put("Cookie", Collections.singletonList(cookieList.toString()));
        }
        return Collections.unmodifiableMap(cookieMap);
    }

    /*****************************************************************************************************************
     * Internal class
     ****************************************************************************************************************/

    private static class Cookie {
        /**
         * name and value come from the first segment of the cookie string; uri is the address the
         * cookie was received for or assigned to, and all later matching is checked against it.
         */
        private String name;
        private String value;
        private URI uri;
        /**
         * Null when no expires attribute was given; such a cookie never counts as expired.
         */
        private Date expires;
        /**
         * "/" unless a path attribute overrides it.
         */
        private String path;

        // GMT is set as last part of the date
        private static DateFormat httpDateFormat = new SimpleDateFormat("E, dd MMM yyyy k:m:s 'GMT'", Locale.US);
        /**
         * The two layouts accepted for expires, space-separated and dash-separated day, month and
         * year, both ending in a literal GMT. These formatter instances are shared by every
         * Cookie.
         */
        private static DateFormat dashDateFormat = new SimpleDateFormat("E, dd-MMM-yyyy k:m:s 'GMT'", Locale.US);

        static {
            // 'GMT' is only literal text in the patterns, so the zone has to be set here for the
            // parsed times to be read as GMT.
            httpDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            dashDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        }

        /**
         * Constructs a cookie from a Cookie: header string
         *
         * @param uri    uri for that cookie
         * @param cookie The http cookie string
         */
        public Cookie(URI uri, String cookie) {
            String[] cookieParts = cookie.split(";");
            // The first segment is split at its first '=', so "a=b=c" gives name "a" and value
            // "b=c". Without '=', substring(0, -1) throws StringIndexOutOfBoundsException, which
            // both callers catch as RuntimeException.
            String nameValue = cookieParts[0].trim();

            this.uri = uri;
            int separator = nameValue.indexOf('=');
            this.name = nameValue.substring(0, separator);
            this.value = nameValue.substring(separator + 1);
            this.path = "/";

            for (int i = 1; i < cookieParts.length; i++) {
                String part = cookieParts[i].trim();
                int eq = part.indexOf('=');
                // Flags such as Secure or HttpOnly have no '=' and are ignored; keys other than
                // domain, path and expires are ignored as well.
                if (eq == -1) {
                    // '=' not found
                    continue;
                }
                String partKey = part.substring(0, eq);
                String partValue = part.substring(eq + 1);
                if (partKey.equalsIgnoreCase("domain")) {
                    // Meant to be ignored, but do check we are the
                    // same domain.
                    String host = uri.getHost();
                    // host == partValue then we have a match
                    if (!host.equals(partValue)) {
                        // prepend with . if needed, then check for matching substring
                        if (!partValue.startsWith(".")) {
                            partValue = "." + partValue;
                        }
                        if (!("." + host).endsWith(partValue)) {
                            throw new IllegalArgumentException("Trying to set foreign cookie");
                        }
                    }
                } else if (partKey.equalsIgnoreCase("path")) {
                    this.path = partValue;
                } else if (partKey.equalsIgnoreCase("expires")) {
                    // The space form is tried first, then the dash form; if neither parses, the
                    // whole cookie is rejected.
                    try {
                        expires = httpDateFormat.parse(partValue);
                    } catch (ParseException ex) {
                        try {
                            expires = dashDateFormat.parse(partValue);
                        } catch (ParseException ex2) {
                            throw new IllegalArgumentException("Bad date format in header: " + partValue);
                        }
                    }
                }
            }
        }

        public boolean isExpired() {
            if (expires == null) {
                return false;
            } else {
                // Compared with the current time using a strict after, so a cookie is still valid
                // at the exact moment it expires.
                return (new Date()).after(expires);
            }
        }

        public String getName() {
            return name;
        }

        public URI getUri() {
            return uri;
        }

        public String getPath() {
            return path;
        }

        /**
         * Returns true if this cookie matches a connection to uri.
         *
         * @param uri the uri to match
         * @return true if this cookie is valid for uri
         */
        public boolean matches(URI uri) {
            if (isExpired()) {
                return false;
            }

            // Hosts must be exactly equal, since the domain attribute is not stored; a cookie only
            // goes back to the host it came from. A request with no host matches only cookies
            // stored without a host.
            String host = uri.getHost();
            if (host == null) {
                if (this.uri.getHost() != null) {
                    return false;
                }
            } else if (!host.equals(this.uri.getHost())) {
                return false;
            }

            if (getEffectivePort(this.uri) != getEffectivePort(uri)) {
                return false;
            }

            String path = uri.getPath();
            if (path == null) {
                path = "/";
            }

            // A plain string prefix test: cookie path "/viewer" matches request path
            // "/viewer/report".
            return path.startsWith(this.path);
        }

        /*
         * Returns the port of the uri, or the default port of its scheme if no port is given.
         */
        private int getEffectivePort(URI port) {
            int effectivePort;
            effectivePort = port.getPort();
            // -1 means the URI has no port; schemes other than http and https keep -1.
            if (effectivePort == -1) {
                if ("https".equalsIgnoreCase(port.getScheme())) {
                    effectivePort = 443;
                } else if ("http".equalsIgnoreCase(port.getScheme())) {
                    effectivePort = 80;
                }
            }
            return effectivePort;
        }

        @Override
        public String toString() {
            // The name=value form is both the text sent in the Cookie header and the key get uses
            // to skip duplicates.
            StringBuilder s = new StringBuilder(name);
            s.append("=");
            s.append(value);
            return s.toString();

        }
    }

}
