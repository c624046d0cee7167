package com.yd.anface.application;

/**
 * 版本更新信息, as the update page answers it.
 */
public class AppUpdateInfo {

    /**
     * num : 版本号
     * intro : 版本名称
     * url : 下载地址
     * content : 更新内容
     * force_update : 1 强制更新
     */
    private int num;
    private String intro;
    private String url;
    private String content;
    private String force_update;

    public int getNum() {
        return num;
    }

    public String getIntro() {
        return intro;
    }

    public String getUrl() {
        return url;
    }

    public String getContent() {
        return content;
    }

    public String getForce_update() {
        return force_update;
    }
}
