package com.jalnorio.framework.cache.pagecache.filter;

import com.jalnorio.framework.cache.core.model.Cache;
import com.jalnorio.framework.cache.pagecache.model.GenericResponseWrapper;
import com.jalnorio.framework.cache.pagecache.model.Header;
import com.jalnorio.framework.cache.pagecache.model.PageInfo;
import com.jalnorio.framework.cache.pagecache.model.SerializableCookie;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet filter that caches whole responses in pageCache under a subclass-defined key and replays
 * them.
 */
public abstract class BasePageCacheFilter implements Filter
{
	protected Cache pageCache;

	public void destroy()
	{
		// Nothing to destroy.
	}

	/**
	 * Performs the filtering, serving the page from the cache if one is available,
	 * otherwise building it and caching it.
	 * <p>
	 * The response is written when the page is OK, or when the chain has not committed it itself
	 * (as sendError and sendRedirect do), so that a page of another status keeps its body.
	 */
	public void doFilter(final ServletRequest request, final ServletResponse response,
			final FilterChain chain) throws IOException, ServletException
	{
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		// The chain's output goes into the wrapper buffer, and is copied to the client here.
		PageInfo pageInfo = getPageInfo(httpRequest, httpResponse, chain);

		if (pageInfo.isOk() || !httpResponse.isCommitted())
		{
			writeResponse(httpRequest, httpResponse, pageInfo);
		}
	}

	/**
	 * Fetches the cached page, or builds and caches it.
	 * 
	 * @return an instance of PageInfo
	 * @throws IOException
	 * @throws ServletException
	 */
	private PageInfo getPageInfo(final HttpServletRequest httpRequest,
			final HttpServletResponse response, final FilterChain chain) throws IOException,
					ServletException
	{
		PageInfo pageInfo = null;
		String key = calculateKey(httpRequest);
		Object obj = pageCache.get(key);

		// Look up the cached page
		if (obj == null)
		{
			// A miss runs the rest of the chain into a buffer. Concurrent misses for the same key
			// each build the page.
			pageInfo = buildPage(httpRequest, response, chain);
			// Put it in the cache.
			if (pageInfo.isOk())
			{
				// cache the page, unless it sets cookies meant for this client only
				if (!setsCookies(pageInfo))
				{
					pageCache.put(key, pageInfo);
				}
			}
			else
			{
				// A non-OK page stores null, which the next get reads as a miss again.
				pageCache.put(key, null);
			}
		}
		else
		{
			pageInfo = (PageInfo) obj;
		}

		return pageInfo;
	}

