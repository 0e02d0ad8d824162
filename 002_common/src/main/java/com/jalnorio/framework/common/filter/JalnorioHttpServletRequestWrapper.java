/*
 * Wraps a request so that parameter and header values pass through a chain of SecurityFilter
 * objects before callers see them. getParameter, getParameterValues, getParameterMap and getHeader
 * all funnel into resolve, which feeds the value through each filter in list order. A filter that
 * raises the framework SecurityException turns the read into a RuntimeException, so the caller
 * gets no value.
 */
package com.jalnorio.framework.common.filter;

import com.jalnorio.framework.common.security.SecurityFilter;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JalnorioHttpServletRequestWrapper extends HttpServletRequestWrapper {
    public static final String TYPE_PARAMETERS = "parameters";
    public static final String TYPE_HEADERS = "headers";
    public static final String DEFAULT_CHARSET = "UTF-8";
    private Logger logger = LogManager.getLogger(JalnorioHttpServletRequestWrapper.class);
    /**
     * Stored as given. Order matters because each filter receives the previous filter's output.
     */
    protected List<SecurityFilter> filters = null;

    public JalnorioHttpServletRequestWrapper(HttpServletRequest request, List<SecurityFilter> filters) {
        super(request);
        this.filters = filters;
    }


    protected HttpServletRequest getHttpRequest() {
        return ((HttpServletRequest) getRequest());
    }

    public String getParameter(String name) {
        return resolve(name, super.getParameter(name), getHttpRequest().getServletPath(), getHttpRequest().getHeader("referer"), TYPE_PARAMETERS);
    }


    @SuppressWarnings("unchecked")
    public Map<String, String[]> getParameterMap() {
        Map<String, String[]> paramMap = super.getParameterMap();
        if (null != paramMap && paramMap.size() > 0) {
            //过滤后的值放在新的Map和数组中，容器的参数不被改写，再次读取时不会重复过滤
            paramMap = new LinkedHashMap<String, String[]>(paramMap);
            Set<String> keySet = paramMap.keySet();
            Iterator<String> iterator = keySet.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String[] values = paramMap.get(key).clone();
                paramMap.put(key, values);
                for (int i = 0; i < values.length; i++) {
                    values[i] = resolve(key, values[i], getHttpRequest().getServletPath(), getHttpRequest().getHeader("referer"), TYPE_PARAMETERS);
                }
            }
        }
        return paramMap;
    }

    protected String resolve(String paraName, String inputValue, String url, String referer, String type) {
        // Null names or values, and a null or empty filter list, return the value unchanged.
        if (null != paraName && null != inputValue && null != filters && filters.size() > 0) {
            for (SecurityFilter securityFilter : filters) {
                try {
                    // Filters always receive the wrapped request's servlet path and raw referer
                    // header, read here rather than taken from the url and referer arguments.
                    inputValue = securityFilter.invoke(paraName, inputValue, getHttpRequest().getServletPath(), getHttpRequest().getHeader("referer"), type);
                } catch (com.jalnorio.framework.common.security.SecurityException e) {
                    logger.error("paraName:" + paraName + " value:" + inputValue + " is insecure.", e);
                    // The message carries the last value that passed before the failing filter and
                    // names that filter's class.
                    throw new RuntimeException(e.getMessage() + "paraName:" + paraName + " value:" + inputValue + " is insecure.\n" + securityFilter.getClass().toString());
                }
            }
        }
        return inputValue;
    }


    public String[] getParameterValues(String name) {
        String values[] = super.getParameterValues(name);
        if (values == null) {
            return null;
        }
        int count = values.length;
        // A fresh array is returned, so the container's values stay unfiltered.
        String encodedValues[] = new String[count];
        for (int i = 0; i < count; i++) {
            encodedValues[i] = resolve(name, values[i], getHttpRequest().getRequestURI(), getHttpRequest().getHeader("referer"), TYPE_PARAMETERS);
        }
        return encodedValues;
    }

    public String getHeader(String name) {
        // The referer passed along is read from the wrapped request, so it is not itself run
        // through the filters and this call does not recurse.
        return resolve(name, super.getHeader(name), getHttpRequest().getRequestURI(), getHttpRequest().getHeader("referer"), TYPE_HEADERS);
    }
}
