package com.yd.anface.bean;

/**
 * 登录用户: the token that the login gives, kept by AppConFileUtil field by field.
 */
public class User {

    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
