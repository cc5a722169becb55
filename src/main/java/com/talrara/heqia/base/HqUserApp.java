package com.talrara.heqia.base;

/**
 * An app installed to the user's account (Application/GetUserApplications), with the user's own
 * account for that app. Travels as the Serializable intent extra "app".
 */
public class HqUserApp extends HqObject {
    private HqAppBase Application;
    /**
     * The user's name and password at the app, filled into the {user} and {token} placeholders of
     * the app's background task URL.
     */
    private String UserName;
    private String Password;
    private String Badge;

    public HqUserApp() {
        this.UserName = "";
        this.Password = "";
        this.Badge = "";
    }

    public final HqAppBase getApplication() {
        return this.Application;
    }

    public final void setApplication(HqAppBase application) {
        this.Application = application;
    }

    /**
     * The application's ID. The platform's own entry has ID 0.
     */
    public final int getAppId() {
        return this.Application != null ? this.Application.getID() : 0;
    }

    /**
     * The application's identify, the id that app events and options are sent under.
     */
    public final String getAppIdentify() {
        return this.Application != null ? this.Application.getIdentify() : "";
    }

    public final String getUserName() {
        return this.UserName;
    }

    public final String getPassword() {
        return this.Password;
    }

    public final String getBadge() {
        return this.Badge;
    }

    public final void setBadge(String str) {
        this.Badge = str;
    }
}
