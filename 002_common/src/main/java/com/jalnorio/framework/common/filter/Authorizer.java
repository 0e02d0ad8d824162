package com.jalnorio.framework.common.filter;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>Description: 
 * 权限审核接口。用于实现对于系统访问的权限认证。组件框架将调用authorize方法来审核系统<br>
 * 的访问是否具有足够的权限。开发者需要实现该方法来决定用户的访问是否具有系统资源的<br>
 * 访问权限。如果有，则返回为真的布尔值，并在DirectorySecurityFilter对应的过滤器拦截器<br>
 * 中接受该参数判断是否应该拦截。<br>
 *<br>&nbsp;</p>
 */
public class Authorizer {
    public Authorizer() {
    }

    /**
     * 系统资源访问权限审核。
     * <br><br>
     *
     * @param req HttpServletRequest 客户端访问请求
     * @return boolean true：具有足够的权限；
     *                 false：未授权访问
     */
    public boolean authorize(HttpServletRequest req) {
        // The base class grants nothing, so with no authorizer configured every request to a
        // denied path is checked and blocked.
        return false;
    }
}
