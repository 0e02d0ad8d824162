/*
 * Checks XssSecurityFilter with two whitelist entries: /rich lets the field content keep filtered
 * HTML, and ^/raw lets every field pass as type code, null standing for any parameter. The domains
 * go into XssWebUtil's static lists, which stay set for later tests.
 */
package com.jalnorio.framework.common.security;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

public class XssSecurityFilterTest {
    private final XssSecurityFilter filter = new XssSecurityFilter();

    @Before
    public void init() {
        filter.setSecurityListString("[\"/rich!!!inhtml!!!content\", \"^/raw!!!code!!!null\"]");
        XssWebUtil.addDefaultDomain("localhost");
        XssWebUtil.setSafeDomainList(Collections.singletonList("static.example.com"));
    }

    @Test
    public void unlistedValuesAreEscaped() {
        // /post matches no entry, so each of the five characters becomes its entity.
        assertEquals("&lt;a href=&#39;x&#39;&gt;&amp;&quot;&lt;/a&gt;",
                filter.invoke("q", "<a href='x'>&\"</a>", "/post", null, "parameters"));
        assertEquals("&lt;i&gt;", filter.invoke("other", "<i>", "/rich", null, "parameters"));
    }

    @Test
    public void inhtmlKeepsMarkupButLosesScriptsAndForeignLinks() {
        String value = "<b>x</b><a href=\"http://evil.example/\">y</a><img src=\"http://localhost:8080/p.png\" onerror=\"e()\">"
                + "<a href=\"http://static.example.com/s\">s</a><a href=\"/local\">l</a>"
                + "<a href=\"&#106;avascript:alert(1)\">j</a><script>alert(2)</script>";
        // The localhost image keeps its src though the port differs, as only hosts are compared;
        // the entity-encoded javascript: href goes because jsoup decodes entities before the
        // check.
        assertEquals("<b>x</b><a>y</a><img src=\"http://localhost:8080/p.png\">"
                + "<a href=\"http://static.example.com/s\">s</a><a href=\"/local\">l</a><a>j</a>",
                filter.invoke("content", value, "/rich", null, "parameters"));
    }

    @Test
    public void otherTypesPassUnchangedAndTheRefererMatches() {
        assertEquals("<i onclick=\"x()\">", filter.invoke("any", "<i onclick=\"x()\">", "/raw/page", null, "parameters"));
        // /save matches nothing, but /rich is found inside the referer since patterns are searched
        // with find.
        assertEquals("<i>x</i>", filter.invoke("content", "<i onclick=\"x()\">x</i>", "/save",
                "http://localhost/rich/editor", "parameters"));
    }
}
