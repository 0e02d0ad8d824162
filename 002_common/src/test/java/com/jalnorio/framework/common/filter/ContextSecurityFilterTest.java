/*
 * Checks ContextSecurityFilter through three init parameters: denied folders, denied file types
 * and a redirect path. Each test builds a fresh filter from a mocked FilterConfig, sends GET
 * requests and checks whether the chain was called and how the response refused. With no redirect
 * path set, the refusal is a 403 error; otherwise it is a redirect to that path.
 */
package com.jalnorio.framework.common.filter;

import static com.jalnorio.framework.common.TestRequests.get;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class ContextSecurityFilterTest {

    private ContextSecurityFilter filter(String dirs, String types, String redirectPath) {
        FilterConfig config = mock(FilterConfig.class);
        when(config.getInitParameter("deniedAccessDirs")).thenReturn(dirs);
        when(config.getInitParameter("deniedAccessFileType")).thenReturn(types);
        when(config.getInitParameter("redirectPath")).thenReturn(redirectPath);
        ContextSecurityFilter filter = new ContextSecurityFilter();
        filter.init(config);
        return filter;
    }

    /** @return the response, after asserting whether the request reached the chain */
    private HttpServletResponse request(ContextSecurityFilter filter, String path, boolean passes) throws Exception {
        HttpServletRequest request = get(path);
        HttpServletResponse response = mock(HttpServletResponse.class);
        FilterChain chain = mock(FilterChain.class);
        filter.doFilter(request, response, chain);
        // times(1) requires a passing request to reach the chain exactly once; never() requires a
        // refused one not to reach it.
        verify(chain, passes ? org.mockito.Mockito.times(1) : never()).doFilter(request, response);
        return response;
    }

    @Test
    public void deniedFileTypesGet403() throws Exception {
        // The list mixes a leading *, a bare dot, a bare name and an empty entry between two
        // semicolons; each of the three forms must deny its extension, and the empty entry must
        // not block b.txt.
        ContextSecurityFilter filter = filter(null, "*.bak;.sql;;log", null);
        verify(request(filter, "/a/b.bak", false)).sendError(403);
        verify(request(filter, "/dump.sql", false)).sendError(403);
        verify(request(filter, "/a.log", false)).sendError(403);
        request(filter, "/a/b.txt", true);
    }

    @Test
    public void deniedFoldersAreRedirected() throws Exception {
        ContextSecurityFilter filter = filter("/private/", null, "/denied");
        verify(request(filter, "/private/a.txt", false)).sendRedirect("/denied");
        // The folder without its trailing slash is redirected too.
        verify(request(filter, "/private", false)).sendRedirect("/denied");
        request(filter, "/public/a.txt", true);
    }

    @Test
    public void folderAndTypeTogetherMustBothMatch() throws Exception {
        // With both set, only a request whose folder and type are both denied is refused.
        ContextSecurityFilter filter = filter("/private/", "*.bak", null);
        verify(request(filter, "/private/a.bak", false)).sendError(403);
        request(filter, "/private/a.txt", true);
        request(filter, "/public/a.bak", true);
    }
}
