package com.jalnorio.framework.common.security;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Escapes HTML in values, except where the whitelist (entries "url!!!type!!!param") allows it: a
 * value of type inhtml keeps its markup but loses scripts, event attributes, javascript: urls and
 * links to untrusted hosts; a value of another type passes unchanged.
 */
public class XssSecurityFilter implements SecurityFilter {
    public static final String SECURITY_LOGGER_XSS = "securitylogger4xss";

    private static Logger logger = LogManager.getLogger(SECURITY_LOGGER_XSS);

    private static final String TYPE_INHTML = "inhtml";

    //安全结构的参数组列表：各项拆分为 url, type, param，url 的正则表达式预先编译
    private List<String[]> securityList = Collections.emptyList();
    private List<Pattern> urlPatterns = Collections.emptyList();

    @Override
    public String invoke(String paraName, String inputString, String url, String referer, String type) throws SecurityException {
        // A null type means no whitelist entry matched, so the value is fully escaped.
        String whiteType = getWhiteType(paraName, url, referer);
        String val = inputString;
        if (null == whiteType) {
            // replaceEach makes a single pass, so the "&" it inserts is not escaped again: "<"
            // becomes "&lt;", not "&amp;lt;".
            val = StringUtils.replaceEach(inputString, new String[]{"&", "<", ">", "\"", "'"},
                    new String[]{"&amp;", "&lt;", "&gt;", "&quot;", "&#39;"});
        } else if (TYPE_INHTML.equalsIgnoreCase(whiteType)) {
            val = clean(inputString);
        }
        // Only values that changed are logged.
        if (!val.equals(inputString)) {
            logger.info("source value:{}----target value:{}--------url:{}-----paramName:{}", new Object[]{inputString, val, url, paraName});
        }
        return val;
    }

    /**
     * @return the type of the first whitelist entry whose url pattern is found in the url or the
     *         referer and that lists the parameter (or any parameter), or null when none matches
     */
    private String getWhiteType(String paraName, String url, String referer) {
        // Entries are tried in order and the first match wins. Index i pairs each entry with its
        // pattern, because both lists are filled together.
        for (int i = 0; i < securityList.size(); i++) {
            String[] securityStrings = securityList.get(i);
            Pattern urlPattern = urlPatterns.get(i);
            // find() matches anywhere in the url unless the pattern is anchored with ^. A matching
            // referer whitelists the request as well.
            if (urlPattern.matcher(url).find() || (null != referer && urlPattern.matcher(referer).find())) {
                String paras = securityStrings.length > 2 ? securityStrings[2] : null;
                // No list, an empty one or the word "null" means any parameter. Otherwise names
                // are compared exactly, comma separated, untrimmed.
                if (null == paras || paras.length() <= 0 || "null".equalsIgnoreCase(paras)
                        || Arrays.asList(paras.split(",")).contains(paraName)) {
                    return securityStrings[1];
                }
            }
        }
        return null;
    }

    private String clean(String html) {
        Document document = Jsoup.parseBodyFragment(html);
        // Pretty printing would add newlines and indentation to the returned markup.
        document.outputSettings().prettyPrint(false);
        // Script elements go with their content.
        document.select("script").remove();
        for (Element element : document.body().getAllElements()) {
            for (Attribute attribute : element.attributes().asList()) {
                String name = attribute.getKey().toLowerCase();
                // Whitespace and control characters are stripped first, so " java\tscript:" is
                // still caught. Entities such as &#106; are already decoded by jsoup.
                String value = attribute.getValue().replaceAll("[\\s\\x00-\\x1f]", "").toLowerCase();
                if (name.startsWith("on") || value.startsWith("javascript:")
                        || (("href".equals(name) || "src".equals(name)) && !XssWebUtil.isSafeDomain(attribute.getValue()))) {
                    element.removeAttr(attribute.getKey());
                }
            }
        }
        // Only the body's inner markup is returned, without html, head or body tags.
        return document.body().html();
    }

    /**
     * Splits the entries and compiles their url patterns once, rather than on every value.
     */
    public void setSecurityListString(String securityListString) {
        // Any failure, such as bad JSON or a bad regex, throws before either field is assigned, so
        // the previous whitelist stays.
        List<String[]> entries = new ArrayList<String[]>();
        List<Pattern> patterns = new ArrayList<Pattern>();
        for (String securityString : JSONArray.parseArray(securityListString, String.class)) {
            // split drops trailing empty parts, so "url!!!type!!!" gives two parts, meaning any
            // parameter.
            String[] securityStrings = securityString.split("!!!");
            entries.add(securityStrings);
            patterns.add(Pattern.compile(securityStrings[0]));
        }
        this.securityList = entries;
        this.urlPatterns = patterns;
    }
}
