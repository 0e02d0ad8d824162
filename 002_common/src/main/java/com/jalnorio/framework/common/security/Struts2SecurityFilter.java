/*
 * Rejects request parameters whose names contain characters outside an allowed set; values pass
 * through unchanged.
 */
package com.jalnorio.framework.common.security;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Struts2SecurityFilter implements SecurityFilter {
    public static final String SECURITY_LOGGER_STRUTS2 = "securitylogger4struts2";

    private static Logger logger = LogManager
            .getLogger(SECURITY_LOGGER_STRUTS2);
    /**
     * Letters, digits, dot, square brackets, underscore, dollar, hyphen, apostrophe and
     * whitespace; e.g. "user.name[0]" passes while "user(name)" fails on the parentheses.
     */
    private String acceptedParamNames = "[a-zA-Z0-9\\.\\]\\[_\\$\\-'\\s]+";

    private Pattern acceptedPattern = Pattern.compile(acceptedParamNames);

    @Override
    public String invoke(String paraName, String inputString, String url, String referer, String type) throws SecurityException {
        // A null name counts as acceptable; a rejected name is logged with the url before the
        // exception.
        boolean isBug = isBugInvade(paraName);
        if (isBug) {
            logger.info("parmName:{}----url:{}", new Object[]{paraName, url});
            throw new SecurityException("Parameter's name is not safe.(By Struts2)");
        }
        return inputString;
    }

    private boolean isBugInvade(String parameter) {
        if (null == parameter) {
            return false;
        }
        Matcher matcher = this.acceptedPattern.matcher(parameter);
        if (!matcher.matches())
            return true;
        return false;
    }
}
