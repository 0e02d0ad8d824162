/*
 * Blocks HTTP requests whose servlet path falls under a configured directory or ends with a
 * configured file suffix, before they reach the rest of the filter chain. init reads the
 * semicolon-separated deniedAccessDirs and deniedAccessFileType parameters into two lists, plus an
 * optional redirectPath, and doFilter matches each request against those lists. Which match rule
 * applies depends on which of the two lists is non-empty. A blocked request is either redirected
 * under the context path or answered with 403, and is logged to standard output; all others
 * continue down the chain.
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
 * 阻止匹配指定文件类型的访问请求<br>
 * 由于系统使用了context-path，如果直接使用URL访问，则<br>
 * 不能进行文件类型过滤等操作。<br>
 *<br>&nbsp;</p>
 */
public class ContextSecurityFilter implements Filter {

    public FilterConfig config;
    /**
     * Holds each configured directory twice, once as written and once with its trailing slash
     * added or removed. Entries ending in '/' are matched anywhere in the path, the rest only at
     * its end.
     */
    public List<String> deniedDirList;
    public List<String> deniedFileTypeList;
    public String redirectPath;

    public ContextSecurityFilter() {
    }

    /**
     * servlet filter初始化函数。将组件框架参数申明中的deniedAccessDirs及deniedAccessFileType参数解析<br>
     * 到deniedDirList与deniedFileTypeList变量之中，redirectPath中。<br>
     * <br>
     *
     * @param config 组件框架参数
     */
    public void init(FilterConfig config) {
        this.config = config;
        String deniedAccessDirs = this.config.getInitParameter("deniedAccessDirs");
        String deniedAccessFileType = this.config.getInitParameter("deniedAccessFileType");
        redirectPath = this.config.getInitParameter("redirectPath");
        deniedDirList = new ArrayList<String>();
        if (deniedAccessDirs != null && !"".equals(deniedAccessDirs)) {
            // The regex ';+' treats runs of semicolons as one separator, so "/a;;/b/" yields "/a"
            // and "/b/".
            String path[] = deniedAccessDirs.split(";+");
            deniedDirList.addAll(Arrays.asList(path));

            // For that input the list ends as /a, /b/, /a/, /b. So /a blocks paths ending in /a
            // and, as /a/, any path containing /a/.
            for (String pathItem : path) {
                if (!pathItem.endsWith("/")) {
                    pathItem += "/";
                } else {
                	pathItem = pathItem.substring(0, pathItem.lastIndexOf("/"));
                }

                deniedDirList.add(pathItem);
            }
        }

        deniedFileTypeList = new ArrayList<String>();
        if (deniedAccessFileType != null && !"".equals(deniedAccessFileType)) {
            String fileTypes[] = deniedAccessFileType.split(";+");
            for (String fileType : fileTypes) {
                // An entry that already starts with a dot is kept unchanged. Otherwise everything
                // after the first dot is kept, so "a.tar.gz" becomes ".tar.gz".
                if (fileType.indexOf(".") != 0) {
                	// "*.bak" 与 "bak" 都表示 ".bak"
                	fileType = "." + fileType.substring(fileType.indexOf(".") + 1);
                }
                deniedFileTypeList.add(fileType);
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
     * filter过滤执行逻辑。只配置了过滤文件类型时，request path以其中某一类型结尾则拦截；<br>
     * 只配置了过滤目录时，request path包含某一目录（或以某一文件结尾）则拦截；<br>
     * 两者都配置时，request path同时匹配目录与文件类型才拦截。<br>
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

        // Matching uses only the servlet path, not path info. A null servlet path becomes empty,
        // so the checks below never see null.
        String requestPath = httpRequest.getServletPath();
        if (requestPath == null) {
            requestPath = "";
        }
        // Context path, servlet path and path info are joined into the full URI, which is used
        // only in the log message.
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
        String contextUri = contextUriBuffer.toString();

        // 判断当前的请求URI是否需要阻断
        if (deniedDirList.size() == 0 && deniedFileTypeList.size() > 0) {
            // Only suffixes are configured: any match blocks, e.g. ".bak" blocks "/conf/db.bak".
            for (String deniedType : deniedFileTypeList) {
                if (requestPath.endsWith(deniedType)) {
                    isDenied = true;
                    break;
                }
            }
        } else if (deniedFileTypeList.size() == 0 && deniedDirList.size() > 0) {
            for (String deniedDir : deniedDirList) {
                if (deniedDir.endsWith("/")) {
                    if (requestPath.contains(deniedDir)) {
                        isDenied = true;
                        break;
                    }
                } else {
                    if (requestPath.endsWith(deniedDir)) {
                        isDenied = true;
                        break;
                    }
                }
            }
        } else if (deniedDirList.size() > 0 && deniedFileTypeList.size() > 0) {
            // With both lists configured, a request is blocked only when a directory entry and a
            // suffix match together. Once isDenied is set it stays true through the remaining
            // iterations.
            for (String deniedDir : deniedDirList) {
                for (String deniedType : deniedFileTypeList) {
                    if ((deniedDir.endsWith("/") ? requestPath.contains(deniedDir) : requestPath.endsWith(deniedDir))
                            && requestPath.endsWith(deniedType)) {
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
                // redirectPath is relative to the context path, so "/error.jsp" under context
                // "/app" redirects to "/app/error.jsp".
                wrapper.sendRedirect(httpRequest.getContextPath() + redirectPath);
            } else {
                int error = HttpServletResponse.SC_FORBIDDEN;
                filterMessage += " (HTTP: " + error + ")";
                wrapper.sendError(error);
            }
            System.out.println(filterMessage);
        } else {
            // Also reached when neither list is configured, so an unconfigured filter lets every
            // request through.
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
