package me.weyye.hipermission;

/**
 * Stand-in for HiPermission's PermissionCallback (not served by any registry).
 */
public interface PermissionCallback {
    /** 有权限被拒绝 */
    void onClose();

    /** 所有权限都已允许 */
    void onFinish();

    void onDeny(String permission, int position);

    void onGuarantee(String permission, int position);
}
