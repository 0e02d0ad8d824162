/*
 * Screens multipart uploads by file type and size before the request continues down the chain.
 * init turns the comma-separated limitAllowedTypes parameter into a lower-case set and converts
 * maximumSize from megabytes to bytes. doFilter buffers the whole body and parses a replayable
 * copy with Commons FileUpload. It refuses the request with 403 when any file's content type or
 * suffix is in the set, or when a file exceeds the size limit. The buffered copy is what the chain
 * receives, and its temporary file is removed after the chain returns.
 */
package com.jalnorio.framework.common.filter;

import com.jalnorio.framework.common.utils.WhiteListUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.DeferredFileOutputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 文件上传过滤器
 * 过滤上传文件的类型和大小
 */
public class UploadFilter implements Filter {
    protected static final Log log = LogFactory.getLog(UploadFilter.class);

    /**
     * Upper file size in bytes; null when not configured, which disables the size check.
     */
    public Long maximumSize;

    public Long BYTESIZE = 1024L;

    /**
     * 限定上传的文件类型
     */
    public String limitAllowedTypes;
    /**
     * 上传文件类型的set
     */
    public Set limitAllowedTypesSet = Collections.EMPTY_SET;

    public UploadFilter() {
    }

    public void destroy() {
    }

    /**
     * 如果需要过滤上传文件，那么需要配置标签limitAllowedTypes，maximumSize可选
     * 如果是上传请求就进行过滤，
     * 如果不是上传请求就不过滤。
     */
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        String path = request.getContextPath();
        // Requests whose context path contains this login action string skip all checks.
        if (path.contains("/sso/login_webTrnLogin.action")) {
            chain.doFilter(request, response);
            return;
        }
        String contentType = request.getContentType();
        boolean flag = true;
        BodyReaderHttpServletRequestWrapper myreq = null;
        // Checks run only for multipart content types and only when at least one type is listed;
        // other requests go straight through.
        if (limitAllowedTypesSet != null && limitAllowedTypesSet.size() > 0 && contentType != null && contentType.toLowerCase().startsWith("multipart/")) {
            try {
                //建立文件工厂
                DiskFileItemFactory dfif = new DiskFileItemFactory();
                ServletFileUpload fileUpload = new ServletFileUpload(dfif);
                //myreq会被重新加入到filter链中
                myreq = new BodyReaderHttpServletRequestWrapper(request, readBytes(request.getInputStream(), dfif.getSizeThreshold()));
                List<FileItem> list = fileUpload.parseRequest(myreq);
                if (list != null && list.size() > 0) {
                    for (FileItem fileItem : list) {
                        if (fileItem.isFormField()) {//是否是表单域
                            String fieldName = fileItem.getFieldName();
                            String value = fileItem.getString("utf-8");
                            // Form field values, decoded as UTF-8, are exposed as request
                            // attributes on the wrapper passed down the chain.
                            myreq.setAttribute(fieldName, value);
                        } else {
                            String fileName = fileItem.getName();
                            String suffix = "";
                            if (fileName != null) {
                                //没有后缀的文件也检查类型；结尾的点不算（"x.exe." 的后缀是 exe）
                                String name = StringUtils.stripEnd(fileName, ".");
                                // E.g. "report.tar.gz" gives suffix "gz", and "README" gives an
                                // empty suffix, which is still checked through its content type.
                                int index = name.lastIndexOf(".");
                                suffix = index < 0 ? "" : name.substring(index + 1);
                                // A file name accepted by the Upload white list skips both the
                                // type and the size check, since continue moves on to the next
                                // item.
                                if (WhiteListUtils.isUrlInWhiteList("Upload", fileName)) continue;
                                String fileContentType = fileItem.getContentType();
                                if (fileContentType != null) {
                                    fileContentType = fileContentType.toLowerCase().trim();
                                }

                                // Listed entries act as refused types. A match on either the
                                // lower-cased content type or the suffix clears flag, and one such
                                // file refuses the whole request.
                                if (limitAllowedTypesSet.contains(fileContentType)
                                        || limitAllowedTypesSet.contains(suffix.toLowerCase().trim())) {//限定的类型
                                    flag = false;
                                }
                            }

                            // Files with a null name still get this size check.
                            long size = fileItem.getSize();//遍历中文件的大小
                            if (maximumSize != null && size > maximumSize) {
                                flag = false;
                            }
                        }
                    }
                    //删除超过阈值时写入的临时文件
                    for (FileItem fileItem : list) {
                        fileItem.delete();
                    }
                }
            } catch (FileUploadException e) {
                e.printStackTrace();
                log.error("解析错误", e);
                //无法检查类型和大小的请求不放行
                flag = false;
            }
        }
        try {
            if (flag) {
                if (myreq != null) {
                    chain.doFilter(myreq, response);
                } else {
                    chain.doFilter(request, response);
                }
            } else {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
        } finally {
            if (myreq != null) {
                // Runs whether the chain finished or threw. When the body never exceeded the
                // threshold there is no temporary file, and deleteQuietly does nothing.
                FileUtils.deleteQuietly(myreq.body.getFile());
            }
        }
    }

