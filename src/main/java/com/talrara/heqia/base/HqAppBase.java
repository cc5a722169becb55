/*
 * Describes one app as a mutable record covering its identity, display data, the base and start
 * URLs it is reached through, and an optional background task URL with an enable flag. Both
 * constructors give every String field a non-null default, and the int fields and the flag keep
 * the Java defaults of 0 and false. It extends HqObject, so callers can turn chosen fields into
 * JSON through ToJsonObject. That method looks fields up by their declared names, such as
 * "BaseUrl", so renaming a field here changes what that JSON holds.
 */
package com.talrara.heqia.base;

public class HqAppBase extends HqObject {
    private int AppStatus;
    private int AppType;
    private boolean BackgroundTaskEnabled;
    private String BackgroundTaskUrl;
    private String BaseUrl;
    private int Category;
    private String Desc;
    /**
     * ID is public as well as having getID and setID, so code can change it directly without going
     * through the setter.
     */
    public int ID;
    private String Icon;
    private String Identify;
    private int Market;
    private String Name;
    private String PackageId;
    private String StartUrl;
    private int Status;
    private String SupportedFileTypes;
    private int Type;
    private String Version;

    /**
     * Applies the same defaults as the no-argument constructor, then overwrites ID and Name.
     * Passing null for name leaves Name null instead of the empty default.
     */
    public HqAppBase(int iD, String name) {
        this.Name = "";
        this.Icon = "";
        // StartUrl defaults to "/" and BaseUrl to a fixed vendor URL, so an app whose data never
        // sets them still returns non-empty values for both.
        this.StartUrl = "/";
        this.BaseUrl = "https://www.vendor.example";
        this.Identify = "";
        this.Desc = "";
        this.PackageId = "";
        this.Version = "";
        this.BackgroundTaskUrl = "";
        this.SupportedFileTypes = "";
        this.ID = iD;
        this.Name = name;
    }

    public final int getAppStatus() {
        return this.AppStatus;
    }

    public final int getAppType() {
        return this.AppType;
    }

    /**
     * False until setBackgroundTaskEnabled is called. The flag is stored separately from
     * BackgroundTaskUrl, which can be set while this stays false.
     */
    public final boolean getBackgroundTaskEnabled() {
        return this.BackgroundTaskEnabled;
    }

    public final String getBackgroundTaskUrl() {
        return this.BackgroundTaskUrl;
    }

    public final String getBaseUrl() {
        return this.BaseUrl;
    }

    public final int getCategory() {
        return this.Category;
    }

    public final String getDesc() {
        return this.Desc;
    }

    public final int getID() {
        return this.ID;
    }

    public final String getIcon() {
        return this.Icon;
    }

    public final String getIdentify() {
        return this.Identify;
    }

    public final int getMarket() {
        return this.Market;
    }

    public final String getName() {
        return this.Name;
    }

    public final String getPackageId() {
        return this.PackageId;
    }

    public final String getStartUrl() {
        return this.StartUrl;
    }

    public final int getStatus() {
        return this.Status;
    }

    public final String getSupportedFileTypes() {
        return this.SupportedFileTypes;
    }

    public final int getType() {
        return this.Type;
    }

    public final String getVersion() {
        return this.Version;
    }

    public final void setAppStatus(int i) {
        this.AppStatus = i;
    }

    public final void setAppType(int i) {
        this.AppType = i;
    }

    public final void setBackgroundTaskEnabled(boolean z) {
        this.BackgroundTaskEnabled = z;
    }

    public final void setBackgroundTaskUrl(String str) {
        this.BackgroundTaskUrl = str;
    }

    public final void setBaseUrl(String str) {
        this.BaseUrl = str;
    }

    public final void setCategory(int i) {
        this.Category = i;
    }

    public final void setDesc(String str) {
        this.Desc = str;
    }

    public final void setID(int i) {
        this.ID = i;
    }

    public final void setIcon(String str) {
        this.Icon = str;
    }

    public final void setIdentify(String str) {
        this.Identify = str;
    }

    public final void setMarket(int i) {
        this.Market = i;
    }

    public final void setName(String str) {
        this.Name = str;
    }

    public final void setPackageId(String str) {
        this.PackageId = str;
    }

    public final void setStartUrl(String str) {
        this.StartUrl = str;
    }

    public final void setStatus(int i) {
        this.Status = i;
    }

    public final void setSupportedFileTypes(String str) {
        this.SupportedFileTypes = str;
    }

    public final void setType(int i) {
        this.Type = i;
    }

    public final void setVersion(String str) {
        this.Version = str;
    }

    /**
     * Leaves ID at 0 and Name empty. These defaults are repeated in the two-argument constructor,
     * so the two lists must be kept in step when a field is added.
     */
    public HqAppBase() {
        this.Name = "";
        this.Icon = "";
        this.StartUrl = "/";
        this.BaseUrl = "https://www.vendor.example";
        this.Identify = "";
        this.Desc = "";
        this.PackageId = "";
        this.Version = "";
        this.BackgroundTaskUrl = "";
        this.SupportedFileTypes = "";
    }
}
