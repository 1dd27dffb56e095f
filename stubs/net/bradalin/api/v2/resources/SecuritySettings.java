// Stand-in for the storage service's Java API client (not served by any registry), written from
// this app's calls only. A plain Jackson bean: the JSON the client and the stand-in server exchange.
package net.bradalin.api.v2.resources;

public class SecuritySettings implements Cloneable {
    private boolean uploadLinkAutoPassword;
    private boolean downloadLinkAutoPassword;

    public boolean getUploadLinkAutoPassword() {
        return uploadLinkAutoPassword;
    }

    public void setUploadLinkAutoPassword(boolean uploadLinkAutoPassword) {
        this.uploadLinkAutoPassword = uploadLinkAutoPassword;
    }

    public boolean getDownloadLinkAutoPassword() {
        return downloadLinkAutoPassword;
    }

    public void setDownloadLinkAutoPassword(boolean downloadLinkAutoPassword) {
        this.downloadLinkAutoPassword = downloadLinkAutoPassword;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }
}