	/**
	 * @return true if the page sets cookies on the client
	 */
	private boolean setsCookies(final PageInfo pageInfo)
	{
		List<SerializableCookie> cookies = pageInfo.getSerializableCookies();
		if (cookies != null && !cookies.isEmpty())
		{
			return true;
		}
		@SuppressWarnings("unchecked")
		Collection<Header<? extends Serializable>> headers = pageInfo.getHeaders();
		if (headers != null)
		{
			for (Header<? extends Serializable> header : headers)
			{
				String name = header.getName();
				// Header names are compared without regard to case, covering both cookie header
				// forms.
				if ("Set-Cookie".equalsIgnoreCase(name) || "Set-Cookie2".equalsIgnoreCase(name))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Build the page by passing the request up the chain of filters.
	 * <p>
	 * We capture the response in a Generic OutputStream.
	 * 
	 * @return the elements to create an entry for the cache
	 * @throws IOException
	 * @throws ServletException
	 */
	private PageInfo buildPage(final HttpServletRequest httpRequest,
			final HttpServletResponse response, final FilterChain chain)
			throws IOException, ServletException
	{
		// Invoke the next entity in the chain
		ByteArrayOutputStream outstr = new ByteArrayOutputStream();
		GenericResponseWrapper wrapper = new GenericResponseWrapper(response, outstr);
		chain.doFilter(httpRequest, wrapper);
		// Flushes the wrapper so that the buffer holds the full body before it is copied out.
		wrapper.flush();

		return new PageInfo(wrapper.getStatus(), wrapper.getContentType(), wrapper.getCookies(),
				outstr.toByteArray(), false, wrapper.getAllHeaders());
	}

	/**
	 * Write the output to the response.
	 *
	 * @param httpRequest
	 * @param httpResponse
	 * @param pageInfo the entry to write out
	 * @throws IOException
	 */
	private void writeResponse(final HttpServletRequest httpRequest,
			final HttpServletResponse httpResponse, final PageInfo pageInfo)
			throws IOException
	{
		// The status must be set before the body is written, because writing can commit the
		// response.
		httpResponse.setStatus(pageInfo.getStatusCode());

		// add the headers and cookies
		String contentType = pageInfo.getContentType();
		if (contentType != null && contentType.length() > 0)
		{
			httpResponse.setContentType(contentType);
		}

		List<SerializableCookie> cookies = pageInfo.getSerializableCookies();
		for (SerializableCookie serializableCookie : cookies)
		{
			Cookie cookie = serializableCookie.toCookie();
			httpResponse.addCookie(cookie);
		}

		// Add the headers
		setHeaders(httpResponse, pageInfo);

		// There may be zero length bodies, especially with redirect if the setStatus
		// method has been called.
		byte[] body = pageInfo.getUngzippedBody();
		// The content length comes from the uncompressed body, so it matches the bytes written
		// below.
		httpResponse.setContentLength(body.length);
		OutputStream out = new BufferedOutputStream(httpResponse.getOutputStream());
		out.write(body);
		out.flush();
	}

	/**
	 * Sets headers on the response.
	 * <p>
	 * The header must be added as a date or int header if the the response is to interpret
	 * it correctly.
	 * @param response The response
	 * @param pageInfo The cache entry
	 */
	protected void setHeaders(final HttpServletResponse response, final PageInfo pageInfo)
	{
		@SuppressWarnings("unchecked")
		Collection<Header<? extends Serializable>> headers = pageInfo.getHeaders();
		
		// Names are tracked without regard to case. The first value for a name replaces any
		// existing header, and later ones are appended, so repeated headers such as Set-Cookie
		// survive.
		TreeSet<String> setHeaders = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

		for (Header<? extends Serializable> header : headers)
		{
			String name = header.getName();
			switch (header.getType())
			{
			case STRING:
				if (setHeaders.contains(name))
				{
					response.addHeader(name, (String) header.getValue());
				}
				else
				{
					setHeaders.add(name);
					response.setHeader(name, (String) header.getValue());	
				}
				break;
			case DATE:
				if (setHeaders.contains(name))
				{
					response.addDateHeader(name, (Long) header.getValue());
				}
				else
				{
					setHeaders.add(name);
					response.setDateHeader(name, (Long) header.getValue());	
				}
				break;
			case INT:
				if (setHeaders.contains(name))
				{
					response.addIntHeader(name, (Integer) header.getValue());
				}
				else
				{
					setHeaders.add(name);
					response.setIntHeader(name, (Integer) header.getValue());	
				}
				break;
			default:
				throw new IllegalArgumentException("No mapping for Header: " + header);
			}
		}	
	}

	/**
	 * @param request
	 * @return True if the gzip encoding is accepted by the client.
	 */
	protected boolean acceptsGzipEncoding(final HttpServletRequest request)
	{
		return acceptsEncoding(request, "gzip");
	}

	/**
	 * Checks if the request accepts the specified encoding.
	 *
	 * @param request the request
	 * @param name    the encoding name
	 * @return true if the request accepts the specified encoding
	 */
	protected boolean acceptsEncoding(final HttpServletRequest request, final String name)
	{
		return headerContains(request, "Accept-Encoding", name);
	}

	/**
	 * Checks if a particular header value is contained in a Header. So for example, if the the Header
	 * is Accept-Encoding: gzip,deflate and we are looking for "gzip" this method would return
	 * true.
	 *
	 * @param request the request
	 * @param header  The header to look for
	 * @param value   A single value to look for in the header
	 * @return true if the specified value is found in the specified header
	 */
	private boolean headerContains(final HttpServletRequest request, final String header,
			final String value)
	{

		Enumeration accepted = request.getHeaders(header);
		while (accepted.hasMoreElements())
		{
			String headerValue = (String) accepted.nextElement();
			// This is a plain substring test, so "gzip" also matches "x-gzip".
			if (headerValue.indexOf(value) != -1)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Initialise the filter for use.
	 *
	 * @param filterConfig The FilterConfig
	 * @throws ServletException Thrown when there has been an exception starting up the filter.
	 */
	public abstract void init(FilterConfig filterConfig) throws ServletException;

	protected abstract Cache getPageCache(final ServletContext servletContext);

	protected abstract String calculateKey(final HttpServletRequest httpRequest);
}
