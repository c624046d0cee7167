/*
 * Holds fixed request addresses. Each API address is the server base plus a path ending in "?", so
 * callers can append query parameters directly. The update check uses a separate host, and
 * APP_TYPE is kept as a string.
 */
package com.yd.anface.util;

public class UrlPath {
    // 服务器地址
    public static final String SERVER_URL = "https://server.example/";
    // 登录
    public static final String LOGIN_URL = SERVER_URL + "API_2/Login.aspx?";
    // 获取用户注册信息
    public static final String USER_INFO_URL = SERVER_URL + "API_2/User_Info.aspx?";
    // 编辑修改用户信息
    public static final String USER_USER_EDIT_URL = SERVER_URL + "API_2/User_InfoEdit.aspx?";
    // 上传单个文件
    public static final String UPLOAD_FILE_URL = SERVER_URL + "API_2/UploadFile.aspx?";
    // 获取ERP楼盘列表
    public static final String ERP_USER_SEARCH_URL = SERVER_URL + "API_2/ERPUser_Search.aspx?";
    // 获取楼盘经理
    public static final String MANAGER_USER_URL = SERVER_URL + "API_2/ManagerUser_Search.aspx?";
    // 升级更新
    public static final String APP_CHECK_UPDATE_URL = "https://updates.example/pages/appedition_view.aspx?";
    //apptype
    public static final String APP_TYPE = "34";
}
