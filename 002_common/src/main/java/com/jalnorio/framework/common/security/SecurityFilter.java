/*
 * Contract for a parameter check that returns the value to use, possibly rewritten, or throws
 * SecurityException to reject the parameter.
 */
package com.jalnorio.framework.common.security;

public interface SecurityFilter {
    public static final String SECURITY_LOGGER = "securitylogger";
    /**
     * 对于过滤器，如有必要，可以添加一个是否过滤的判断。对于过滤掉的和可以修正的，则只记录日志。
     * 其他的，抛出异常。
     *
     * @param paraName
     * @param inputString
     * @return
     */
    public abstract String invoke(String paraName, String inputString, String url, String referer, String type) throws SecurityException;

}
