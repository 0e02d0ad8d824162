/*
 * Wraps a multipart request. The constructor copies the raw body into a DeferredFileOutputStream,
 * then parses it with commons-fileupload by reading this wrapper's own replayed stream. Form
 * fields are merged into a parameter map that starts from the container's parameters, and each
 * file item is checked against the limits. The parameter methods read that map and pass every
 * value through the parent's resolve. getInputStream and getReader replay the kept body. On a
 * failure the constructor deletes the body itself; otherwise the caller must call deleteBody.
 */
package com.jalnorio.framework.common.filter;

import com.jalnorio.framework.common.security.SecurityException;
import com.jalnorio.framework.common.security.SecurityFilter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.DeferredFileOutputStream;

/**
 * Parses a multipart request once: its form fields answer the parameter methods and pass the
 * security filters, and its files are checked against the size and type limits. The body is kept,
 * in memory or past the factory's threshold in a temporary file, so that the application can read
 * it again; {@link #deleteBody()} removes that file when the request is done.
 */
public class JalnorioMultipartHttpServletRequestWrapper extends JalnorioHttpServletRequestWrapper {
    /**
     * The raw bytes are kept in memory until DiskFileItemFactory.DEFAULT_SIZE_THRESHOLD is passed,
     * and then in a temporary file with the prefix "upload" in the default temporary directory.
     */
    private final DeferredFileOutputStream body;
    private final String charset;
    /**
     * Insertion order is kept: the container's parameters come first, then the form fields in the
     * order they appear in the body.
     */
    private final Map<String, List<String>> parameters = new LinkedHashMap<String, List<String>>();

