/*
 * Holds the settings for reaching one server: address, port, display name and optional login name
 * and password. toContentValues stores these for persistence, and the database id is kept
 * alongside. getUrl and getHostRootUrl build the HTTP addresses, and getCredentials turns the
 * login pair into a cached credentials object for authenticated requests.
 */
package com.pelmeren.aimp.rc.settings.profiles;

import android.content.ContentValues;
import android.text.TextUtils;

import com.pelmeren.aimp.rc.remote.Controller;
import com.pelmeren.aimp.rc.remote.json.WrongCredentialsException;
import com.pelmeren.aimp.rc.settings.storage.ContentValuesInterface;

import org.apache.http.auth.UsernamePasswordCredentials;

/**
 * Network settings to connect to server
 */
public class ConnectionProfile implements ContentValuesInterface {

    /**
     * Port assumed for hosts found by a network scan.
     */
    public static final int DEFAULT_PORT = 3333;

    private String mIp;
    private int mPort;
    private String mName;
    private String mAuthName;
    private String mAuthPass;
    
    /**
     * Not written by toContentValues; callers set it through setDatabaseId.
     */
    private int mDatabaseId;

    /**
     * Lazily built from the name and password; both auth setters clear it so the next
     * getCredentials rebuilds it.
     */
    private UsernamePasswordCredentials mCredentials;

    /**
     * Not stored by toContentValues and not compared in equals.
     */
    protected Controller.AimpVersions mVersions;

    /**
     * Auth fields stay null here, so getCredentials throws until both are set.
     */
    public ConnectionProfile(String ip, int port, String name) {
        this.mIp = ip;
        this.mPort = port;
        this.mName = name;
    }

    public ConnectionProfile(String ip, int port, String name, String authName, String authPass) {
        this.mIp = ip;
        this.mPort = port;
        this.mName = name;
        this.mAuthName = authName;
        this.mAuthPass = authPass;
    }

    /**
     * The database id is copied too, so the copy refers to the same stored row; the credentials
     * cache starts empty and is rebuilt on demand.
     */
    public ConnectionProfile(ConnectionProfile profile) {
        this.mIp = profile.mIp;
        this.mPort = profile.mPort;
        this.mName = profile.mName;
        this.mAuthName = profile.mAuthName;
        this.mAuthPass = profile.mAuthPass;
        this.mDatabaseId = profile.mDatabaseId;
    }

    @Override
    public ContentValues toContentValues() {
        // Column names for the stored row; the database id and versions are not included.
        ContentValues cv = new ContentValues();
        cv.put("name", getName());
        cv.put("ip", getIp());
        cv.put("port", getPort());
        cv.put("auth_name", getAuthName());
        cv.put("auth_pass", getAuthPass());
        return cv;
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares only address, port and the two auth fields; name and database id are
        // ignored, so the same server saved under two names counts as equal.
        if (this == o) return true;
        if (!(o instanceof ConnectionProfile)) return false;

        ConnectionProfile profile = (ConnectionProfile) o;

        if (mPort != profile.mPort) return false;
        if (mAuthName != null ? !mAuthName.equals(profile.mAuthName) : profile.mAuthName != null)
            return false;
        if (mAuthPass != null ? !mAuthPass.equals(profile.mAuthPass) : profile.mAuthPass != null)
            return false;
        if (!mIp.equals(profile.mIp)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals so equal profiles hash alike; mIp is dereferenced here
        // and in equals, so it must not be null.
        int result = mIp.hashCode();
        result = 31 * result + mPort;
        result = 31 * result + (mAuthName != null ? mAuthName.hashCode() : 0);
        result = 31 * result + (mAuthPass != null ? mAuthPass.hashCode() : 0);
        return result;
    }

    public Controller.AimpVersions getVersions() {
        return mVersions;
    }

    public void setVersions(Controller.AimpVersions versions) {
        this.mVersions = versions;
    }

    public void setDatabaseId(int databaseId) {
        this.mDatabaseId = databaseId;
    }

    public int getDatabaseId() {
        return mDatabaseId;
    }

    public void setAuthName(String authName) {
        this.mAuthName = authName;
        this.mCredentials = null;
    }

    public void setAuthPass(String authPass) {
        this.mAuthPass = authPass;
        this.mCredentials = null;
    }

    public String getAuthName() {
        return mAuthName;
    }

    public String getAuthPass() {
        return mAuthPass;
    }

    public String getIp() {
        return mIp;
    }

    public void setIp(String ip) {
        this.mIp = ip;
    }

    public int getPort() {
        return mPort;
    }

    public void setPort(int port) {
        this.mPort = port;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getUrl() {
        return getHostRootUrl() + "RPC_JSON";
    }

    public String getHostRootUrl() {
        return "http://" + mIp + ":" + mPort + "/";
    }

    public UsernamePasswordCredentials getCredentials() {
        // A null or empty name or password throws WrongCredentialsException.
        if (TextUtils.isEmpty(mAuthName) || TextUtils.isEmpty(mAuthPass)) {
            throw new WrongCredentialsException();
        }
        try {
            // Built on first call and reused until the name or password changes.
            if (mCredentials == null) {
                mCredentials = new UsernamePasswordCredentials(mAuthName, mAuthPass);
            }
            return mCredentials;
        } catch (Exception e) {
            // Any failure while building the credentials is reported as the same exception.
            throw new WrongCredentialsException();
        }
    }
}
