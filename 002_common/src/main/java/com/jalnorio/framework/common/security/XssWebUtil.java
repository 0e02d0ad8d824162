package com.jalnorio.framework.common.security;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the trusted domains: the default ones (the server's own names) and the configured list.
 */
public class XssWebUtil {
    /**
     * Copy-on-write lets addDefaultDomain run while isSafeDomain copies the list.
     */
    private static final List<String> defaultDomainList = new CopyOnWriteArrayList<String>();
    private static volatile List<String> safeDomainList = new ArrayList<String>();

    public static void addDefaultDomain(String domain) {
        if (null != domain && !defaultDomainList.contains(domain)) {
            defaultDomainList.add(domain);
        }
    }

    public static void setSafeDomainList(List<String> domains) {
        // The caller's list is copied and swapped in whole. volatile makes readers see the new
        // list.
        safeDomainList = new ArrayList<String>(domains);
    }

    /**
     * @return true when the url's host is a trusted domain, or when the url is relative (a link
     *         within this server); false for any other url, or one that cannot be parsed
     */
    public static boolean isSafeDomain(String url) {
        URI uri;
        try {
            uri = new URI(url.trim());
        } catch (Exception e) {
            return false;
        }
        // Only a url with neither scheme nor authority counts as relative, like "/local".
        // "//host/x" and "javascript:..." go on to the host check.
        if (null == uri.getScheme() && null == uri.getRawAuthority()) {
            return true;
        }
        List<String> domains = new ArrayList<String>(defaultDomainList);
        domains.addAll(safeDomainList);
        for (String domain : domains) {
            if (domain.trim().equalsIgnoreCase(uri.getHost())) {
                return true;
            }
        }
        return false;
    }
}
