/*
 * Runs PageCacheFilter with mocked servlet objects. The mocked ServletContext returns a Spring web
 * context whose "cacheService" bean is the test's EhCacheService. Every FilterChain from page
 * counts its runs in builds, so builds tells whether a request built the page or was answered from
 * the cache. Each response writes into a ByteArrayOutputStream, so the test can read the body that
 * was sent.
 */
package com.jalnorio.framework.cache.pagecache.filter;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.jalnorio.framework.cache.TestCaches;
import com.jalnorio.framework.cache.core.service.impl.EhCacheService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.StaticWebApplicationContext;

public class PageCacheFilterTest {
    private EhCacheService service;
    private final ServletContext servletContext = mock(ServletContext.class);
    /**
     * JUnit makes a new instance for each test, so this counter starts at zero in every test.
     */
    private int builds;

    @Before
    public void start() {
        service = TestCaches.start();
        StaticWebApplicationContext context = new StaticWebApplicationContext();
        // The filter finds the service through the root web application context attribute, and
        // there it is registered as the singleton "cacheService".
        context.getBeanFactory().registerSingleton("cacheService", service);
        context.refresh();
        when(servletContext.getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE)).thenReturn(context);
    }

    @After
    public void stop() {
        TestCaches.stop(service);
    }

    /**
     * The filter is configured only through the init parameters cacheName and scope, read from a
     * mocked FilterConfig.
     */
    private PageCacheFilter filter(String cacheName, String scope) throws Exception {
        FilterConfig config = mock(FilterConfig.class);
        when(config.getServletContext()).thenReturn(servletContext);
        when(config.getInitParameter("cacheName")).thenReturn(cacheName);
        when(config.getInitParameter("scope")).thenReturn(scope);
        PageCacheFilter filter = new PageCacheFilter();
        filter.init(config);
        return filter;
    }

    /**
     * Every request is a GET for "/page". Only the query string and the session id vary, and the
     * "session" scope reads the session id.
     */
    private HttpServletRequest request(String query, String sessionId) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getMethod()).thenReturn("GET");
        when(request.getRequestURI()).thenReturn("/page");
        when(request.getQueryString()).thenReturn(query);
        HttpSession session = mock(HttpSession.class);
        when(session.getId()).thenReturn(sessionId);
        when(request.getSession()).thenReturn(session);
        return request;
    }

    private HttpServletResponse response(final ByteArrayOutputStream body) throws IOException {
        HttpServletResponse response = mock(HttpServletResponse.class);
        // The encoding is stubbed because a mock returns null for any String method that is not
        // stubbed.
        when(response.getCharacterEncoding()).thenReturn("UTF-8");
        when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
            @Override
            public void write(int b) {
                body.write(b);
            }
        });
        return response;
    }

    /** Builds a page that tells how many pages were built, with a header, a cookie or a status as asked. */
    private FilterChain page(final Cookie cookie, final int status) {
        // The page body is "build N", where N is the count after this build. When the status is
        // not 200, the page only calls sendError and writes no body.
        return (request, response) -> {
            builds++;
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            if (status != HttpServletResponse.SC_OK) {
                httpResponse.sendError(status);
                return;
            }
            if (cookie != null) {
                httpResponse.addCookie(cookie);
            }
            httpResponse.setContentType("text/plain");
            httpResponse.setHeader("X-Page", "p");
            response.getWriter().print("build " + builds);
        };
    }

    @Test
    public void secondRequestIsServedFromTheCache() throws Exception {
        PageCacheFilter filter = filter("pages", null);
        filter.doFilter(request("a=1", "s"), response(new ByteArrayOutputStream()), page(null, 200));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        HttpServletResponse response = response(body);
        // Same query, same session: this request is served from the cache. The body is the first
        // build's "build 1", and the content type and header are set again on the new response.
        filter.doFilter(request("a=1", "s"), response, page(null, 200));
        assertEquals(1, builds);
        assertEquals("build 1", body.toString("UTF-8"));
        verify(response).setContentType("text/plain");
        verify(response).setHeader("X-Page", "p");
        // A different query string is a different page, so it is built again.
        filter.doFilter(request("a=2", "s"), response(new ByteArrayOutputStream()), page(null, 200));
        assertEquals(2, builds);
    }

    @Test
    public void pagesSettingCookiesOrNotOkAreNotCached() throws Exception {
        PageCacheFilter filter = filter("pages", null);
        filter.doFilter(request("c", "s"), response(new ByteArrayOutputStream()), page(new Cookie("c", "1"), 200));
        filter.doFilter(request("c", "s"), response(new ByteArrayOutputStream()), page(new Cookie("c", "1"), 200));
        // Pages that add a cookie are not cached, so both requests build the page.
        assertEquals(2, builds);
        HttpServletResponse notFound = response(new ByteArrayOutputStream());
        // The response is marked committed here because a container leaves it committed after
        // sendError.
        when(notFound.isCommitted()).thenReturn(true); // as sendError leaves it in a container
        filter.doFilter(request("m", "s"), notFound, page(null, 404));
        filter.doFilter(request("m", "s"), response(new ByteArrayOutputStream()), page(null, 404));
        // Both 404 requests build the page, which brings the count to 4. The error goes to the
        // response through sendError, and no body is written to its output stream.
        assertEquals(4, builds);
        verify(notFound).sendError(404);
        verify(notFound, never()).getOutputStream();
    }

    @Test
    public void pageOfAnotherStatusKeepsItsBody() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        HttpServletResponse response = response(body);
        filter("pages", null).doFilter(request("gone", "s"), response, (request, servletResponse) -> {
            ((HttpServletResponse) servletResponse).setStatus(HttpServletResponse.SC_GONE);
            servletResponse.getWriter().print("gone");
        });
        // A status other than 200 still reaches the response, together with the body the page
        // wrote.
        verify(response, atLeastOnce()).setStatus(HttpServletResponse.SC_GONE);
        assertEquals("gone", body.toString("UTF-8"));
    }

    @Test
    public void sessionScopeKeepsSessionsApart() throws Exception {
        PageCacheFilter filter = filter("sessionPages", "session");
        filter.doFilter(request("a", "s1"), response(new ByteArrayOutputStream()), page(null, 200));
        filter.doFilter(request("a", "s1"), response(new ByteArrayOutputStream()), page(null, 200));
        filter.doFilter(request("a", "s2"), response(new ByteArrayOutputStream()), page(null, 200));
        // In session scope, s1's second request is served from the cache, while s2 gets its own
        // build, so there are 2 builds in all.
        assertEquals(2, builds);
    }

    @Test(expected = RuntimeException.class)
    public void initWithoutCacheNameFails() throws Exception {
        filter(null, null);
    }
}
