/*
 * Version name and download URL read from the app record; either may be null.
 */
package unnamed;

public final class UpdateInfo {
    public String versionName;
    public String downloadUrl;
}
