/*
 * Contract for per-client request throttling: derive a key from a request, record and count its
 * requests in a time window, and ban, check and unban keys for a set time.
 */
package com.jalnorio.framework.common.security;

import javax.servlet.http.HttpServletRequest;

public interface RobotFilter {

    //获取用户的KEY
    String getUserKey(HttpServletRequest request);

    //检查用户在某个时间段内的请求是否有效
    Boolean checkRequestRecordsSize(String userKey, Integer period, Integer size);

    //记录用户的请求
    Boolean recordUserRequest(String userKey, String url, int expire);

    //禁止指定时间段之内的用户请求
    Boolean forbitUser(String userKey, int expire);

    //判断用户是否可以正常访问
    Boolean checkUser(String userKey);

    //解禁某个请求的用户
    Boolean releaseForbiddenUser(String userKey);

    //解禁所有的被禁的用户
    Boolean releaseAllUser();

}
