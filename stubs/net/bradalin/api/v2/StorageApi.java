// Stand-in for the storage service's Java API client (not served by any registry), written from
// this app's calls only.
package net.bradalin.api.v2;

import java.io.InputStream;

import net.bradalin.api.v2.resources.Link;
import net.bradalin.api.v2.resources.Mount;
import net.bradalin.api.v2.resources.PathInfo;

/** The calls the app makes through this type; OAuthStorageApi implements them. */
public interface StorageApi {
    PathInfo getPathInfo(String mount, String path) throws StorageApiException;

    Mount createMount(String mount, String path, String name) throws StorageApiException;

    Link createLink(String mount, String path) throws StorageApiException;

    void deleteLink(String mount, String id) throws StorageApiException;

    Link createReceiver(String mount, String path) throws StorageApiException;

    void deleteReceiver(String mount, String id) throws StorageApiException;

    InputStream getProfilePicture(String userId) throws StorageApiException;
}
