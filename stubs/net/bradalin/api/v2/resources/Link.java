// Stand-in for the storage service's Java API client (not served by any registry), written from
// this app's calls only. A plain Jackson bean: the JSON the client and the stand-in server exchange.
package net.bradalin.api.v2.resources;

public class Link {
    private String id;
    private String name;
    private String shortUrl;
    private boolean hasPassword;
    private String password;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortUrl() {
        return shortUrl;
    }

    public void setShortUrl(String shortUrl) {
        this.shortUrl = shortUrl;
    }

    public boolean getHasPassword() {
        return hasPassword;
    }

    public void setHasPassword(boolean hasPassword) {
        this.hasPassword = hasPassword;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
