/*
 * Checks that DirectorySecurityFilter lets a request into a denied folder only when the authorizer
 * named by its init parameter accepts it; HeaderAuthorizer accepts a request whose X-Auth header
 * is exactly yes.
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

public class DirectorySecurityFilterTest {

    public static class HeaderAuthorizer extends Authorizer {
        @Override
        public boolean authorize(HttpServletRequest req) {
            // A missing header gives null, which never equals yes, so the request is refused.
            return "yes".equals(req.getHeader("X-Auth"));
        }
    }

    @Test
    public void deniedFolderNeedsTheAuthorizer() throws Exception {
        FilterConfig config = mock(FilterConfig.class);
        when(config.getInitParameter("deniedAccessDirs")).thenReturn("/admin/");
        when(config.getInitParameter("authorizer")).thenReturn(HeaderAuthorizer.class.getName());
        DirectorySecurityFilter filter = new DirectorySecurityFilter();
        filter.init(config);

        HttpServletResponse response = mock(HttpServletResponse.class);
        FilterChain chain = mock(FilterChain.class);
        HttpServletRequest denied = get("/admin/users");
        filter.doFilter(denied, response, chain);
        // One response mock serves all three requests, so this check counts the first refusal
        // only.
        verify(response).sendError(403);
        verify(chain, never()).doFilter(denied, response);

        HttpServletRequest authorized = get("/admin/users");
        when(authorized.getHeader("X-Auth")).thenReturn("yes");
        filter.doFilter(authorized, response, chain);
        // The request reaches the chain as the same object that was sent.
        verify(chain).doFilter(authorized, response);

        // A folder outside the list passes without the header.
        HttpServletRequest other = get("/public/users");
        filter.doFilter(other, response, chain);
        verify(chain).doFilter(other, response);
    }
}
