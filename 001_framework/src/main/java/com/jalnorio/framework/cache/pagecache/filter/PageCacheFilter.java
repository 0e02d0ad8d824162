/*
 * Concrete page-cache filter that is configured from filter init parameters and keys cached pages
 * by request line. init reads the parameters in order and then obtains the cache, so every setting
 * must be read before the cache is created. The cache is created once through the Spring bean
 * named "cacheService", under PageCachePrefix plus cacheName. With scope "session" the session id
 * is added to each key, so each session gets its own copies of a page.
 */
package com.jalnorio.framework.cache.pagecache.filter;

import com.jalnorio.framework.cache.core.model.Cache;
import com.jalnorio.framework.cache.core.model.EvictionPolicy;
import com.jalnorio.framework.cache.core.service.CacheService;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class PageCacheFilter extends BasePageCacheFilter
{
    // 缓存范围
    private static final String scope_application = "application";
    /**
     * When scope equals this value, ignoring case, calculateKey adds the session id to the key.
     */
    private static final String scope_session = "session";

    /**
     * Stays "application" unless init receives one of the two accepted values.
     */
    protected String scope = scope_application;

    protected String cacheName;
    /**
     * These defaults apply when the matching init parameter is blank or absent.
     */
    protected int pageCacheMaxSize = 10000;
    protected boolean eternal = false;
    protected int pageCacheTTLSeconds = 3600;
    /**
     * Kept as a name and converted with EvictionPolicy.valueOf when the cache is created. valueOf
     * is case-sensitive and throws IllegalArgumentException for a name that matches no constant.
     */
    protected String evictionPolicy = EvictionPolicy.LRU.name();

    @Override
    protected Cache getPageCache(final ServletContext servletContext)
    {
        // Builds the cache on the first call only. getRequiredWebApplicationContext throws
        // IllegalStateException if no root Spring context is registered in the servlet context.
        if(pageCache == null)
        {
            WebApplicationContext wac = WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext);
            CacheService cacheService = (CacheService) wac.getBean("cacheService");
            pageCache = cacheService.addCache(CacheService.PageCachePrefix + cacheName, pageCacheMaxSize, eternal,
                pageCacheTTLSeconds, EvictionPolicy.valueOf(evictionPolicy));
        }

        return pageCache;
    }

    @Override
    protected String calculateKey(final HttpServletRequest httpRequest)
    {
        StringBuffer stringBuffer = new StringBuffer();
        // For example, GET /list?page=2 gives "GET/listpage=2". Without a query string,
        // getQueryString returns null and StringBuffer appends "null", giving "GET/listnull".
        stringBuffer.append(httpRequest.getMethod())
            .append(httpRequest.getRequestURI())
            .append(httpRequest.getQueryString());
        String key = stringBuffer.toString();

        if(scope.equalsIgnoreCase(scope_session))
        {
            // getSession() creates a session if the request has none, so a session-scoped lookup
            // always produces one; an example key is "GET/listnull_" followed by the session id.
            key = key + "_" + httpRequest.getSession().getId();
        }

        return key;
    }

    /**
     * Initial parameters from the filter config
     */
    @Override
    public void init(final FilterConfig filterConfig) throws ServletException
    {
        // 获取参数 scope，判断页面的缓存范围是session，还是application（默认值）
        String scopeParam = filterConfig.getInitParameter("scope");
        // Any other scope value is ignored and the current scope is kept.
        if(StringUtils.isNotBlank(scopeParam)
            && (scopeParam.equalsIgnoreCase(scope_application) || scopeParam.equalsIgnoreCase(scope_session)))
        {// 验证scope是否合法
            scope = scopeParam;
        }

        // 获取cacheName，页面缓存池的名称
        String cacheNameParam = filterConfig.getInitParameter("cacheName");
        if(StringUtils.isNotBlank(cacheNameParam))
        {
            cacheName = cacheNameParam;
        }
        else
        {
            // A blank cacheName stops initialisation, because it names the cache pool.
            throw new RuntimeException("The peoperty 'cacheName' must be set in the page cache configuration");
        }

        // 获取pageCacheMaxSize，获取两条配置信息pageCacheMaxSize，eternal
        // pageCacheMaxSize是页面缓存池中，最大的缓存条数限制
        // eternal表示是否永久有效
        String pageCacheMaxSizeParam = filterConfig.getInitParameter("pageCacheMaxSize");
        if(StringUtils.isNotBlank(pageCacheMaxSizeParam))
        {
            // A non-numeric value makes parseInt throw NumberFormatException and aborts init.
            pageCacheMaxSize = Integer.parseInt(pageCacheMaxSizeParam);
        }

        String eternalParam = filterConfig.getInitParameter("eternal");
        if(StringUtils.isNotBlank(eternalParam))
        {
            // parseBoolean yields true only for "true" in any case; every other value means false.
            eternal = Boolean.parseBoolean(eternalParam);
        }

        String pageCacheTTLSecondsParam = filterConfig.getInitParameter("pageCacheTTLSeconds");
        if(StringUtils.isNotBlank(pageCacheTTLSecondsParam))
        {
            pageCacheTTLSeconds = Integer.parseInt(pageCacheTTLSecondsParam);
        }

        String evictionPolicyParam = filterConfig.getInitParameter("evictionPolicy");
        if(StringUtils.isNotBlank(evictionPolicyParam))
        {
            evictionPolicy = evictionPolicyParam;
        }

        // 获取缓存池
        pageCache = this.getPageCache(filterConfig.getServletContext());
    }
}
