package com.jalnorio.framework.example;

import com.jalnorio.framework.common.filter.Authorizer;

import javax.servlet.http.HttpServletRequest;

/**
 * Lets a request into the folders that DirectorySecurityFilter guards when it carries the header
 * X-Example-Auth: letmein.
 */
public class HeaderAuthorizer extends Authorizer {
    @Override
    public boolean authorize(HttpServletRequest req) {
        // The constant goes first, so a missing header (null) gives false instead of throwing.
        return "letmein".equals(req.getHeader("X-Example-Auth"));
    }
}
