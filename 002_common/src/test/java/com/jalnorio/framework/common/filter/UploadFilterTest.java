/*
 * Checks UploadFilter set to limit the extension exe and the content type
 * application/x-msdownload, with a maximumSize of 1. Each refused upload must get a bare 403 and
 * never reach the chain; an allowed one must reach it with its body still readable.
 */
package com.jalnorio.framework.common.filter;

import static com.jalnorio.framework.common.TestRequests.multipart;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class UploadFilterTest {
    private final UploadFilter filter = new UploadFilter();

    @Before
    public void init() throws Exception {
        FilterConfig config = mock(FilterConfig.class);
        // The entries are split by a comma and a space; the refusal of x-msdownload below expects
        // the second entry to match after trimming.
        when(config.getInitParameter("limitAllowedTypes")).thenReturn("exe, application/x-msdownload");
        when(config.getInitParameter("maximumSize")).thenReturn("1");
        filter.init(config);
    }

    private void refused(HttpServletRequest request) throws Exception {
        HttpServletResponse response = mock(HttpServletResponse.class);
        FilterChain chain = mock(FilterChain.class);
        filter.doFilter(request, response, chain);
        verify(response).sendError(403);
        verify(chain, never()).doFilter(any(ServletRequest.class), any(ServletResponse.class));
    }

    @Test
    public void limitedTypesAndLargeFilesGet403() throws Exception {
        // Upper-case EXE is refused, so the extension check ignores case; text/plain itself is not
        // limited.
        refused(multipart("/up", "x.EXE", "text/plain", new byte[10]));
        refused(multipart("/up", "x.txt", "application/x-msdownload", new byte[10]));
        // One byte over 1024 * 1024 is refused against maximumSize 1.
        refused(multipart("/up", "x.txt", "text/plain", new byte[1024 * 1024 + 1]));
        refused(multipart("/up", "x", "application/x-msdownload", new byte[10]));
        // A trailing dot after exe is refused too.
        refused(multipart("/up", "x.exe.", "text/plain", new byte[10]));
    }

    @Test
    public void allowedFilePassesWithItsBodyStillReadable() throws Exception {
        HttpServletResponse response = mock(HttpServletResponse.class);
        FilterChain chain = mock(FilterChain.class);
        filter.doFilter(multipart("/up", "x.txt", "text/plain", "hello".getBytes("UTF-8")), response, chain);
        ArgumentCaptor<ServletRequest> passed = ArgumentCaptor.forClass(ServletRequest.class);
        verify(chain).doFilter(passed.capture(), any(ServletResponse.class));
        // The body must be readable again after the filter checked it.
        assertTrue(new String(org.apache.commons.io.IOUtils.toByteArray(passed.getValue().getInputStream()), "UTF-8")
                .contains("hello"));
    }
}
