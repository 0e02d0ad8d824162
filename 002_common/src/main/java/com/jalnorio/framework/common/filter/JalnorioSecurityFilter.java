/*
 * Servlet filter that, at startup, reads a properties file and an XML rule file under the web
 * root, builds a list of pluggable SecurityFilter instances plus a RobotFilter, and then screens
 * every request. init resolves both file paths and copies limits and charset into fields. It also
 * derives an exclusion set and upload, XSS and SQL whitelists from the XML, and hands each named
 * filter its own slice of the properties. doFilter first applies the robot rate check, then either
 * skips the request or wraps it (multipart or plain) for the SecurityFilters, and deletes a
 * multipart body once the chain returns.
 */
package com.jalnorio.framework.common.filter;

import com.alibaba.fastjson.JSONArray;
import com.jalnorio.framework.common.security.RobotFilter;
import com.jalnorio.framework.common.security.SecurityFilter;
import com.jalnorio.framework.common.security.XssWebUtil;
import com.jalnorio.framework.common.utils.ExtensionLoader;
import com.jalnorio.framework.common.utils.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class JalnorioSecurityFilter implements Filter {
    
    /**
     * Name of a separate Log4j logger that gets only the forbidden-user message from
     * isGoodRequest, so those lines can be routed apart from the general log.
     */
    public static final String SECURITY_LOGGER_ROBOT = "securitylogger4robot";
    private static Logger loggerrobot = LogManager.getLogger(SECURITY_LOGGER_ROBOT);
    private static Logger logger = LogManager.getLogger(JalnorioSecurityFilter.class);

    /**
     * Written, joined with the filter names, into the version file by recordVersion on each init.
     */
    public static final String VERSION = "0.1.10-beta";
    /**
     * CHAR_SPLIT separates filter names in the filters property; NAME_SPLIT joins a filter's
     * property prefix to its attribute names in getAttributes.
     */
    private static final String CHAR_SPLIT = ",";
    private static final String NAME_SPLIT = ".";
    /**
     * Init-parameter names: when set, their values are taken as paths under the web root; when
     * absent or empty, the default WEB-INF/classes files below are used.
     */
    private static final String CONFIG_FILE_NAME = "config";
    
    private static final String RULE_CONFIG_FILE_NAME = "rule";
    
    /**
     * 上传附件允许的最大字节数
     */
    private static final String LIMIT_FILE_MAX_SIZE = "whatysecurity.limit.file.maxSize";
    /**
     * 上传附件文件类型控制
     */
    private static final String LIMIT_FILE_TYPE = "whatysecurity.limit.file.type";
    /**
     * 上传附件，允许通过的文件类型
     * 文件类型根据后缀名称确定
     * 多个值使用英文逗号分隔
     */
    private static final String LIMIT_FILE_ALLOWEDTYPE = "whatysecurity.limit.file.allowedTypes";
    /**
     * 字符集
     */
    private static final String CHARSET = "whatysecurity.charset";
    /**
     * 过滤器名称 多个值使用逗号分隔
     */
    private static final String FILTERS_NAME = "whatysecurity.filters";
    /**
     * 过滤器属性前缀
     */
    private static final String FILTERS_CONFIG_PREPIX = "whatysecurity.filters.";
    
    /**
     * 同一用户在一段时间内访问最大次数
     */
    private static final String LIMIT_TIMES = "whatysecurity.limit.times";
    /**
     * 统计访问次数的时间段
     */
    private static final String LIMIT_PERIOD = "whatysecurity.limit.period";
    /**
     * 同一用户访问次数超过阀值后，多长时间内（秒）不允许继续访问
     */
    private static final String LIMIT_TIME = "whatysecurity.limit.time";
    
    /**
     * xss验证白名单配置地址（配置文件中）（配置文件中使用json格式存储）
     */
    private static final String XSS_SECURITY_LIST = "whatysecurity.filters.xss.securityListString";
    
    /**
     * sql验证白名单配置地址（配置文件中）
     */
    private static final String SQL_SECURITY_LIST = "whatysecurity.filters.sql.safeMappingString";
    
    /**
     * Filled by init in the order of the filters property and handed to both request wrappers;
     * stays empty when the properties file yields nothing.
     */
    private List<SecurityFilter> securityFilters = null;
    
    /**
     * 安全验证排除访问链接 
     */
    private Map<String, String> exclusiveURLs = new HashMap<String, String>();
    
    /**
     * 上传附件文件类型控制
     */
    private String limitFileType = "application/octet-stream";
    
    /**
     * 上传附件，允许通过的文件类型 
     */
    private String allowedFileType = ".zip,.rar";
    
    /**
     * 上传附件允许的最大字节数
     */
    private Long limitFileMaxSize = 52428800L;
    
    /**
     * 同一用户在一段时间内访问最大次数
     */
    private Integer times = 1000;
    /**
     * 统计访问次数的时间段
     */
    private Integer period = 60;
    
    /**
     * 同一用户访问次数超过阀值后，多长时间内（秒）不允许继续访问
     */
    private Integer time = 600;
    
    /**
     * 字符集
     */
    private String charset;
    
    /**
     * 机器人过滤
     */
    private RobotFilter robotFilter;

    /**
     * 文件上传配置信息，用户文件类型检测
     */
    private Map<String, String> uploadConfig;

    /**
     * 安全信任域名列表
     */
    private List<String> safeDomain = new ArrayList<String>();
    
    
    /**
     * 规则校验配置文件
     */
    private static final String RULE_CONFIG_FILE = "WEB-INF" + File.separator + "classes" + File.separator + "whatysecurity.xml";
    
    /**
     * 全局配置文件
     */
    private static final String CONFIG_FILE = "WEB-INF" + File.separator + "classes" + File.separator + "whatysecurity.properties";
    
    
    
    /**
     * 过滤器名称 默认
     */
    private static final String DEFAULT_FILTERS = "sql,xss,struts2";
    
    /**
     * 版本号记录文件名
     */
    private static final String VERSION_FILE = "WEB-INF" + File.separator + "jalnorioSecurityFilter.version";
    
    /**
     * 默认机器人过滤器类
     */
    private static final String DEFAULT_ROBOT_CLASS = "com.jalnorio.framework.common.security.DefaultRobotFilter";
    
    
    /**
     * 机器人过滤器类
     */
    private static final String ROBOT_FILTER = "whatysecurity.robot";
    
    /**
     * 安全域名
     */
    private static final String PARAM_SAFE_DOMAIN = "whatysecurity.param.safedomain";
    
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        String webroot = filterConfig.getServletContext().getRealPath("/");
        String configFile = filterConfig.getInitParameter(CONFIG_FILE_NAME);
        String ruleFile = filterConfig.getInitParameter(RULE_CONFIG_FILE_NAME);
        String filters = null;
        String robotFilterClass = null;
        // Example: init param conf/a.properties becomes webroot + separator + conf/a.properties,
        // while /conf/a.properties is appended as is, so the separator is not doubled.
        if(null == configFile || configFile.length() == 0) {
            configFile = webroot + File.separator + CONFIG_FILE;
        } else {
            configFile = webroot + ((configFile.startsWith(File.separator)) ? "" : File.separator) + configFile;
        }
        if(null == ruleFile || ruleFile.length() == 0) {
            ruleFile = webroot + File.separator + RULE_CONFIG_FILE;
        } else {
            ruleFile = webroot + ((ruleFile.startsWith(File.separator)) ? "" : File.separator) + ruleFile;
        }
        
        //1 加载过滤器
        securityFilters = new ArrayList<SecurityFilter>();
        // Everything up to the robot setup depends on this load; a missing or empty properties
        // file leaves charset null, no security filters, no exclusions, no upload map and no
        // whitelists, while the limit fields keep their defaults.
        Properties props = FileUtils.loadPropertyFile(configFile);
        if (null != props && !props.isEmpty()) {
            charset = props.getProperty(CHARSET);
            if(null == charset || charset.length() == 0) {
                charset = "UTF-8";
            }
            
            //2 获取过滤器名称（属性名）
            filters = props.getProperty(FILTERS_NAME);
            if(null == filters || filters.length() == 0) {
                filters = DEFAULT_FILTERS;
            }
            
            String fileType = props.getProperty(LIMIT_FILE_TYPE);
            if(null != fileType) {
                setLimitFileType(fileType);
            }
            
            String allowedType = props.getProperty(LIMIT_FILE_ALLOWEDTYPE);
            if(null != allowedType) {
                setAllowedFileType(allowedType);
            }
            
            // A value that fails to parse is logged and the default of 52428800 bytes (50 × 1024 ×
            // 1024) stays.
            String fileSize = props.getProperty(LIMIT_FILE_MAX_SIZE);
            if(null != fileSize) {
                try {
                    setLimitFileMaxSize(Long.parseLong(fileSize));
                } catch(Exception e) {
                    logger.error("Failed to set " + LIMIT_FILE_MAX_SIZE + "," + LIMIT_FILE_MAX_SIZE + " must be Long.");
                }
            }
            
            // These local strings shadow the fields of the same name, so the parsed values reach
            // the fields only through the setters.
            String times = props.getProperty(LIMIT_TIMES);
            if(null != times) {
                try {
                    setTimes(Integer.parseInt(times));
                } catch(Exception e) {
                    logger.error("Failed to set " + LIMIT_TIMES + "," + LIMIT_TIMES + " must be Integer.");
                }
            }
            
            String period = props.getProperty(LIMIT_PERIOD);
            if(null != period) {
                try {
                    setPeriod(Integer.parseInt(period));
                } catch(Exception e) {
                    logger.error("Failed to set " + LIMIT_PERIOD + "," + LIMIT_PERIOD + " must be Integer.");
                }
            }
            
            String time = props.getProperty(LIMIT_TIME);
            if(null != time) {
                try {
                    setTime(Integer.parseInt(time));
                } catch(Exception e) {
                    logger.error("Failed to set " + LIMIT_TIME + "," + LIMIT_TIME + " must be Integer.");
                }
            }
            
            // The same rule file is parsed four separate times, once per kind of rule; on a parse
            // error each reader logs it and leaves its own result empty.
            File filterFile = new File(ruleFile);
            initExclusion(filterFile);
            
            this.uploadConfig = getUploadConfig(filterFile);
            
            //计算 whatysecurity.filters.xss.securityListString
            props.put(XSS_SECURITY_LIST, JSONArray.toJSONString(getXss(filterFile)));
            //计算 whatysecurity.filters.sql.safeMappingString
            props.put(SQL_SECURITY_LIST, JSONArray.toJSONString(getSQL(filterFile)));
            //3 初始化安全过滤器
            for(String filter : filters.split(CHAR_SPLIT)) {
                // The two JSON whitelists were put into props first so that getAttributes picks
                // them up: for filter sql, the key whatysecurity.filters.sql.safeMappingString
                // becomes attribute safeMappingString. Names are trimmed, so "sql, xss" works, and
                // a null result from ExtensionLoader is not added.
                SecurityFilter securityFilter = ExtensionLoader.load(SecurityFilter.class, filter.trim(), getAttributes(props, FILTERS_CONFIG_PREPIX + filter.trim()));
                if(null != securityFilter) {
                    securityFilters.add(securityFilter);
                }
                logger.info("Succeed in initializing " +filter.trim()); 
            }
            
            //4 更新版本信息
            recordVersion(webroot + File.separator + VERSION_FILE, VERSION + "|" + filters);
            //5 机器人过滤器
            robotFilterClass = props.getProperty(ROBOT_FILTER);
            //6 域名检测
            String safeDomainString = props.getProperty(PARAM_SAFE_DOMAIN);
            // Entries are split on commas but not trimmed, so spaces around a domain stay part of
            // it.
            if (null != safeDomainString && safeDomainString.trim().length() > 0) {
                safeDomain.addAll(Arrays.asList(safeDomainString.split(",")));
            }
        } 
        
        // Also reached when the properties file did not load, so a robot filter is still attempted
        // with the default class.
        if(robotFilterClass == null) {
            robotFilterClass = DEFAULT_ROBOT_CLASS;
        }
        
        try {
            // The class needs an accessible no-argument constructor; on any failure the default
            // class is tried once, and if that fails too robotFilter stays null and isGoodRequest
            // lets every request through.
            robotFilter = (RobotFilter)this.getClass().getClassLoader().loadClass(robotFilterClass).newInstance();
        } catch (Exception e) {
            logger.error("Failed to init RobotFilter . [" + robotFilterClass + "}");
            try {
                robotFilter = (RobotFilter)this.getClass().getClassLoader().loadClass(DEFAULT_ROBOT_CLASS).newInstance();
            } catch (Exception e1) {
                logger.error("Failed to init RobotFilter . [" + DEFAULT_ROBOT_CLASS + "}");
            }
        }
    }
    
    /**
     * 将版本号记录到文件
     * @param path
     * @param content
     */
    private void recordVersion(String path, String content) {
        File f = new File(path);
        BufferedWriter bufWriter = null;
        try {
            // FileWriter without append replaces the file's content, so it holds only the latest
            // line, e.g. 0.1.10-beta|sql,xss,struts2 with the default filters.
            bufWriter = new BufferedWriter(new FileWriter(f));
            bufWriter.write(content);
        } catch(IOException e) {
            logger.error("Failed to read " + f.getAbsolutePath(), e);
        } finally {
            // Closing also flushes the buffer; without it the written content could stay in
            // memory.
            if(null != bufWriter) {
                try {
                    bufWriter.close();
                } catch (IOException e) {
                    logger.error("Failed to close " + f.getAbsolutePath(), e);
                }
            }
        }
    }
    
    
    @SuppressWarnings("unchecked")
    private void initExclusion(File xmlFile) {
        SAXReader saxReader = new SAXReader();
        try {
            Document document = saxReader.read(xmlFile);
            Element node;
            // Only direct children of the root are scanned, and the break stops at the first
            // exclusion element, so later exclusion elements are not read.
            List<Element> nodes = document.getRootElement().elements();
            for(Iterator<Element> iterator = nodes.iterator();iterator.hasNext();) {  
                node=iterator.next();  
                if(node.getName().equals("exclusion")){
                    Iterator<Element> i = node.elementIterator();
                    while(i.hasNext()) {
                        Element item = i.next();
                        // Each child's value attribute becomes a key compared exactly against
                        // getServletPath in excludeRequest; only the presence of the key matters.
                        String value = item.attributeValue("value");
                        if(null != value) {
                            getExclusiveURLs().put(value, "");
                        }
                    }
                    break;
                }
            }
        } catch (DocumentException e) {
            logger.error("Failed to read " + xmlFile.getAbsolutePath(), e);
        }
    }
    
    /**
     * 读取xss验证规则
     * rule example 
     * 
     * <filters>
     *  <filter name="xss">
     *      <item url="" param="wangwu" type="inhtml"/>
     *  </filter>
     *  ......
     * </filters>
     * @param xmlFile
     * @return
     */
    @SuppressWarnings("unchecked")
    private List<String> getXss(File xmlFile) {
        SAXReader saxReader = new SAXReader();
        List<String> whiteList = null;
        try {
            whiteList = new ArrayList<String>();
            Document document;
            document = saxReader.read(xmlFile);
            Element node;
            List<Element> nodes = document.getRootElement().elements();
            for(Iterator<Element> iterator = nodes.iterator();iterator.hasNext();) {
                node=iterator.next();  
                // Unlike initExclusion there is no outer break, so every filters element under the
                // root is searched and its items appended.
                if(node.getName().equals("filters")){
                    List<Element> filterNodes = node.elements();
                    Element filterNode = null;
                    // After this loop filterNode is the first child whose name attribute is xss in
                    // any letter case, or null, because each non-match resets it.
                    for(Iterator<Element> filterIterator = filterNodes.iterator();filterIterator.hasNext();) {
                        filterNode=filterIterator.next(); 
                        Attribute attribute = filterNode.attribute("name");
                        if(null != attribute && attribute.getValue().toLowerCase().equals("xss")) {
                            break;
                        } else {
                            filterNode = null;
                        }
                    }
                    
                    if(null != filterNode) {
                    Iterator<Element> i = filterNode.elementIterator();
                    while(i.hasNext()) {
                        Element item = i.next();
                        String url = item.attributeValue("url");
                        String param = item.attributeValue("param");
                        String type = item.attributeValue("type");
                        if(null != url) {
                            // Example: url=/a.do type=inhtml param=wangwu gives
                            // /a.do!!!inhtml!!!wangwu; a missing type or param is concatenated as
                            // the text null.
                            whiteList.add(url + "!!!" + type + "!!!" + param);
                        }
                    }
                    }
                }
            }
        } catch (DocumentException e) {
            logger.error("Failed to read " + xmlFile.getAbsolutePath(), e);
        }
        return whiteList;
    }
    
    /**
     * Same search as getXss but for the filter named sql, producing url!!!param strings; items
     * without a url attribute are skipped.
     */
    private List<String> getSQL(File xmlFile) {
        SAXReader saxReader = new SAXReader();
        List<String> whiteList = null;
        try {
            whiteList = new ArrayList<String>();
            Document document;
            document = saxReader.read(xmlFile);
            Element node;
            List<Element> nodes = document.getRootElement().elements();
            for(Iterator<Element> iterator = nodes.iterator();iterator.hasNext();) {
                node=iterator.next();  
                if(node.getName().equals("filters")){
                    List<Element> filterNodes = node.elements();
                    Element filterNode = null;
                    for(Iterator<Element> filterIterator = filterNodes.iterator();filterIterator.hasNext();) {
                        filterNode=filterIterator.next();                  
                        Attribute attribute = filterNode.attribute("name");
                        if(null != attribute && attribute.getValue().toLowerCase().equals("sql")) {
                            break;
                        } else {
                            filterNode = null;
                        }
                    }
                    
                    if(null != filterNode) {
                        Iterator<Element> i = filterNode.elementIterator();
                        while(i.hasNext()) {
                            Element item = i.next();
                            String url = item.attributeValue("url");
                            String param = item.attributeValue("param");
                            if(null != url) {
                                whiteList.add(url + "!!!" + param);
                            }
                        }
                    }
                }
            }
        } catch (DocumentException e) {
            logger.error("Failed to read " + xmlFile.getAbsolutePath(), e);
        }
        return whiteList;
    }
    
    /**
     * Builds a map from url|param to the item's type for the filter named upload, which init
     * passes on to the multipart wrapper; an item needs both url and param.
     */
    private Map<String, String> getUploadConfig(File xmlFile) {
        SAXReader saxReader = new SAXReader();
        Map<String, String> whiteMap = null;
        try {
            whiteMap = new HashMap<String, String>();
            Document document;
            document = saxReader.read(xmlFile);
            Element node;
            List<Element> nodes = document.getRootElement().elements();
            for(Iterator<Element> iterator = nodes.iterator();iterator.hasNext();) {
                node=iterator.next();  
                if(node.getName().equals("filters")){
                    List<Element> filterNodes = node.elements();
                    Element filterNode = null;
                    for(Iterator<Element> filterIterator = filterNodes.iterator();filterIterator.hasNext();) {
                        filterNode=filterIterator.next();                  
                        Attribute attribute = filterNode.attribute("name");
                        if(null != attribute && attribute.getValue().toLowerCase().equals("upload")) {
                            break;
                        } else {
                            filterNode = null;
                        }
                    }
                    
                    if(null != filterNode) {
                        Iterator<Element> i = filterNode.elementIterator();
                        while(i.hasNext()) {
                            Element item = i.next();
                            String url = item.attributeValue("url");
                            String params = item.attributeValue("param");
                            String type = item.attributeValue("type");
                            if(null != url && null != params) {
                                // Example: url=/up.do param=a,b type=img yields keys /up.do|a and
                                // /up.do|b; parts are not trimmed, and a repeated key keeps the
                                // last type.
                                for (String param : params.split(",")) {
                                    whiteMap.put(url+"|"+param, type);
                                }
                            }
                        }
                    }
                }
            }
            
        } catch (DocumentException e) {
            logger.error("Failed to read " + xmlFile.getAbsolutePath(), e);
        }
        return whiteMap;
    }

    /**
     * Returns the properties under name plus a dot, with that prefix removed from each key, or
     * null when props is null or empty or name is null.
     */
    private Map<String, String> getAttributes(Properties props, String name) {
        if(null != props && !props.isEmpty() && null != name) {
            Map<String, String> attributes = new HashMap<String, String>();
            for(Object key : props.keySet()) {
                // The dot keeps prefix whatysecurity.filters.sql from also matching a key such as
                // whatysecurity.filters.sqlx.a.
                if(key.toString().startsWith(name + NAME_SPLIT)) {
                    attributes.put(key.toString().substring((name + NAME_SPLIT).length()), props.getProperty(key.toString()));
                }
            }
            return attributes;
        }
        return null;
    }
    
    /**
     * 排除不需要检查的地址
     * @param request
     * @return
     */
    private Boolean excludeRequest(HttpServletRequest request) {
        
        //2 判断例外情况
        if(null != this.getExclusiveURLs().get(request.getServletPath())) {
            // Only an exact servlet path match counts; no prefix or pattern matching is done.
            return true;
        }
        return false;
    }
    
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // 系统安全域名加入到安全信任域名列表当中
        XssWebUtil.addDefaultDomain(request.getServerName());
        // Both XssWebUtil calls run on every request, before the robot check, and pass the
        // safeDomain field itself.
        XssWebUtil.setSafeDomainList(getSafeDomain());

        // The cast throws ClassCastException if the container passes a non-HTTP request.
        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        // When the check fails, the 403 message gives time/60 + 1 minutes with integer division,
        // e.g. 600 seconds gives 11.
        if(isGoodRequest(httpServletRequest)) {
            // Excluded paths still pass the robot check but continue down the chain unwrapped, so
            // no SecurityFilter sees them.
            if(!excludeRequest(httpServletRequest)) {
                if(isMultipartRequest(request)) {
                    try {
                        // The wrapper receives the size, type, charset and upload settings; a
                        // SecurityException thrown while building it ends the request with 403 and
                        // its message, without calling the chain.
                        request = new JalnorioMultipartHttpServletRequestWrapper(
                                httpServletRequest, securityFilters, getLimitFileMaxSize(), getLimitFileType(),
                                getAllowedFileType(), getCharset(), uploadConfig);
                    } catch(SecurityException e) {
                        ((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
                        return ;
                    }
                } else {
                    request = new JalnorioHttpServletRequestWrapper(httpServletRequest, securityFilters);
                }
            } 
            try {
                chain.doFilter(request, response);
            } finally {
                // The finally makes deleteBody run for a multipart wrapper whether or not the
                // chain throws.
                if (request instanceof JalnorioMultipartHttpServletRequestWrapper) {
                    ((JalnorioMultipartHttpServletRequestWrapper) request).deleteBody();
                }
            }
        } else {
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN, "您已经被禁止访问，请" + (getTime().intValue() / 60 + 1) + "分钟后再访问！");
        }
    }
    
    /**
     * Returns true when no robot filter is loaded. A key failing checkUser is refused without
     * recording; a key passing it has the request recorded if checkRequestRecordsSize with period
     * and times succeeds, and is otherwise passed to forbitUser with time.
     */
    private Boolean isGoodRequest(HttpServletRequest request) {
        Boolean isGood = true;
        // 通过机器人检测
        if(null != robotFilter) {
            String userKey = robotFilter.getUserKey(request);
            if(robotFilter.checkUser(userKey)) {
                if(robotFilter.checkRequestRecordsSize(userKey, period, times)) {
                    robotFilter.recordUserRequest(userKey, request.getServletPath(), period);
                } else {
                    robotFilter.forbitUser(userKey, time);
                    loggerrobot.info("Forbit user {} - {}" ,userKey, request.getRemoteHost());
                    isGood = false;
                }
            } else {
                isGood = false;
            }
        }
        return isGood;
    }
    
    /**
     * Nothing is released here; the loaded filters and robot filter live as long as this instance.
     */
    @Override
    public void destroy() {
        
    }
    
    /**
     * Determine whether or not the given request is a multipart request.
     */
    private boolean isMultipartRequest(ServletRequest request) {
        boolean multipart = false;

        String contentType = request.getContentType();
        // Lower-casing first means Multipart/Form-Data is also detected; a missing content type
        // counts as not multipart.
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/")) {
            multipart = true;
        }
        return multipart;
    }

    /**
     * @return limitFileType
     */
    public String getLimitFileType() {
        return limitFileType;
    }

    /**
     * @param limitFileType the limitFileType to set
     */
    public void setLimitFileType(String limitFileType) {
        this.limitFileType = limitFileType;
    }

    /**
     * @return limitFileMaxSize
     */
    public Long getLimitFileMaxSize() {
        return limitFileMaxSize;
    }

    /**
     * @param limitFileMaxSize the limitFileMaxSize to set
     */
    public void setLimitFileMaxSize(Long limitFileMaxSize) {
        this.limitFileMaxSize = limitFileMaxSize;
    }

   /**
    * @return times
    */
    public Integer getTimes() {
        // Request count limit passed to checkRequestRecordsSize together with period.
        return times;
    }

    /**
     * @param times the times to set
     */
    public void setTimes(Integer times) {
        this.times = times;
    }

    /**
     * @return period
     */
    public Integer getPeriod() {
        // Length of the counting window, passed both to the records check and to
        // recordUserRequest.
        return period;
    }

    /**
     * @param period the period to set
     */
    public void setPeriod(Integer period) {
        this.period = period;
    }

    /**
     * @return time
     */
    public Integer getTime() {
        // Passed to forbitUser and also drives the minute count in the 403 message of doFilter.
        return time;
    }

    /**
     * @param time the time to set
     */
    public void setTime(Integer time) {
        this.time = time;
    }

    /**
     * @return charset
     */
    public String getCharset() {
        // Null until init loads a non-empty properties file, then the configured value or UTF-8;
        // handed to the multipart wrapper.
        return charset;
    }

    /**
     * @param charset the charset to set
     */
    public void setCharset(String charset) {
        this.charset = charset;
    }

    /**
     * @return allowedFileType
     */
    public String getAllowedFileType() {
        return allowedFileType;
    }

    /**
     * @param allowedFileType the allowedFileType to set
     */
    public void setAllowedFileType(String allowedFileType) {
        this.allowedFileType = allowedFileType;
    }

    public List<String> getSafeDomain() {
        // Returns the field itself, so the domains init added are what XssWebUtil receives on each
        // request.
        return safeDomain;
    }

    public void setSafeDomain(List<String> safeDomain) {
        // Replacing the list after init drops the domains init parsed from the properties.
        this.safeDomain = safeDomain;
    }

    /**
     * @return exclusiveURLs
     */
    public Map<String, String> getExclusiveURLs() {
        // excludeRequest reads through this getter, so a map set later replaces the exclusions
        // loaded in init.
        return exclusiveURLs;
    }

    /**
     * @param exclusiveURLs the exclusiveURLs to set
     */
    public void setExclusiveURLs(Map<String, String> exclusiveURLs) {
        this.exclusiveURLs = exclusiveURLs;
    }
    
}