    /**
     * 读取字节流，超过threshold的部分写入临时文件；读取出错时抛出异常，不把部分内容当作完整的请求
     */
    private DeferredFileOutputStream readBytes(ServletInputStream inputStream, int threshold) throws IOException {
        // Temporary files get the prefix "upload" and go to the default temporary directory,
        // because suffix and directory are null.
        DeferredFileOutputStream swapStream = new DeferredFileOutputStream(threshold, "upload", null, null);
        byte[] buff = new byte[1024];
        int bytesRead = 0;

        try {
            // Copies in chunks of up to 1024 bytes until read reports the end of the stream.
            while ((bytesRead = inputStream.read(buff)) > 0) {
                swapStream.write(buff, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            log.error("读取字符流错误", e);
            // The stream is closed before its file is deleted, so no overflow file is left behind.
            // The exception is then rethrown, and doFilter ends without running the chain.
            swapStream.close();
            FileUtils.deleteQuietly(swapStream.getFile());
            throw e;
        } finally {
            try {
                // Closing is required before toInputStream can be used on the returned stream.
                swapStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                log.error("关闭错误", e);
            }

        }
        return swapStream;
    }


    public void init(FilterConfig fConfig) throws ServletException {
        limitAllowedTypes = fConfig.getInitParameter("limitAllowedTypes");
        limitAllowedTypesSet = getDelimitedValues(limitAllowedTypes);
        String strmaxinumSize = fConfig.getInitParameter("maximumSize");
        if (StringUtils.isNotBlank(strmaxinumSize))
            maximumSize = Long.valueOf(strmaxinumSize) * BYTESIZE * BYTESIZE;
    }

    /**
     * 解析逗号分隔的文件类型
     */
    private Set getDelimitedValues(final String delimitedString) {
        final Set delimitedValues = new HashSet();
        if (delimitedString != null) {
            // E.g. "EXE, jsp ,," becomes {"exe", "jsp"}: tokens are lower-cased and trimmed, empty
            // ones are dropped, and duplicates collapse in the set.
            final StringTokenizer stringTokenizer = new StringTokenizer(delimitedString, ",");
            while (stringTokenizer.hasMoreTokens()) {
                final String nextToken = stringTokenizer.nextToken().toLowerCase().trim();
                if (nextToken.length() > 0) {
                    delimitedValues.add(nextToken);
                }
            }
        }

        return delimitedValues;
    }

    /**
     * Replays the buffered body so it can be read more than once.
     */
    public class BodyReaderHttpServletRequestWrapper extends
            HttpServletRequestWrapper {

        private HttpServletRequest request;
        private DeferredFileOutputStream body;
        protected final Log log = LogFactory.getLog(BodyReaderHttpServletRequestWrapper.class);

        public BodyReaderHttpServletRequestWrapper(HttpServletRequest request, DeferredFileOutputStream body) throws IOException {
            super(request);
            this.request = request;
            this.body = body;
        }

        private byte[] readBytes(ServletInputStream inputStream) {
            ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
            byte[] buff = new byte[1024];
            int bytesRead = 0;
            byte[] result = null;

            try {
                while ((bytesRead = inputStream.read(buff)) > 0) {
                    swapStream.write(buff, 0, bytesRead);
                }
                result = swapStream.toByteArray();

            } catch (IOException e) {
                e.printStackTrace();
                log.error("读取字符流错误", e);
            } finally {
                try {
                    if (swapStream != null)
                        swapStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    log.error("关闭错误", e);
                }

            }
            return result;
        }

        public BufferedReader getReader() throws IOException {
            // Decodes with the platform default charset, not the request's declared encoding.
            return new BufferedReader(new InputStreamReader(getInputStream()));
        }

        public ServletInputStream getInputStream() throws IOException {
            // Each call opens a new stream from the start of the buffered body, in memory or in
            // the temporary file. FileUpload and later readers therefore both see the full
            // content.
            final InputStream in = new BufferedInputStream(body.toInputStream());

            return new ServletInputStream() {
                @Override
                public int read() throws IOException {
                    return in.read();
                }

                @Override
                public void close() throws IOException {
                    in.close();
                }
            };
        }
    }


}
