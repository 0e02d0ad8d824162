/*
 * Builds JalnorioMultipartHttpServletRequestWrapper directly with an SQL filter without safe
 * mappings and an XSS filter with an empty whitelist, a 100-byte size limit,
 * application/octet-stream as the checked content type, .zip and .rar as the allowed extensions,
 * UTF-8 and an upload configuration. A refused upload must throw this package's SecurityException
 * from the constructor; accepted fields are read back through the parameter methods.
 */
package com.jalnorio.framework.common.filter;

import static com.jalnorio.framework.common.TestRequests.multipart;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.when;

import com.jalnorio.framework.common.security.SQLSecurityFilter;
import com.jalnorio.framework.common.security.SecurityException;
import com.jalnorio.framework.common.security.SecurityFilter;
import com.jalnorio.framework.common.security.XssSecurityFilter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class JalnorioMultipartHttpServletRequestWrapperTest {
    private static final String OCTET = "application/octet-stream";
    /**
     * A key joins a servlet path and a field name with |, and its value lists the extensions
     * allowed there: .png for the field file under /avatar.
     */
    private static final Map<String, String> UPLOAD_CONFIG = Collections.singletonMap("/avatar|file", ".png");

    private JalnorioMultipartHttpServletRequestWrapper wrap(HttpServletRequest request) throws Exception {
        SQLSecurityFilter sql = new SQLSecurityFilter();
        sql.setSafeMappingString("[]");
        // Without setSecurityListString the XSS whitelist is empty, so getWhiteType returns null
        // and every value is escaped.
        List<SecurityFilter> filters = Arrays.<SecurityFilter>asList(sql, new XssSecurityFilter());
        return new JalnorioMultipartHttpServletRequestWrapper(request, filters, 100L, OCTET, ".zip,.rar", "UTF-8", UPLOAD_CONFIG);
    }

    private void refused(HttpServletRequest request) throws Exception {
        try {
            wrap(request);
            fail();
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void fieldsPassTheFiltersAndTheBodyStaysReadable() throws Exception {
        HttpServletRequest request = multipart("/up", "x.zip", OCTET, new byte[10], "q", "1 or 1=1", "h", "<b>", "h", "ü");
        when(request.getParameterMap()).thenReturn(Collections.singletonMap("page", new String[]{"2"}));
        JalnorioMultipartHttpServletRequestWrapper wrapper = wrap(request);
        // or becomes ｏr with a full-width letter; the XSS filter leaves the value as it is, since
        // it holds none of the five escaped characters.
        assertEquals("1 ｏr 1=1", wrapper.getParameter("q"));
        assertArrayEquals(new String[]{"&lt;b&gt;", "ü"}, wrapper.getParameterValues("h"));
        // The query-string parameter page comes first, then the form fields in body order, with h
        // listed once.
        assertEquals(Arrays.asList("page", "q", "h"), Collections.list(wrapper.getParameterNames()));
        assertEquals("1 ｏr 1=1", wrapper.getParameterMap().get("q")[0]);
        assertTrue(new String(IOUtils.toByteArray(wrapper.getInputStream()), "UTF-8").contains("name=\"q\""));
    }

    @Test
    public void refusesLargeFilesAndTypesNotAllowed() throws Exception {
        // 101 bytes is one over the limit of 100.
        refused(multipart("/up", "x.zip", OCTET, new byte[101]));
        refused(multipart("/up", "x.exe", OCTET, new byte[10]));
        refused(multipart("/up", "zip", OCTET, new byte[10]));
        // Only files of the checked content type have their extension checked, so this .exe sent
        // as text/plain passes; .ZIP below passes too, so case is ignored.
        wrap(multipart("/up", "x.exe", "text/plain", new byte[10]));
        wrap(multipart("/up", "x.ZIP", OCTET, new byte[10]));
    }

    @Test
    public void uploadConfigGivesTheTypesOfItsPathAndField() throws Exception {
        wrap(multipart("/avatar", "a.png", OCTET, new byte[10]));
        refused(multipart("/avatar", "a.zip", OCTET, new byte[10]));
    }
}
