/*
 * Handles GET and POST alike and writes a plain-text report: a 404 for paths ending in /missing,
 * otherwise the path, the time, every parameter, and one section per cache parameter present. key
 * goes through ExampleCaller, entity ids go through EntityCacheHelper with the DAO and the entity
 * cache, and tckey/tcvalue go through the Terracotta cache service, all fetched as beans from the
 * Spring root context on each request.
 */
package com.jalnorio.framework.example;

import com.jalnorio.framework.cache.core.model.Cache;
import com.jalnorio.framework.cache.core.service.CacheService;
import com.jalnorio.framework.cache.entitycache.service.EntityCacheHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Answers every path with what it sees after the filters: the parameters, the time, and the
 * results of the caches that the parameters ask for (key, entity, tckey and tcvalue).
 */
public class ExampleServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Checked first, so the 404 is sent before the writer is opened or any header is set.
        if (request.getServletPath().endsWith("/missing")) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        if (null != request.getParameter("cookie")) {
            response.addCookie(new Cookie("example", "1"));
        }
        // Throws IllegalStateException when no root web application context is registered, so
        // Spring's context loader must run in the same web app.
        WebApplicationContext context = WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext());
        response.setContentType("text/plain;charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.println("path: " + request.getServletPath());
        // Date prints only to the second; the nanoTime part tells apart two responses made within
        // the same second.
        out.println("time: " + new Date() + " (" + System.nanoTime() + ")");
        for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
            out.println("param " + parameter.getKey() + " = " + Arrays.toString(parameter.getValue()));
        }
        String key = request.getParameter("key");
        if (null != key) {
            // compute bumps its counter on every real run, so a repeated key that prints the same
            // run number was answered from the method cache.
            out.println("method cache: " + context.getBean(ExampleCaller.class).compute(key));
        }
        String[] entityIds = request.getParameterValues("entity");
        if (null != entityIds) {
            ExampleEntityDao dao = context.getBean(ExampleEntityDao.class);
            Cache entityCache = context.getBean("cacheService", CacheService.class).getCache(CacheService.EntityCachePrefix + "example");
            // Each entity line also prints the DAO read count for its id; if that count does not
            // grow over repeated requests, the DAO was not asked for that id again.
            List<ExampleEntity> entities = EntityCacheHelper.findByIds(true, ExampleEntity.class, dao, entityCache, Arrays.asList(entityIds));
            for (ExampleEntity entity : entities) {
                out.println("entity cache: " + entity + " (dao reads: " + dao.getReads(entity.getIdentifier()) + ")");
            }
        }
        String terracottaKey = request.getParameter("tckey");
        if (null != terracottaKey) {
            Cache cache = context.getBean("terracottaCacheService", CacheService.class).addCache("example");
            // tcvalue is used only together with tckey; the put comes before the get, so one
            // request can both store a value and show it.
            if (null != request.getParameter("tcvalue")) {
                cache.put(terracottaKey, request.getParameter("tcvalue"));
            }
            out.println("terracotta cache " + cache.getName() + " (" + cache.getClass().getSimpleName() + "): "
                    + terracottaKey + " = " + cache.get(terracottaKey));
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // POST reuses the GET path, so form fields in the body are read by getParameter just like
        // query parameters.
        doGet(request, response);
    }
}
