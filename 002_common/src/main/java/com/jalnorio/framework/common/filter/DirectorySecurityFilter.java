/*
 * Blocks requests whose servlet path hits a configured directory or file, unless a pluggable
 * Authorizer accepts the request. init builds the denied list from the semicolon-separated
 * deniedAccessDirs parameter, reads redirectPath, and instantiates the class named by the
 * authorizer parameter by reflection. doFilter asks the authorizer first and compares paths only
 * when it refuses. A match leads to a redirect under the context path or a 403, plus a line on
 * standard output.
 */
package com.jalnorio.framework.common.filter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * <p>Description: 
 * 文件目录安全性检查过滤器<br>
 * 由于系统使用了context-path，如果直接使用URL访问，则<br>
 * context path后边不进行判断，因此可能用URL访问到系统内部<br>
 * 文件或配置等信息。<br>
 * <br>&nbsp;</p>
 */
public class DirectorySecurityFilter implements Filter {

    public FilterConfig config;
    /**
     * Each configured entry appears as written and with its trailing slash toggled. So "/mgm/cfg"
     * also yields "/mgm/cfg/" and matches both the exact file and anything under that directory.
     */
    public List<String> deniedDirList;
    public String redirectPath;
    public Authorizer authorizer;

    public DirectorySecurityFilter() {
    }

    /**
     * servlet filter初始化函数。将组件框架参数申明中的deniedAccessDirs及authorizer参数解析<br>
     * 到authorizer与deniedDirList变量之中。<br>
     * deniedDirList中的内容分为两大类：<br>
     * 1、/mgm/资源目录/：表示该目录禁止访问，需要通过授权认证才可以访问<br>
     * 2、/mgm/资源文件： 表示该文件禁止访问，需要通过授权认证才可以访问<br>
     * 认证的内容通过框架参数中配置的authorizer类来进行认证。该类<br>
     * 需要继承Authorizer类，并在参数中配置该子类的类路径。authorizer用<br>
     * 于对于用户权限的审核以便来防止越权访问<br>
     * <br>
     *
     * @param config 组件框架参数
     */
    public void init(FilterConfig config) {
        this.config = config;
        String deniedAccessDirs = this.config.getInitParameter("deniedAccessDirs");
        redirectPath = this.config.getInitParameter("redirectPath");
        String authorizer = this.config.getInitParameter("authorizer");

        deniedDirList = new ArrayList<String>();
        if (deniedAccessDirs != null && !"".equals(deniedAccessDirs)) {
            String path[] = deniedAccessDirs.split(";+");
            deniedDirList.addAll(Arrays.asList(path));

            for (String pathItem : path) {
                if (!pathItem.endsWith("/")) {
                    pathItem += "/";
                } else {
                    pathItem = pathItem.substring(0, pathItem.lastIndexOf("/"));
                }
                deniedDirList.add(pathItem);
            }
        }

        // The default Authorizer is assigned first. A missing parameter or a failed load therefore
        // leaves a base instance whose authorize returns false, which denies every matching path.
        this.authorizer = new Authorizer();
        if (authorizer != null && !"".equals(authorizer)) {
            try {
                // The named class needs a public no-argument constructor and must extend
                // Authorizer; otherwise the exception is printed and the default stays.
                Class clazz = Class.forName(authorizer);
                this.authorizer = (Authorizer) clazz.newInstance();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    public void setFilterConfig(FilterConfig config) {
        this.config = config;
    }

    public FilterConfig getFilterConfig() {
        return this.config;
    }

    /**
     * filter过滤执行逻辑。先通过配置的authorizer方法来判断是否<br>
     * 为具有足够权限的用户请求（返回true则允许访问），否则将deniedDirList中存储的过滤目录<br>
     * 依次与request的servlet path进行比较，如果匹配成功则拦截该请求。<br>
     * <br>
     *
     * @param request  客户端访问请求
     * @param response 对于客户端请求服务器端响应
     * @param chain    filter的调用链
     * @throws IOException
     * @throws ServletException
     */
    public void doFilter(ServletRequest request, ServletResponse response, 
                         FilterChain chain)
            throws IOException, ServletException {

        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponseWrapper wrapper = new
                HttpServletResponseWrapper((HttpServletResponse) response);
        boolean isDenied = false;

        // Only the servlet path is compared; a null servlet path is treated as empty.
        String requestPath = httpRequest.getServletPath();
        if (requestPath == null) {
            requestPath = "";
        }
        StringBuffer contextUriBuffer = new StringBuffer();
        if (httpRequest.getContextPath() != null) {
            contextUriBuffer.append(httpRequest.getContextPath());
        }
        if (httpRequest.getServletPath() != null) {
            contextUriBuffer.append(httpRequest.getServletPath());
        }
        if (httpRequest.getPathInfo() != null) {
            contextUriBuffer.append(httpRequest.getPathInfo());
        }
        // Full URI, used only in the log message.
        String contextUri = contextUriBuffer.toString();

        // 判断当前的请求URI是否需要阻断
        if (deniedDirList.size() > 0) {
        	// The authorizer is consulted only when denied entries exist. A true result skips all
        	// path checks for that request.
        	if (!authorizer.authorize(httpRequest)) {
            for (String deniedDir : deniedDirList) {
                // Entries ending in '/' match anywhere in the path, others only at its end:
                // "/mgm/" blocks "/x/mgm/a.jsp", while "/mgm/a.cfg" blocks only paths ending that
                // way.
                if (deniedDir.endsWith("/") ? requestPath.contains(deniedDir) : requestPath.endsWith(deniedDir)) {
                    isDenied = true;
                    break;
                	}
                }
            }	
        }

        if (isDenied) {
            String filterMessage = "[Filtered request]: " + contextUri;
            if (redirectPath != null && !redirectPath.equals("")) {
                filterMessage += " (" + redirectPath + ")";
                // redirectPath is appended to the context path, e.g. "/app" plus "/login.jsp"
                // gives "/app/login.jsp".
                wrapper.sendRedirect(httpRequest.getContextPath() + redirectPath);
            } else {
                int error = HttpServletResponse.SC_FORBIDDEN;
                filterMessage += " (HTTP: " + error + ")";
                wrapper.sendError(error);
            }
            System.out.println(filterMessage);
        } else {
            // Reached when no entries are configured, when the authorizer accepts, or when nothing
            // matched.
            chain.doFilter(request, response);
        }

    }

    /**
     * servlet filter destroy函数。
     * <br><br>
     *
     */
    public void destroy() {

        this.config = null;

    }
}
