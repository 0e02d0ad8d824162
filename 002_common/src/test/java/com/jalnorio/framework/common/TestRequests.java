/*
 * Builds Mockito request mocks for the filter tests. get gives a GET with an empty context path,
 * so the servlet path and request URI are the same string, plus a fixed server name, remote host
 * and session id and no parameters. multipart starts from get, restubs the method to POST and
 * serves a hand-built multipart/form-data body through stream. A later stub on the same mock
 * replaces the earlier one, which is how the GET becomes a POST.
 */
package com.jalnorio.framework.common;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Request mocks for the filter tests.
 */
public class TestRequests {
    private static final String BOUNDARY = "TestBoundary";

    public static HttpServletRequest get(String servletPath) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getMethod()).thenReturn("GET");
        when(request.getContextPath()).thenReturn("");
        when(request.getServletPath()).thenReturn(servletPath);
        when(request.getRequestURI()).thenReturn(servletPath);
        when(request.getServerName()).thenReturn("localhost");
        when(request.getRemoteHost()).thenReturn("127.0.0.1");
        // An empty map rather than null, so code walking the parameters finds none; tests that
        // need some restub this or getParameter.
        when(request.getParameterMap()).thenReturn(Collections.<String, String[]>emptyMap());
        HttpSession session = mock(HttpSession.class);
        when(session.getId()).thenReturn("session");
        when(request.getSession()).thenReturn(session);
        return request;
    }

    /**
     * A POST of one file and the given form fields (name, value, name, value...).
     */
    public static HttpServletRequest multipart(String servletPath, String fileName, String type, byte[] content,
            String... fields) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Fields come as name/value pairs, each written as its own part before the file part; an
        // odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            write(body, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
                    + fields[i + 1] + "\r\n");
        }
        write(body, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                + "\"\r\nContent-Type: " + type + "\r\n\r\n");
        body.write(content);
        // The closing delimiter begins with CRLF, so the file bytes end just before it.
        write(body, "\r\n--" + BOUNDARY + "--\r\n");
        HttpServletRequest request = get(servletPath);
        when(request.getMethod()).thenReturn("POST");
        when(request.getContentType()).thenReturn("multipart/form-data; boundary=" + BOUNDARY);
        when(request.getContentLength()).thenReturn(body.size());
        // The mock returns this one stream on every getInputStream call, so its bytes can be read
        // through it only once.
        when(request.getInputStream()).thenReturn(stream(body.toByteArray()));
        return request;
    }

    public static ServletInputStream stream(byte[] bytes) {
        final ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        return new ServletInputStream() {
            @Override
            public int read() {
                return in.read();
            }
        };
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
