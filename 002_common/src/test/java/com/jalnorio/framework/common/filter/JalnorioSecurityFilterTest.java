/*
 * Runs JalnorioSecurityFilter against a temporary web root whose WEB-INF/classes holds its
 * properties and XML configuration. The properties turn on the sql, xss and struts2 filters and
 * set the request limit; the XML excludes /excluded and exempts the parameter q from the sql
 * filter on urls matching ^/safe. Each check sends a request from TestRequests, captures what
 * reached the chain and reads its parameters to see the filtered values. JUnit makes a new test
 * object for each method, so each test gets a fresh filter.
 */
package com.jalnorio.framework.common.filter;

import static com.jalnorio.framework.common.TestRequests.get;
import static com.jalnorio.framework.common.TestRequests.multipart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.startsWith;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.ArgumentCaptor;

public class JalnorioSecurityFilterTest {
    @Rule
    public TemporaryFolder webroot = new TemporaryFolder();

    private final JalnorioSecurityFilter filter = new JalnorioSecurityFilter();

    @Before
    public void init() throws Exception {
        File classes = webroot.newFolder("WEB-INF", "classes");
        // limit.times=6 lets six requests of one session pass and bans the seventh, as
        // sessionPastTheRequestLimitIsBanned checks.
        Files.write(new File(classes, "whatysecurity.properties").toPath(), ("whatysecurity.filters=sql,xss,struts2\n"
                + "whatysecurity.limit.times=6\nwhatysecurity.limit.period=60\nwhatysecurity.limit.time=60\n")
                .getBytes(StandardCharsets.UTF_8));
        Files.write(new File(classes, "whatysecurity.xml").toPath(), ("<security><exclusion><item value=\"/excluded\"/></exclusion>"
                + "<filters><filter name=\"sql\"><item url=\"^/safe\" param=\"q\"/></filter></filters></security>")
                .getBytes(StandardCharsets.UTF_8));
        FilterConfig config = mock(FilterConfig.class);
        ServletContext context = mock(ServletContext.class);
        // The temporary folder is the web root the filter sees, so the version file checked later
        // is looked for there.
        when(context.getRealPath("/")).thenReturn(webroot.getRoot().getPath());
        when(config.getServletContext()).thenReturn(context);
        filter.init(config);
    }

    /** @return the request that reached the chain */
    private HttpServletRequest pass(HttpServletRequest request) throws Exception {
        FilterChain chain = mock(FilterChain.class);
        filter.doFilter(request, mock(HttpServletResponse.class), chain);
        ArgumentCaptor<ServletRequest> passed = ArgumentCaptor.forClass(ServletRequest.class);
        // verify without times expects exactly one call, so the test fails unless the request
        // reached the chain once.
        verify(chain).doFilter(passed.capture(), any(ServletResponse.class));
        return (HttpServletRequest) passed.getValue();
    }

    /**
     * Only getParameter is stubbed; getParameterMap stays the empty map from get.
     */
    private static HttpServletRequest withParameter(String path, String name, String value) {
        HttpServletRequest request = get(path);
        when(request.getParameter(name)).thenReturn(value);
        return request;
    }

    @Test
    public void parametersPassTheConfiguredFilters() throws Exception {
        assertEquals("1 ｏr 1=1", pass(withParameter("/guarded", "q", "1 or 1=1")).getParameter("q"));
        // /safe matches ^/safe, so q is exempt from the sql filter and passes unchanged.
        assertEquals("1 or 1=1", pass(withParameter("/safe", "q", "1 or 1=1")).getParameter("q"));
        assertEquals("&lt;i&gt;", pass(withParameter("/guarded", "h", "<i>")).getParameter("h"));
        HttpServletRequest sameArrays = get("/guarded");
        when(sameArrays.getParameterMap()).thenReturn(Collections.singletonMap("h", new String[]{"<i>"}));
        HttpServletRequest passed = pass(sameArrays);
        // Called twice before the check, so escaping must not be applied again to values already
        // escaped: a second pass would turn &lt;i&gt; into &amp;lt;i&amp;gt;.
        passed.getParameterMap();
        assertEquals("&lt;i&gt;", passed.getParameterMap().get("h")[0]);
        HttpServletRequest excluded = withParameter("/excluded", "q", "1 or 1=1");
        // An excluded path reaches the chain as the very request sent, unwrapped.
        assertSame(excluded, pass(excluded));
        try {
            // A # in the parameter name must be refused with a RuntimeException naming Struts2,
            // thrown either while filtering or on the read.
            pass(withParameter("/guarded", "a#b", "1")).getParameter("a#b");
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("Struts2"));
        }
        assertTrue(new File(webroot.getRoot(), "WEB-INF/jalnorioSecurityFilter.version").isFile());
    }

    @Test
    public void sqlKeywordsAreChangedAloneAndARefererIsTrustedOnlyForItsRequest() throws Exception {
        // order starts with or but stays as it is; only the separate word is changed.
        assertEquals("size ｏr order", pass(withParameter("/guarded", "q", "size or order")).getParameter("q"));
        HttpServletRequest fromSafePage = withParameter("/other", "q", "1 or 1=1");
        when(fromSafePage.getHeader("referer")).thenReturn("/safe");
        assertEquals("1 or 1=1", pass(fromSafePage).getParameter("q"));
        // Without the referer the same request is filtered again, so the exemption lasts for one
        // request only.
        assertEquals("1 ｏr 1=1", pass(withParameter("/other", "q", "1 or 1=1")).getParameter("q"));
    }

    @Test
    public void uploadOfAFileTypeNotAllowedGets403() throws Exception {
        HttpServletResponse response = mock(HttpServletResponse.class);
        FilterChain chain = mock(FilterChain.class);
        filter.doFilter(multipart("/up", "x.exe", "application/octet-stream", new byte[10]), response, chain);
        verify(response).sendError(403, "The file type of x.exe is not allowed.");
        verify(chain, never()).doFilter(any(ServletRequest.class), any(ServletResponse.class));
        // A .zip of the same content type passes, and its field f reads back from the wrapped
        // request.
        assertEquals("n", pass(multipart("/up", "x.zip", "application/octet-stream", new byte[10], "f", "n")).getParameter("f"));
    }

    @Test
    public void sessionPastTheRequestLimitIsBanned() throws Exception {
        // Every request from get has the session id session, so all seven count toward one limit.
        for (int i = 0; i < 6; i++) {
            pass(get("/page"));
        }
        HttpServletResponse response = mock(HttpServletResponse.class);
        FilterChain chain = mock(FilterChain.class);
        filter.doFilter(get("/page"), response, chain);
        // eq is needed because Mockito does not allow raw values mixed with matchers in one call.
        verify(response).sendError(org.mockito.ArgumentMatchers.eq(403), startsWith("您已经被禁止访问"));
        verify(chain, never()).doFilter(any(ServletRequest.class), any(ServletResponse.class));
    }
}
