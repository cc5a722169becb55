/*
 * Holds product-wide settings: identity and version text, help and feedback URLs, licensing text,
 * banner and icon, and feature flags for chat and registration. It also has three nested records,
 * for an app store ad, a message server and a splash screen. The nested classes are non-static
 * inner classes, so each instance must be created from an existing HqProduct, as in product.new
 * HqSplash(). Unlike most types here, this class does not extend HqObject and is not Serializable.
 */
package com.talrara.heqia.base;

public final class HqProduct {
    /**
     * AppStoreAd, MsgServer and Splash are not created by the constructor and stay null until they
     * are set.
     */
    private HqAd AppStoreAd;
    private String Banner;
    private String Build;
    private boolean ChatEnabled;
    private String Copyright;
    private String FeedBackUrl;
    private String HelpUrl;
    /**
     * ID, Icon, Product and Version are public and also have accessors.
     */
    public String ID;
    public String Icon;
    private String LicensedTo;
    private HqMsgServer MsgServer;
    public String Product;
    private boolean RegisterEnabled;
    private HqSplash Splash;
    public String Version;

    /**
     * Holds an ad for the app store with an image, a link and a title, each empty by default.
     * Because it is an inner class, each instance keeps a reference to its enclosing HqProduct.
     */
    public final class HqAd {
        private String Image = "";
        private String Link = "";
        private String Title = "";

        public final String getImage() {
            return this.Image;
        }

        public final String getLink() {
            return this.Link;
        }

        public final String getTitle() {
            return this.Title;
        }

        public final void setImage(String str) {
            this.Image = str;
        }

        public final void setLink(String str) {
            this.Link = str;
        }

        public final void setTitle(String str) {
            this.Title = str;
        }
    }

    /**
     * Holds connection details for a message server. It has a built-in domain, IP and port that
     * stay in effect until the setters replace them, and ResServer starts empty.
     */
    public final class HqMsgServer {
        private String Domain = "msgserver.example";
        private String IP = "192.168.1.5";
        /**
         * Port is an int that defaults to 2222. setPort does no range check, so any int, including
         * a negative value, is stored.
         */
        private int Port = 2222;
        private String ResServer = "";

        public final String getDomain() {
            return this.Domain;
        }

        public final String getIP() {
            return this.IP;
        }

        public final int getPort() {
            return this.Port;
        }

        public final String getResServer() {
            return this.ResServer;
        }

        public final void setDomain(String str) {
            this.Domain = str;
        }

        public final void setIP(String str) {
            this.IP = str;
        }

        public final void setPort(int i) {
            this.Port = i;
        }

        public final void setResServer(String str) {
            this.ResServer = str;
        }
    }

    /**
     * Holds splash screen data: a file reference and an expiry, both kept as plain text and empty
     * by default, with no parsing or validation here.
     */
    public final class HqSplash {
        private String Expired = "";
        private String File = "";

        public final String getExpired() {
            return this.Expired;
        }

        public final String getFile() {
            return this.File;
        }

        public final void setExpired(String str) {
            this.Expired = str;
        }

        public final void setFile(String str) {
            this.File = str;
        }
    }

    public final HqAd getAppStoreAd() {
        return this.AppStoreAd;
    }

    public final String getBanner() {
        return this.Banner;
    }

    public final String getBuild() {
        return this.Build;
    }

    /**
     * True by default, because the constructor sets it, rather than the false a bare boolean field
     * would have.
     */
    public final boolean getChatEnabled() {
        return this.ChatEnabled;
    }

    public final String getCopyright() {
        return this.Copyright;
    }

    public final String getFeedBackUrl() {
        return this.FeedBackUrl;
    }

    public final String getHelpUrl() {
        return this.HelpUrl;
    }

    public final String getID() {
        return this.ID;
    }

    public final String getIcon() {
        return this.Icon;
    }

    public final String getLicensedTo() {
        return this.LicensedTo;
    }

    public final HqMsgServer getMsgServer() {
        return this.MsgServer;
    }

    public final String getProduct() {
        return this.Product;
    }

    public final boolean getRegisterEnabled() {
        return this.RegisterEnabled;
    }

    public final HqSplash getSplash() {
        return this.Splash;
    }

    public final String getVersion() {
        return this.Version;
    }

    public final void setAppStoreAd(HqAd hqAd) {
        this.AppStoreAd = hqAd;
    }

    public final void setBanner(String str) {
        this.Banner = str;
    }

    public final void setBuild(String str) {
        this.Build = str;
    }

    public final void setChatEnabled(boolean z) {
        this.ChatEnabled = z;
    }

    public final void setCopyright(String str) {
        this.Copyright = str;
    }

    public final void setFeedBackUrl(String str) {
        this.FeedBackUrl = str;
    }

    public final void setHelpUrl(String str) {
        this.HelpUrl = str;
    }

    public final void setID(String str) {
        this.ID = str;
    }

    public final void setIcon(String str) {
        this.Icon = str;
    }

    public final void setLicensedTo(String str) {
        this.LicensedTo = str;
    }

    public final void setMsgServer(HqMsgServer hqMsgServer) {
        this.MsgServer = hqMsgServer;
    }

    public final void setProduct(String str) {
        this.Product = str;
    }

    public final void setRegisterEnabled(boolean z) {
        this.RegisterEnabled = z;
    }

    public final void setSplash(HqSplash hqSplash) {
        this.Splash = hqSplash;
    }

    public final void setVersion(String str) {
        this.Version = str;
    }

    /**
     * Every String field of the outer class gets an empty default, and both feature flags start
     * true. So chat and registration are enabled unless the setters turn them off.
     */
    public HqProduct() {
        this.ID = "";
        this.Build = "";
        this.Copyright = "";
        this.FeedBackUrl = "";
        this.HelpUrl = "";
        this.LicensedTo = "";
        this.Version = "";
        this.Product = "";
        this.Icon = "";
        this.Banner = "";
        this.ChatEnabled = true;
        this.RegisterEnabled = true;
    }
}
