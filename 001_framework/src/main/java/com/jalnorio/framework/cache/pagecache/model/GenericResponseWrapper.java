/*
 * Captures a response while also passing it on. The body that the page writes, through either
 * getOutputStream or getWriter, goes only into the stream given to the constructor, never into the
 * wrapped response's own stream. Status, content type, cookies and headers are kept in fields and
 * also sent on to the wrapped response. Headers are kept as typed Header entries so that they can
 * be set again later, and the set* methods first drop any earlier entries of that name. Text
 * written through the writer reaches the captured stream only when flush or flushBuffer is called.
 */
package com.jalnorio.framework.cache.pagecache.model;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Captures a response for the page cache: the body goes into the given stream, while the status,
 * content type, cookies and headers are recorded and also passed on to the wrapped response.
 */
public class GenericResponseWrapper extends HttpServletResponseWrapper {
    /**
     * This starts at 200 so that a page that never sets a status counts as OK. It changes only
     * through setStatus, sendError and sendRedirect.
     */
    private int statusCode = SC_OK;
    private String contentType;
    private final List<Cookie> cookies = new ArrayList<Cookie>();
    private final List<Header<? extends Serializable>> headers = new ArrayList<Header<? extends Serializable>>();
    private final ServletOutputStream outstr;
    private PrintWriter writer;

    public GenericResponseWrapper(HttpServletResponse response, final OutputStream outstr) {
        super(response);
        // Both write forms go straight to the caller's stream, so the captured stream receives the
        // bytes in the order they were written.
        this.outstr = new ServletOutputStream() {
            @Override
            public void write(int b) throws IOException {
                outstr.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                outstr.write(b, off, len);
            }
        };
    }

    @Override
    public ServletOutputStream getOutputStream() {
        return outstr;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (writer == null) {
            // The writer is made once and then reused, so each getWriter call returns the same
            // writer. It encodes with the wrapped response's character encoding. Autoflush only
            // acts on println, printf and format, so text written with print waits in the writer
            // until flush is called.
            writer = new PrintWriter(new OutputStreamWriter(outstr, getCharacterEncoding()), true);
        }
        return writer;
    }

    @Override
    public void setStatus(int code) {
        statusCode = code;
        super.setStatus(code);
    }

    @Override
    public void sendError(int code) throws IOException {
        statusCode = code;
        super.sendError(code);
    }

    @Override
    public void sendError(int code, String msg) throws IOException {
        statusCode = code;
        super.sendError(code, msg);
    }

    @Override
    public void sendRedirect(String location) throws IOException {
        // A redirect is recorded as 302, SC_MOVED_TEMPORARILY, so the captured status matches what
        // the wrapped response sends.
        statusCode = SC_MOVED_TEMPORARILY;
        super.sendRedirect(location);
    }

    @Override
    public int getStatus() {
        return statusCode;
    }

    @Override
    public void setContentType(String type) {
        contentType = type;
        super.setContentType(type);
    }

    @Override
    public String getContentType() {
        // This returns only a type set through this wrapper, and null if none was set, even when
        // the wrapped response has its own type.
        return contentType;
    }

    @Override
    public void addCookie(Cookie cookie) {
        cookies.add(cookie);
        super.addCookie(cookie);
    }

    public List<Cookie> getCookies() {
        return cookies;
    }

    @Override
    public void setHeader(String name, String value) {
        // Setting replaces every earlier header of that name, whatever its case. For example,
        // setHeader("X-Page", "a") followed by setHeader("x-page", "b") leaves a single entry,
        // x-page = b.
        removeHeaders(name);
        addHeader(name, value);
    }

    @Override
    public void addHeader(String name, String value) {
        headers.add(new Header<String>(name, value, Header.Type.STRING));
        super.addHeader(name, value);
    }

    @Override
    public void setDateHeader(String name, long date) {
        removeHeaders(name);
        addDateHeader(name, date);
    }

    @Override
    public void addDateHeader(String name, long date) {
        headers.add(new Header<Long>(name, date, Header.Type.DATE));
        super.addDateHeader(name, date);
    }

    @Override
    public void setIntHeader(String name, int value) {
        removeHeaders(name);
        addIntHeader(name, value);
    }

    @Override
    public void addIntHeader(String name, int value) {
        headers.add(new Header<Integer>(name, value, Header.Type.INT));
        super.addIntHeader(name, value);
    }

    private void removeHeaders(String name) {
        for (Iterator<Header<? extends Serializable>> i = headers.iterator(); i.hasNext();) {
            // Names are compared ignoring case, matching the way HTTP header names are compared.
            if (i.next().getName().equalsIgnoreCase(name)) {
                i.remove();
            }
        }
        // The header is also cleared on the wrapped response, so the two lists stay in step before
        // the new value is added.
        super.setHeader(name, null);
    }

    public List<Header<? extends Serializable>> getAllHeaders() {
        return headers;
    }

    /**
     * Keeps the wrapped response uncommitted: only the captured body is flushed.
     */
    @Override
    public void flushBuffer() throws IOException {
        // This keeps the wrapped response from being committed; only the captured body is flushed.
        flush();
    }

    public void flush() throws IOException {
        // The writer is flushed first so that its buffered characters reach outstr before outstr
        // itself is flushed.
        if (writer != null) {
            writer.flush();
        }
        outstr.flush();
    }
}