    /**
     * @param uploadConfig allowed file types ("url|param" → ".jpg,.png") that replace allowedFileType
     *                     for that servlet path and field
     * @throws SecurityException when a file is over limitFileMaxSize bytes, or is sent as
     *                           limitFileType with an extension that is not allowed
     */
    public JalnorioMultipartHttpServletRequestWrapper(HttpServletRequest request, List<SecurityFilter> filters,
            Long limitFileMaxSize, String limitFileType, String allowedFileType, String charset,
            Map<String, String> uploadConfig) throws IOException {
        super(request, filters);
        this.body = new DeferredFileOutputStream(DiskFileItemFactory.DEFAULT_SIZE_THRESHOLD, "upload", null, null);
        this.charset = null == charset ? DEFAULT_CHARSET : charset;
        for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
            // Each value array is copied into a list that can grow, so a multipart field with the
            // same name adds to it instead of replacing it.
            parameters.put(parameter.getKey(), new ArrayList<String>(Arrays.asList(parameter.getValue())));
        }
        List<FileItem> items = null;
        try {
            try {
                // The body must be copied and closed before parsing. parseRequest(this) reads
                // through getInputStream, which replays the body, and toInputStream works only on
                // a closed stream.
                IOUtils.copy(request.getInputStream(), body);
            } finally {
                body.close();
            }
            // Parsing this wrapper, not the original request, reads the kept copy, so the
            // application can still read the body afterwards.
            items = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(this);
            for (FileItem item : items) {
                if (item.isFormField()) {
                    if (!parameters.containsKey(item.getFieldName())) {
                        parameters.put(item.getFieldName(), new ArrayList<String>());
                    }
                    // Values are decoded with the wrapper's charset. For example, two "tag" fields
                    // with a and b give the list [a, b].
                    parameters.get(item.getFieldName()).add(item.getString(this.charset));
                } else {
                    // File items are only checked here; the wrapper keeps neither their content
                    // nor their names.
                    checkFile(item, limitFileMaxSize, limitFileType, allowedFileType, uploadConfig);
                }
            }
        } catch (FileUploadException e) {
            // A parse failure is rethrown as an IOException. On every failure the body is deleted
            // here, because the caller gets no wrapper on which it could call deleteBody.
            deleteBody();
            throw new IOException(e);
        } catch (IOException | RuntimeException e) {
            deleteBody();
            throw e;
        } finally {
            // The parsed items, including any temporary storage of their files, are deleted after
            // a success as well. items is still null if the copy or the parse failed.
            for (FileItem item : null == items ? Collections.<FileItem>emptyList() : items) {
                item.delete();
            }
        }
    }

    /**
     * Removes the temporary file of the body, if it has one.
     */
    public void deleteBody() {
        FileUtils.deleteQuietly(body.getFile());
    }

    private void checkFile(FileItem item, Long limitFileMaxSize, String limitFileType, String allowedFileType,
            Map<String, String> uploadConfig) {
        String fileName = item.getName();
        // A file input left empty arrives as an item with no file name, and it passes unchecked.
        if (null == fileName || fileName.length() == 0) {
            // a file input left empty
            return;
        }
        // The size limit is strict: a file of exactly limitFileMaxSize bytes is accepted.
        if (null != limitFileMaxSize && item.getSize() > limitFileMaxSize) {
            throw new SecurityException("The file " + fileName + " is larger than " + limitFileMaxSize + " bytes.");
        }
        // Only items whose content type equals limitFileType, ignoring case, get the extension
        // check. Every other file passes it.
        if (null != limitFileType && limitFileType.equalsIgnoreCase(item.getContentType())) {
            // The per-field key is the servlet path, then "|", then the field name, for example
            // "/upload|photo". When uploadConfig has no such key, allowedFileType applies.
            String allowed = null == uploadConfig ? null : uploadConfig.get(getServletPath() + "|" + item.getFieldName());
            if (null == allowed) {
                allowed = allowedFileType;
            }
            int dot = fileName.lastIndexOf('.');
            // The extension is taken from the last dot, dot included, and lower-cased, so "a.PNG"
            // gives ".png". A name with no dot gives "", which never matches.
            String extension = dot < 0 ? "" : fileName.substring(dot).toLowerCase();
            // Each allowed entry is trimmed and lower-cased, so ".jpg, .PNG" accepts "x.png".
            for (String type : allowed.split(",")) {
                if (extension.length() > 0 && extension.equals(type.trim().toLowerCase())) {
                    return;
                }
            }
            throw new SecurityException("The file type of " + fileName + " is not allowed.");
        }
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        // Every call opens a new stream from the start of the kept body, so the body can be read
        // more than once.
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

    @Override
    public BufferedReader getReader() throws IOException {
        // The reader decodes with the wrapper's charset, the same one used for the form fields.
        return new BufferedReader(new InputStreamReader(getInputStream(), charset));
    }

    @Override
    public String getParameter(String name) {
        String[] values = getParameterValues(name);
        // Like a normal request, this returns the first value, after resolve has been applied.
        return null == values ? null : values[0];
    }

    @Override
    public String[] getParameterValues(String name) {
        List<String> values = parameters.get(name);
        if (null == values) {
            return null;
        }
        String[] resolved = new String[values.size()];
        for (int i = 0; i < resolved.length; i++) {
            // Each value goes through the parent's resolve with the name, the servlet path, the
            // referer header and TYPE_PARAMETERS. This is redone on every call, and nothing is
            // cached.
            resolved[i] = resolve(name, values.get(i), getHttpRequest().getServletPath(),
                    getHttpRequest().getHeader("referer"), TYPE_PARAMETERS);
        }
        return resolved;
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        // A new map is built on each call, holding resolved values. It is wrapped as unmodifiable,
        // so callers cannot change the parameters through it.
        Map<String, String[]> parameterMap = new LinkedHashMap<String, String[]>();
        for (String name : parameters.keySet()) {
            parameterMap.put(name, getParameterValues(name));
        }
        return Collections.unmodifiableMap(parameterMap);
    }

    @Override
    public Enumeration<String> getParameterNames() {
        // The names come straight from the map keys, so they include both the container's
        // parameters and the multipart form fields.
        return Collections.enumeration(parameters.keySet());
    }
}
