// Stand-in for the storage service's Java API client (not served by any registry), written from
// this app's calls only. The routes it calls are served by the stand-in server (stub/server).
package net.bradalin.api.v2;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import net.bradalin.api.v2.resources.Bookmark;
import net.bradalin.api.v2.resources.ConnectionList;
import net.bradalin.api.v2.resources.File;
import net.bradalin.api.v2.resources.Hit;
import net.bradalin.api.v2.resources.Link;
import net.bradalin.api.v2.resources.Mount;
import net.bradalin.api.v2.resources.PathInfo;
import net.bradalin.api.v2.resources.Permissions;
import net.bradalin.api.v2.resources.SecuritySettings;
import net.bradalin.api.v2.resources.User;
import net.bradalin.api.v2.resources.UserInfo;
import net.bradalin.api.v2.transfer.ProgressListener;
import net.bradalin.api.v2.transfer.upload.UploadData;
import net.bradalin.api.v2.transfer.upload.UploadOptions;

import org.restlet.Client;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.CharacterSet;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.representation.OutputRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.ResourceException;

/**
 * The service's API over the app's Restlet Client, authorised by an OAuth bearer token got with
 * an authorization code or a refresh token.
 */
public class OAuthStorageApi implements StorageApi {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** Tokens of the OAuth token route. */
    public static class OAuthToken {
        public String access;
        public String refresh;
    }

    private final String url;
    private final Client client;
    private String clientId;
    private String clientSecret;
    private volatile String access;
    private volatile StorageApiExceptionHandler handler;

    public OAuthStorageApi(String url, Client client) {
        this.url = url;
        this.client = client;
    }

