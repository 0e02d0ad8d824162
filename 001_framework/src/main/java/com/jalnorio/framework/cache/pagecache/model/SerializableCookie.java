/*
 * Copies each Cookie attribute into a final field when it is built, and toCookie makes a new
 * Cookie from those fields. This lets a cookie kept with a cached page be set again on a later
 * response.
 */
package com.jalnorio.framework.cache.pagecache.model;

import java.io.Serializable;

import javax.servlet.http.Cookie;

/**
 * A serializable copy of a cookie, so that it can be stored with a cached page.
 */
public class SerializableCookie implements Serializable {
    private final String name;
    private final String value;
    private final String comment;
    private final String domain;
    private final String path;
    private final int maxAge;
    private final boolean secure;
    private final boolean httpOnly;
    private final int version;

    public SerializableCookie(Cookie cookie) {
        name = cookie.getName();
        value = cookie.getValue();
        comment = cookie.getComment();
        domain = cookie.getDomain();
        path = cookie.getPath();
        maxAge = cookie.getMaxAge();
        secure = cookie.getSecure();
        httpOnly = cookie.isHttpOnly();
        version = cookie.getVersion();
    }

    public Cookie toCookie() {
        Cookie cookie = new Cookie(name, value);
        cookie.setComment(comment);
        // The domain is set only when the original cookie had one, so a copied cookie without a
        // domain stays without one.
        if (domain != null) {
            cookie.setDomain(domain);
        }
        // Path, max age, secure, httpOnly and version are copied back exactly as they were read,
        // so the new cookie has the original's lifetime and scope.
        cookie.setPath(path);
        cookie.setMaxAge(maxAge);
        cookie.setSecure(secure);
        cookie.setHttpOnly(httpOnly);
        cookie.setVersion(version);
        return cookie;
    }
}
