// Stand-in for the storage service's Java API client (not served by any registry), written from
// this app's calls only. A plain Jackson bean: the JSON the client and the stand-in server exchange.
package net.bradalin.api.v2.resources;

public class UserInfo {
    private String id;
    private String email;
    private String formattedName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFormattedName() {
        return formattedName;
    }

    public void setFormattedName(String formattedName) {
        this.formattedName = formattedName;
    }
}
