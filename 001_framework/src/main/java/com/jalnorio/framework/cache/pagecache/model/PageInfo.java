package com.jalnorio.framework.cache.pagecache.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * A built page as it is kept in the page cache: status, content type, cookies, headers and body.
 */
public class PageInfo implements Serializable {
    private final int statusCode;
    private final String contentType;
    /**
     * Cookies are copied into SerializableCookie because they are stored with the page.
     */
    private final List<SerializableCookie> serializableCookies = new ArrayList<SerializableCookie>();
    private final byte[] body;
    private final List<Header<? extends Serializable>> headers;

    /**
     * @param storeGzipped the body is always kept as given; its only caller passes false
     */
    public PageInfo(int statusCode, String contentType, Collection cookies, byte[] body, boolean storeGzipped,
            Collection<Header<? extends Serializable>> headers) {
        this.statusCode = statusCode;
        this.contentType = contentType;
        // Every element is cast to Cookie, so any other element type throws ClassCastException.
        for (Object cookie : cookies) {
            serializableCookies.add(new SerializableCookie((Cookie) cookie));
        }
        this.body = body;
        // The headers are copied, so later changes to the caller's list do not reach the cached
        // page. The body array is kept by reference.
        this.headers = new ArrayList<Header<? extends Serializable>>(headers);
    }

    /**
     * Only 200 counts as OK, so 302 and 410 do not.
     */
    public boolean isOk() {
        return statusCode == HttpServletResponse.SC_OK;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getContentType() {
        return contentType;
    }

    public List<SerializableCookie> getSerializableCookies() {
        return serializableCookies;
    }

    public List<Header<? extends Serializable>> getHeaders() {
        return headers;
    }

    public byte[] getUngzippedBody() {
        return body;
    }
}
