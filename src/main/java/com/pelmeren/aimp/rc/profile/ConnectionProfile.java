/*
 * Holds one server endpoint with its display name, optional credentials, database row id and
 * runtime status. toContentValues maps it onto the prefTable columns that ProfileManager stores,
 * and getBaseUrl and getRpcUrl build the HTTP addresses from ip and port. Equality and hashing use
 * only ip, port and credentials, so name, row id and status do not affect them.
 */
package com.pelmeren.aimp.rc.profile;

import android.content.ContentValues;
import android.text.TextUtils;

import com.pelmeren.aimp.rc.api.AimpRemoteController.VersionInfo;
import com.pelmeren.aimp.rc.net.json.JsonRuntimeException;
import com.pelmeren.aimp.rc.misc.ContentValuesSource;

import java.io.Serializable;

import org.apache.http.auth.UsernamePasswordCredentials;

public class ConnectionProfile implements ContentValuesSource, Serializable {

    /**
     * -1 means the profile has no database row; ProfileManager sets the row id after an insert and
     * resets it to -1 on removal.
     */
    private int dbId = -1;
    protected String ip;
    private int port;
    protected String name;
    protected String username;
    protected String password;
    private ConnectionStatus connectionStatus = ConnectionStatus.UNKNOWN;
    private AuthStatus authStatus = AuthStatus.UNKNOWN;
    protected VersionInfo serverInfo;
    private boolean active;

    /**
     * A null argument leaves every field at its default: dbId -1, both statuses UNKNOWN, the rest
     * null or false. The serverInfo reference is shared with the source.
     */
    public ConnectionProfile(ConnectionProfile profile) {
        if (profile == null) {
            return;
        }
        ip = profile.ip;
        port = profile.port;
        name = profile.name;
        username = profile.username;
        password = profile.password;
        dbId = profile.dbId;
        serverInfo = profile.serverInfo;
        authStatus = profile.authStatus;
        connectionStatus = profile.connectionStatus;
        active = profile.active;
    }

    public enum AuthStatus {
        UNKNOWN, AUTH_OK, AUTH_FAILED, AUTH_NEEDED, AUTH_DISABLED
    }

    public enum ConnectionStatus {
        UNKNOWN, ONLINE, OFFLINE
    }

    /**
     * Statuses start UNKNOWN, dbId starts at -1 and the credentials are null.
     */
    public ConnectionProfile(String ip, int port, String name) {
        this.ip = ip;
        this.port = port;
        this.name = name;
    }

    public ConnectionProfile(String ip, int port, String name, String username, String password) {
        this.ip = ip;
        this.port = port;
        this.name = name;
        this.username = username;
        this.password = password;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("name", getName());
        cv.put("ip", getIp());
        cv.put("port", getPort());
        cv.put("auth_name", getUsername());
        cv.put("auth_pass", getPassword());
        return cv;
    }

    public boolean matches(String ip, int port) {
        // The ip comparison ignores case while equals does not, so "Host" matches "host" but the
        // two profiles are not equal. A null ip here throws NullPointerException.
        return this.ip.equalsIgnoreCase(ip) && this.port == port;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ConnectionProfile that = (ConnectionProfile) o;

        if (port != that.port) return false;
        if (username != null ? !username.equals(that.username) : that.username != null)
            return false;
        if (password != null ? !password.equals(that.password) : that.password != null)
            return false;
        return ip.equals(that.ip);
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals, so equal profiles hash alike; a null ip throws
        // NullPointerException.
        int result = ip.hashCode();
        result = 31 * result + port;
        result = 31 * result + (username != null ? username.hashCode() : 0);
        result = 31 * result + (password != null ? password.hashCode() : 0);

        return result;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("ConnectionProfile{");
        sb.append("Username='").append(username).append('\'');
        sb.append(", Pass='").append(password).append('\'');
        sb.append(", Ip='").append(ip).append('\'');
        sb.append(", ConnectionStatus=").append(connectionStatus);
        sb.append(", AuthorizationStatus=").append(authStatus);
        sb.append('}');
        return sb.toString();
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public VersionInfo getServerInfo() {
        return serverInfo;
    }

    public void setServerInfo(VersionInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public int getDbId() {
        return dbId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public AuthStatus getAuthStatus() {
        return authStatus;
    }

    public void setAuthStatus(AuthStatus authStatus) {
        this.authStatus = authStatus;
    }

    public void setConnectionStatus(ConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getName() {
        return name;
    }

    /**
     * The host name is the ip field itself, with no lookup.
     */
    public String getHostName() {
        return ip;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRpcUrl() {
        return getBaseUrl() + "RPC_JSON";
    }

    public String getBaseUrl() {
        return buildBaseUrl(ip, port);
    }

    public static String buildBaseUrl(String ip, int port) {
        // Always http, with a trailing slash so that paths such as RPC_JSON can be appended
        // directly.
        return "http://" + ip + ":" + port + "/";
    }

    public UsernamePasswordCredentials getCredentials() {
        // Both username and password must be non-empty, otherwise JsonRuntimeException is thrown;
        // any exception from building the credentials is rethrown the same way, without the
        // original cause.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            throw new JsonRuntimeException();
        }
        try {
            return new UsernamePasswordCredentials(username, password);
        } catch (Exception e) {
            throw new JsonRuntimeException();
        }
    }
}
