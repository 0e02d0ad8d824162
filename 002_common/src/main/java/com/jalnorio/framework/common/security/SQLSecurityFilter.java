/*
 * Neutralises SQL keywords in request parameters unless the url or referer and parameter name are
 * configured as exempt. The exempt list is parsed lazily from safeMappingString, a JSON array of
 * strings shaped "urlRegex!!!param1,param2". The first time a url|param pair is seen, invoke
 * classifies it into safeMapping or guardMapping and calls itself again to act on that cached
 * decision. Guarded values are lower-cased and each keyword standing as its own
 * whitespace-separated token is replaced by the full-width form at the same position in insStr.
 */
package com.jalnorio.framework.common.security;

import com.alibaba.fastjson.JSONArray;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SQLSecurityFilter implements SecurityFilter {
    public static final String SECURITY_LOGGER_SQL = "securitylogger4sql";

    private static Logger logger = LogManager
            .getLogger(SECURITY_LOGGER_SQL);

    //已经判断过安全性的参数缓存的最大数量
    private static final int MAX_SIZE = 1000000;

    //缓存安全的参数
    private ConcurrentMap<String, String> safeMapping = new ConcurrentHashMap<String, String>();
    //缓存需要防护的参数
    private ConcurrentMap<String, String> guardMapping = new ConcurrentHashMap<String, String>();

    //安全结构的参数组列表
    private List<String> securityList = null;
    private String safeMappingString = null;

    /**
     * Regex fragments split on "|", so metacharacters such as + need escaping; entries pair by
     * position with insStr, which must have at least as many.
     */
    private String badStr = "'|and|exec|execute|insert|create|drop|grant|from|use|"
            + "group_concat|column_name|xp_cmdshell|"
            + "table_schema|union|where|select|delete|update|chr|char|master|truncate|declare|or|;|-|--|\\+|//|%|#";
    private String insStr = "＇|ａnd|ｅxec|ｅxecute|ｉnsert|ｃreate|ｄrop|ｇrant|ｆrom|ｕｓｅ|"
            + "ｇroup_concat|ｃolumn_name|ｘp_cmdshell|"
            + "ｔable_schema|ｕnion|ｗhere|ｓelect|ｄelete|ｕpdate|ｃhr|ｃhar|ｍaster|ｔruncate|ｄeclare|ｏr|；|－|－－|＋|／／|％|#";


    /**
     * 信息的输出格式要一致。
     * 1、安全日志
     * 2、进入异常
     * 3、方法结构
     * @param paraName
     * @param inputString
     * @param url
     * @param type
     * @return
     * @throws SecurityException
     */
    @Override
    public String invoke(String paraName, String inputString, String url, String referer, String type) throws SecurityException {

        String val = inputString;

        //先根据guardMapping中是否存在映射关系，判断待验证的参数是否需要防护
        if (null != guardMapping.get(url + "|" + paraName)) { //需要进行防护的路径和参数
            // An exemption cached for the referer also applies, so a guarded url passes when
            // reached from an exempt page.
            if (safeMapping.get(url + "|" + paraName) != null || safeMapping.get(referer + "|" + paraName) != null) {  //安全的参数，如果存在则表示安全的参数

            } else {
                String[] badStrs = badStr.split("\\|");
                String[] insStrs = insStr.split("\\|");
                String v1 = StringUtils.replace(inputString.toLowerCase(), "\r", "");
                String v2 = StringUtils.replace(v1, "\n", "");
                String v3 = StringUtils.replace(v2, "/*", " ／ *");   //破坏/**/形式的注释
                String v4 = StringUtils.replace(v3, "*/", "*／ ");
                boolean change = false;
                for (int i = 0; i < badStrs.length; i++) {
                    //关键字作为独立的词出现时，替换为对应的全角字符
                    if (v4.matches("^(.*\\s){0,1}(" + badStrs[i] + ")(\\s.*){0,1}$")) {
                        change = true;
                        v4 = v4.replaceAll("(?i)(^|\\s)(" + badStrs[i] + ")(?=\\s|$)", "$1" + insStrs[i]);
                    }
                }
                // The lower-cased, rewritten v4 is returned only when some keyword matched;
                // otherwise the original input comes back.
                if (change) {
                    val = v4;
                    logger.info("source value:{}----target value:{}--------url:{}-----paramName:{}", new Object[]{inputString, val, url, paraName});
                }
            }
        } else {
            if (null == safeMapping.get(url + "|" + paraName) && null == safeMapping.get(referer + "|" + paraName)) {
                if (null != securityList) {
                    //这里做个简单的限制
                    if (guardMapping.size() >= MAX_SIZE) {
                        guardMapping.clear();
                    }
                    if (safeMapping.size() >= MAX_SIZE) {
                        safeMapping.clear();
                    }
                    boolean find = false;
                    //安全的判断依据：url，或者匹配的referer（只对带有该referer的请求安全）
                    String safeUrl = url;
                    // Each entry's URL regex is tried with find() on the url, then on the referer;
                    // a referer match makes the referer the exemption key.
                    for (String securityString : securityList) {
                        String[] securityStrings = securityString.split("!!!");
                        String myUrl = securityStrings[0];
                        Pattern urlPattern = Pattern.compile(myUrl);
                        find = urlPattern.matcher(url).find();
                        safeUrl = url;
                        if (!find && null != referer) {
                            find = urlPattern.matcher(referer).find();
                            safeUrl = referer;
                        }
                        if (find) {
                            if (securityStrings.length == 2) {
                                try {
                                    String paras = securityStrings[1];
                                    // An empty or "null" parameter part exempts every parameter
                                    // under that URL.
                                    if (null == paras || paras.length() <= 0 || "null".equalsIgnoreCase(paras)) {
                                        //任何参数都视为安全
                                        break;
                                    } else {
                                        String[] parasArray = paras.split(",");
                                        // Otherwise only listed names are exempt; on a miss find
                                        // is reset and the next entry is tried.
                                        find = false;
                                        for (String para : parasArray) {
                                            if (para.equals(paraName)) {
                                                find = true;
                                                break;
                                            }
                                        }
                                        if (find) {
                                            //找到合法的参数名称
                                            break;
                                        }

                                    }
                                } catch (Exception e) {
                                    find = false;
                                }
                            }
                        }
                    }
                    if (find) {
                        safeMapping.put(safeUrl + "|" + paraName, "");
                    } else {
                        guardMapping.put(url + "|" + paraName, "");
                    }
                    // The repeat call meets the cached entry, so it either rewrites via the guard
                    // branch or returns the input, and recurses no further.
                    val = invoke(paraName, inputString, url, referer, type);
                } else {
                    if (null != safeMappingString) {
                        securityList = JSONArray.parseArray(safeMappingString, String.class);
                        // With the list parsed, the call is repeated to classify the pair; while
                        // safeMappingString is null, values pass unchanged.
                        val = invoke(paraName, inputString, url, referer, type);
                    }
                }
            }

        }
        return val;
    }

    public String getBadStr() {
        return badStr;
    }

    public void setBadStr(String badStr) {
        this.badStr = badStr;
    }

    public String getInsStr() {
        return insStr;
    }

    public void setInsStr(String insStr) {
        this.insStr = insStr;
    }

    public String getSafeMappingString() {
        return safeMappingString;
    }

    public void setSafeMappingString(String safeMappingString) {
        this.safeMappingString = safeMappingString;
    }

    public static void main(String[] args) {

        SQLSecurityFilter f = new SQLSecurityFilter();

        try {
            f.safeMappingString="[]";
            // The empty list exempts nothing, so "|1" is guarded, and since "/" is no keyword
            // token it prints unchanged.
            System.out.println(f.invoke("1", "/", "", "", null));
        } catch (SecurityException e) {
            e.printStackTrace();
        }

    }
}