    public void setClientCredentials(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public void setExceptionHandler(StorageApiExceptionHandler handler) {
        this.handler = handler;
    }

    // OAuth

    public OAuthToken setOAuthCode(String code, String redirectUri) throws StorageApiException {
        Form form = new Form();
        form.add("grant_type", "authorization_code");
        form.add("code", code);
        form.add("redirect_uri", redirectUri);
        return token(form);
    }

    public OAuthToken setOAuthRefreshToken(String refreshToken) throws StorageApiException {
        Form form = new Form();
        form.add("grant_type", "refresh_token");
        form.add("refresh_token", refreshToken);
        return token(form);
    }

    private OAuthToken token(Form form) throws StorageApiException {
        form.add("client_id", clientId);
        form.add("client_secret", clientSecret);
        access = null;
        OAuthToken token = json(call(Method.POST, url + "/oauth2/token", form.getWebRepresentation()),
                MAPPER.constructType(OAuthToken.class));
        access = token.access;
        return token;
    }

    public void clearOAuthTokens() {
        access = null;
    }

    public String getOAuthAccessToken() {
        return access;
    }

    // user

    public UserInfo getUserInfo() throws StorageApiException {
        return json(call(Method.GET, api("/user"), null), MAPPER.constructType(UserInfo.class));
    }

    public HashMap getAppConfig() throws StorageApiException {
        return json(call(Method.GET, api("/user/config"), null), MAPPER.constructType(HashMap.class));
    }

    public SecuritySettings getSecuritySettings() throws StorageApiException {
        return json(call(Method.GET, api("/user/security"), null), MAPPER.constructType(SecuritySettings.class));
    }

    public void updateSecuritySettings(SecuritySettings settings) throws StorageApiException {
        release(call(Method.PUT, api("/user/security"), body(settings)));
    }

    public ConnectionList getUserConnections() throws StorageApiException {
        return json(call(Method.GET, api("/user/connections"), null), MAPPER.constructType(ConnectionList.class));
    }

    @Override
    public InputStream getProfilePicture(String userId) throws StorageApiException {
        return stream(call(Method.GET, api("/users/" + enc(userId) + "/picture"), null));
    }

    // mounts and participants

    public List<Mount> getMounts() throws StorageApiException {
        return json(call(Method.GET, api("/mounts"), null), listOf(Mount.class));
    }

    public Mount getMount(String mount) throws StorageApiException {
        return json(call(Method.GET, mountApi(mount, ""), null), MAPPER.constructType(Mount.class));
    }

    @Override
    public Mount createMount(String mount, String path, String name) throws StorageApiException {
        return json(call(Method.POST, api("/mounts"), null, "mount", mount, "path", path, "name", name),
                MAPPER.constructType(Mount.class));
    }

    public User addUserToMount(String mount, String email, Permissions permissions) throws StorageApiException {
        return json(call(Method.PUT, mountApi(mount, "/users"), body(permissions), "email", email),
                MAPPER.constructType(User.class));
    }

    public void updateMountUser(String mount, String userId, Permissions permissions) throws StorageApiException {
        release(call(Method.PUT, mountApi(mount, "/users/" + enc(userId)), body(permissions)));
    }

    public void deleteMountUser(String mount, String userId) throws StorageApiException {
        release(call(Method.DELETE, mountApi(mount, "/users/" + enc(userId)), null));
    }

    public void updateMountGroup(String mount, String groupId, Permissions permissions) throws StorageApiException {
        release(call(Method.PUT, mountApi(mount, "/groups/" + enc(groupId)), body(permissions)));
    }

    public void deleteMountGroup(String mount, String groupId) throws StorageApiException {
        release(call(Method.DELETE, mountApi(mount, "/groups/" + enc(groupId)), null));
    }

    // files

    @Override
    public PathInfo getPathInfo(String mount, String path) throws StorageApiException {
        return json(call(Method.GET, mountApi(mount, "/files"), null, "path", path),
                MAPPER.constructType(PathInfo.class));
    }

    public List<File> listFiles(String mount, String path) throws StorageApiException {
        return getPathInfo(mount, path).getFiles();
    }

    public File getFileInfo(String mount, String path) throws StorageApiException {
        return getPathInfo(mount, path).getFile();
    }

    public void createFolder(String mount, String path, String name) throws StorageApiException {
        release(call(Method.POST, mountApi(mount, "/folders"), null, "path", path, "name", name));
    }

    public void removePath(String mount, String path) throws StorageApiException {
        release(call(Method.DELETE, mountApi(mount, "/files"), null, "path", path));
    }

    public void renamePath(String mount, String path, String name) throws StorageApiException {
        release(call(Method.POST, mountApi(mount, "/rename"), null, "path", path, "name", name));
    }

    public void copyPath(String mount, String path, String toMount, String toPath) throws StorageApiException {
        release(call(Method.POST, mountApi(mount, "/copy"), null, "path", path, "toMount", toMount, "toPath", toPath));
    }

    public void movePath(String mount, String path, String toMount, String toPath) throws StorageApiException {
        release(call(Method.POST, mountApi(mount, "/move"), null, "path", path, "toMount", toMount, "toPath", toPath));
    }

    // transfers

    public int filesUpload(String mount, String path, UploadData data, ProgressListener listener)
            throws StorageApiException {
        return filesUpload(mount, path, data, listener, new UploadOptions());
    }

    /**
     * Streams data into folder path as data.getName(). Returns the HTTP status; throws on a
     * connector error, on 401 and when the listener cancels.
     */
    public int filesUpload(String mount, String path, final UploadData data, final ProgressListener listener,
            UploadOptions options) throws StorageApiException {
        Representation body = new OutputRepresentation(MediaType.valueOf(data.getMimeType()), data.getSize()) {
            @Override
            public void write(OutputStream out) throws IOException {
                try (InputStream in = data.getInputStream()) {
                    copy(in, out, getSize(), listener);
                }
            }
        };
        Response response = send(Method.PUT, mountApi(mount, "/content"), body, "path", path,
                "name", data.getName(), "overwrite", String.valueOf(options.overwrite));
        if (listener.isCanceled()) {
            release(response);
            throw new StorageApiException("Upload canceled.", 0, null);
        }
        int status = response.getStatus().getCode();
        if (status == 401 || response.getStatus().isConnectorError()) {
            check(response);
        }
        release(response);
        return status;
    }

    /** A path with a trailing slash is a folder: it comes as a zip archive, written as "<folder name>.zip". */
    public String filesDownload(String mount, String path, String folder, ProgressListener listener)
            throws StorageApiException {
        String name = path.replaceAll("/+$", "");
        name = name.substring(name.lastIndexOf('/') + 1) + (name.length() < path.length() ? ".zip" : "");
        return filesDownload(mount, path, folder, listener, null, name);
    }

    /**
     * Writes the file (or, with thumbSize, its thumbnail) to folder/name; returns that path.
     */
    public String filesDownload(String mount, String path, String folder, ProgressListener listener,
            String thumbSize, String name) throws StorageApiException {
        Response response = call(Method.GET, mountApi(mount, "/content"), null, "path", path, "thumb", thumbSize);
        java.io.File file = new java.io.File(folder, name);
        Representation entity = response.getEntity();
        try (InputStream in = entity.isEmpty() ? new ByteArrayInputStream(new byte[0]) : entity.getStream();
                OutputStream out = new FileOutputStream(file)) {
            copy(in, out, entity.getSize(), listener);
        } catch (IOException ex) {
            file.delete();
            throw new StorageApiException("Download of " + mount + ":" + path + " failed.", 0, ex);
        }
        return file.getPath();
    }

    /** A URL of the file that opens without the bearer token (a ticket the server issues). */
    public String getDownloadURL(String mount, String path) throws StorageApiException {
        Response response = call(Method.POST, mountApi(mount, "/tickets"), null, "path", path);
        try {
            return api("/tickets/" + enc(response.getEntity().getText().trim()));
        } catch (IOException ex) {
            throw new StorageApiException("Bad answer.", 0, ex);
        } finally {
            release(response);
        }
    }

    // bookmarks

    public List<Bookmark> getBookmarks() throws StorageApiException {
        return json(call(Method.GET, api("/bookmarks"), null), listOf(Bookmark.class));
    }

    public void addBookmark(String mount, String path, String name) throws StorageApiException {
        release(call(Method.POST, mountApi(mount, "/bookmarks"), null, "path", path, "name", name));
    }

    public void deleteBookmark(String mount, String path) throws StorageApiException {
        release(call(Method.DELETE, mountApi(mount, "/bookmarks"), null, "path", path));
    }

    // links

    @Override
    public Link createLink(String mount, String path) throws StorageApiException {
        return json(call(Method.POST, mountApi(mount, "/links"), null, "path", path), MAPPER.constructType(Link.class));
    }

    @Override
    public void deleteLink(String mount, String id) throws StorageApiException {
        release(call(Method.DELETE, mountApi(mount, "/links/" + enc(id)), null));
    }

    @Override
    public Link createReceiver(String mount, String path) throws StorageApiException {
        return json(call(Method.POST, mountApi(mount, "/receivers"), null, "path", path),
                MAPPER.constructType(Link.class));
    }

    @Override
    public void deleteReceiver(String mount, String id) throws StorageApiException {
        release(call(Method.DELETE, mountApi(mount, "/receivers/" + enc(id)), null));
    }

    // search

    public List<Hit> search(String query) throws StorageApiException {
        return search(query, null, null);
    }

    public List<Hit> search(String query, String mount, String path) throws StorageApiException {
        return json(call(Method.GET, api("/search"), null, "query", query, "mount", mount, "path", path),
                listOf(Hit.class));
    }

    // requests

    private String api(String route) {
        return url + "/api/v2" + route;
    }

    private String mountApi(String mount, String route) {
        return api("/mounts/" + enc(mount) + route);
    }

    private static String enc(String segment) {
        return Reference.encode(segment);
    }

    private static JavaType listOf(Class<?> type) {
        return MAPPER.getTypeFactory().constructCollectionType(List.class, type);
    }

    private static Representation body(Object bean) throws StorageApiException {
        try {
            return new StringRepresentation(MAPPER.writeValueAsString(bean), MediaType.APPLICATION_JSON, null,
                    CharacterSet.UTF_8);
        } catch (IOException ex) {
            throw new StorageApiException("Bad request body.", 0, ex);
        }
    }

    /** Sends a request (query given as name, value pairs; null values left out) with the bearer token. */
    private Response send(Method method, String uri, Representation body, String... query) {
        Reference ref = new Reference(uri);
        for (int i = 0; i + 1 < query.length; i += 2) {
            if (query[i + 1] != null) {
                ref.addQueryParameter(query[i], query[i + 1]);
            }
        }
        Request request = new Request(method, ref, body);
        String token = access;
        if (token != null) {
            ChallengeResponse challenge = new ChallengeResponse(ChallengeScheme.HTTP_OAUTH_BEARER);
            challenge.setSecret(token);
            request.setChallengeResponse(challenge);
        }
        return client.handle(request);
    }

    private Response call(Method method, String uri, Representation body, String... query)
            throws StorageApiException {
        return check(send(method, uri, body, query));
    }

    /** Passes a successful response; else offers the failure to the handler and throws. */
    private Response check(Response response) throws StorageApiException {
        if (response.getStatus().isSuccess()) {
            return response;
        }
        release(response);
        ResourceException ex = new ResourceException(response.getStatus());
        StorageApiExceptionHandler h = handler;
        if (h != null) {
            h.handle(ex);
        }
        throw new StorageApiException(ex.getMessage(), response.getStatus().getCode(), ex);
    }

    private static <T> T json(Response response, JavaType type) throws StorageApiException {
        try (InputStream in = stream(response)) {
            return MAPPER.readValue(in, type);
        } catch (IOException ex) {
            throw new StorageApiException("Bad answer.", 0, ex);
        }
    }

    private static InputStream stream(Response response) throws StorageApiException {
        try {
            return response.getEntity().getStream();
        } catch (IOException ex) {
            throw new StorageApiException("Bad answer.", 0, ex);
        }
    }

    private static void release(Response response) {
        if (response.getEntity() != null) {
            response.getEntity().release();
        }
    }

    /** Copies in to out, telling listener; stops with an IOException when it cancels. */
    private static void copy(InputStream in, OutputStream out, long total, ProgressListener listener)
            throws IOException {
        listener.setTotal(total);
        byte[] buf = new byte[16384];
        long done = 0;
        for (int n; (n = in.read(buf)) != -1;) {
            if (listener.isCanceled()) {
                throw new IOException("Transfer canceled.");
            }
            out.write(buf, 0, n);
            done += n;
            listener.transferred(done);
        }
    }
}
