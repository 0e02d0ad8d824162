/*
 * Holds named URL whitelists, loaded once from GeneralWhiteList.xml in the static initializer, and
 * answers whether a URI matches a named list. The file is found two directories above the
 * classpath root. Each child of the XML root becomes an entry keyed by its value attribute. RTF
 * lists map url!#!param keys to a type, while every other list holds exact, prefix (trailing *)
 * and suffix (leading *) sets that isUrlInWhiteList scans. The map and the root level are static
 * state written during loading and read on every lookup.
 */
package com.jalnorio.framework.common.utils;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class WhiteListUtils {

	protected static final Log log = LogFactory.getLog(WhiteListUtils.class);
	
	private static ConcurrentMap<String,Map<String,Object>> whiteList = null;

	private static final String WHITE_LIST_XML_FILENAME = "GeneralWhiteList.xml";
	
	/**
	 * Minimum level a list needs in order to match, taken from the root element's rootLevel
	 * attribute.
	 */
	private static int ROOT_LEVEL = 0;
	
	private static String ROOT_PATH = null;
	
	/** 
	 * 精确匹配的Url集合
	 */
	private static final String EXACT_URI_SET_KEY = "exact";
	
	/** 
	 * 前缀匹配的Url集合，以*号结尾
	 */
	private static final String PREFIX_URI_SET_KEY = "prefix";
	
	/** 
	 * 后缀匹配的Url集合，以*号开头
	 */
	private static final String SUFFIX_URI_SET_KEY = "suffix";
	
	/** 
	 * 富文本白名单“接口放行+标签/属性放行”如果一起写的情况下，他们之间分隔符
	 */
	public static final String KEY_SPLIT = "!#!";
	
	// 静态代码块加载白名单
	static{
		initWhiteListFromXml();
	} 
	
	/**
	 * 查看url是否在白名单内
	 * @param type
	 * @param uri
	 * @return
	 */
	public static boolean isUrlInWhiteList(String type, String uri) {
		
		// A blank URI counts as allowed, so null or "  " returns true without consulting any list.
		if(StringUtils.isBlank(uri)) {
			return true;
		}

		// An unknown type gives null here and falls through to false.
		Map<String,Object> content = whiteList.get(type);

		if(content != null){
			
			// 判断level权限
			int level = Integer.valueOf(WhiteListUtils.fixNull(content.get("level")));
			// A list with level 1 under rootLevel 2 matches nothing.
			if(level < ROOT_LEVEL){
				return false;
			}

			// 完全匹配的检测
			Set<String> exactUriSet = (Set<String>)content.get(EXACT_URI_SET_KEY);
			for(String exactUri : exactUriSet) {
				if(uri.equals(exactUri)) {
					return true;
				}
			}
			
			// 前缀的适配，去掉*号的部分，只留前面部分，做检查用
			Set<String> prefixUriSet = (Set<String>)content.get(PREFIX_URI_SET_KEY);
			for(String prefixUri : prefixUriSet) {
				prefixUri = prefixUri.substring(0, prefixUri.length()-1);
				if(uri.startsWith(prefixUri)) {
					return true;
				}
			}

			// 后缀的适配，去掉*号的部分，只留后面部分，做检查用
			Set<String> suffixUriSet = (Set<String>)content.get(SUFFIX_URI_SET_KEY);
			for(String suffixUri : suffixUriSet) {
				suffixUri = suffixUri.substring(1);
				// Drops the leading *. Only the URI is lowercased, so "*.js" matches "/a/B.JS".
				if(uri.toLowerCase().endsWith(suffixUri)) {
					return true;
				}
			}
		}
		
		return false;
	}

	public static String fixNull(Object obj){
		if(obj == null){
			return "";
		}
		return obj.toString();
	}
	
	/*
	 * 从Xml里面读取所有配置好的白名单
	 */
	private static ConcurrentMap<String,Map<String,Object>> initWhiteListFromXml(){

		// Repeated calls return the map already built.
		if(whiteList != null){
			return whiteList;
		}

		String rootPath = getRootPath();
		File xmlFile = new File(rootPath + WHITE_LIST_XML_FILENAME);

		SAXReader saxReader = new SAXReader();
		try {
			// Assigned before parsing, so a failed read leaves an empty map rather than null.
			whiteList = new ConcurrentHashMap<String,Map<String,Object>>();

			Document document = saxReader.read(xmlFile);

			Element root = document.getRootElement();
			
			// 拿到根白名单的权限
			ROOT_LEVEL = Integer.valueOf(fixNull(root.attributeValue("rootLevel")));

			for(Iterator i = root.elementIterator(); i.hasNext(); )
			{
				Map<String,Object> map = new HashMap<String,Object>();

				Element item = (Element) i.next();

				String value = item.attributeValue("value");

				String level = item.attributeValue("level");

				map.put("level", level);

				Element itemsEle = item.element("items");

				List elements = itemsEle.elements("item");

				// For an RTF list, url "/save" with param "content" becomes the key
				// "/save!#!content". No exact, prefix or suffix sets are built for these lists.
				if(value != null && "RTF".equals(value)) {
					// 若为富文本白名单,存储结构为 key: url!#!param, value: type
					for(int j = 0; j<elements.size(); j++){

						Element urlEle = (Element) elements.get(j);

						String url = urlEle.attributeValue("url");
						String param = urlEle.attributeValue("param");
						String type = urlEle.attributeValue("type");

						map.put(url + KEY_SPLIT + param, type);
					}
				} else {
					// 若为普通url,则白名单统配
					Set<String> exactUriSet = new HashSet<String>();
					Set<String> prefixUriSet = new HashSet<String>();
					Set<String> suffixUriSet = new HashSet<String>();
					
					for(int j = 0; j<elements.size(); j++){

						Element urlEle = (Element) elements.get(j);

						String url = urlEle.attributeValue("url");
						
						// Skips blank and one-character urls, so a lone "*" never becomes a
						// match-all entry.
						if(!(StringUtils.isNotBlank(url) && url.length() > 1)) {
							continue;
						}
						
						// The leading * is checked first, so "*x*" is stored as a suffix pattern.
						if(url.startsWith("*")) {
							suffixUriSet.add(url);
							continue;
						}
						
						if(url.endsWith("*")) {
							prefixUriSet.add(url);
							continue;
						}
						
						exactUriSet.add(url);
					}
					
					map.put(SUFFIX_URI_SET_KEY, suffixUriSet);
					map.put(PREFIX_URI_SET_KEY, prefixUriSet);
					map.put(EXACT_URI_SET_KEY, exactUriSet);
				}

				// A repeated value attribute replaces the earlier list.
				whiteList.put(value, map);
			}
		} 
		catch (DocumentException e) {
			System.out.println(e.getMessage());
			log.error(e);
		}
		
		return whiteList;
	}

	public static String getRootPath() {
		if (null != ROOT_PATH) {
			return ROOT_PATH;
		}
		else {
			// Uses the thread's context loader and falls back to the system loader when none is
			// set.
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			if (classLoader == null) {
				classLoader = ClassLoader.getSystemClassLoader();
			}
			URL url = classLoader.getResource("");

			String path = url.getPath();
			// Climbs two parents from the classpath root and keeps a trailing slash:
			// "/app/WEB-INF/classes/" becomes "/app/".
			ROOT_PATH = new File(new File(path + "/").getParent() + "/").getParent() + "/";
			return ROOT_PATH;
		}
	}
	
	/**
	 * Returns the shared map itself, so changes made through it affect later lookups.
	 */
	public static ConcurrentMap<String,Map<String,Object>> getWhiteList(){
		return whiteList;
	}
}
