package me.weyye.hipermission;

/**
 * Stand-in for HiPermission's PermissionItem (not served by any registry): one permission with
 * the name and icon that the app gives it.
 */
public class PermissionItem {
    public String Permission;
    public String PermissionName;
    public int PermissionIconRes;

    public PermissionItem(String permission, String permissionName, int permissionIconRes) {
        this.Permission = permission;
        this.PermissionName = permissionName;
        this.PermissionIconRes = permissionIconRes;
    }
}
