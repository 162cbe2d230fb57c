/*
 * Sends JSON-RPC 2.0 calls as HTTP POSTs to the profile's RPC URL and returns the reply's "result"
 * member. invokeForObject and invokeForArray go through invoke, which runs executeRpc, parses the
 * body and raises JsonException for a non-null "error". Digest authentication is shared through a
 * static per-host cache. The target strategy stores the scheme after a successful challenge and
 * clears it on failure. The request interceptor preloads a cached scheme, so later requests from
 * any instance send credentials without first getting a 401.
 */
package com.pelmeren.aimp.rc.api;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.pelmeren.aimp.rc.net.json.JsonEntity;
import com.pelmeren.aimp.rc.net.json.JsonException;
import com.pelmeren.aimp.rc.net.json.JsonRuntimeException;
import com.pelmeren.aimp.rc.profile.ConnectionProfile;

import lombok.SneakyThrows;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonRpcClient {
    protected static final String TAG = "h";
    /**
     * Static, so every instance talking to the same host reuses one Digest scheme.
     */
    private static final AuthCache authCache = new AuthCache();

    protected ConnectionProfile settings;
    private URL url;
    /**
     * The request abort() cancels; executeRpc sends it only when createRequestPerCall is false.
     */
    private org.apache.http.client.methods.HttpPost request;
    private org.apache.http.impl.client.CloseableHttpClient httpClient;
    private boolean createRequestPerCall = true;
    /**
     * The timeout applies to both connecting and reading; 0 means no limit.
     */
    private JsonRpcClient(ConnectionProfile settings, int timeout) {
        setSettings(settings);
        org.apache.http.client.config.RequestConfig requestConfig =
            org.apache.http.client.config.RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build();
        // Plain http only: the default registry's SSL factory clashes with the platform's own
        // org.apache.http.conn.ssl classes.
        httpClient = org.apache.http.impl.client.HttpClientBuilder.create().setConnectionManager(new PoolingHttpClientConnectionManager(
                org.apache.http.config.RegistryBuilder.<org.apache.http.conn.socket.ConnectionSocketFactory>create()
                        .register("http", org.apache.http.conn.socket.PlainConnectionSocketFactory.getSocketFactory()).build()))
                      .setDefaultRequestConfig(requestConfig)
                .addInterceptorLast(new CredentialsInterceptor())
                      .setTargetAuthenticationStrategy(new AuthResponseHandler()).build();
    }

    /**
     * Aborts only the stored request. It can cancel a running call only after
     * setCreateRequestPerCall(false), since per-call requests are separate objects.
     */
    public void abort() {
        request.abort();
    }

    /**
     * Replaces the stored request and the URL whose host keys the auth cache; a malformed RPC URL
     * is rethrown unchecked.
     */
    public void setSettings(ConnectionProfile settings) {
        this.settings = settings;
        this.request = createRequest();
        try {
            this.url = new URL(settings.getRpcUrl());
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    private org.apache.http.client.methods.HttpPost createRequest() {
        return new org.apache.http.client.methods.HttpPost(settings.getRpcUrl());
    }

    /**
     * Turning sharing on builds a fresh request, so a previously aborted one is not reused.
     */
    public void setCreateRequestPerCall(boolean createPerCall) {
        this.createRequestPerCall = createPerCall;
        if (!this.createRequestPerCall) request = createRequest();
    }

    /**
     * Builds a Digest Authorization header for the given request from the cached scheme. Returns
     * null when nothing is cached for the host or the scheme cannot authenticate.
     */
    public Header createAuthHeader(HttpRequest request) {
        org.apache.http.impl.auth.DigestScheme auth = getCachedAuth();
        if (auth != null) {
            try {
                return auth.authenticate(settings.getCredentials(), request, null);
            } catch (AuthenticationException ex) {

            }
        }
        return null;
    }

    public org.apache.http.client.methods.CloseableHttpResponse executeGet(String url) {
        return execute(new org.apache.http.client.methods.HttpGet(url));
    }

    @SneakyThrows
    public org.apache.http.client.methods.CloseableHttpResponse execute(HttpUriRequest request) {
        return httpClient.execute(request);
    }

    private org.apache.http.impl.auth.DigestScheme getCachedAuth() {
        return authCache.loadAuth(url);
    }

    private void cacheAuth(org.apache.http.impl.auth.DigestScheme auth) {
        authCache.storeAuth(url, auth);
    }

    /**
     * Shuts down the pooled connections; the client cannot send after this.
     */
    public void shutdown() {
        httpClient.getConnectionManager().shutdown();
    }

    /**
     * Returns the whole reply envelope. Callers pick out "result", so a reply without it throws
     * JSONException there.
     */
    private JSONObject invoke(String method, JSONObject params)
        throws JsonException, JSONException {
        String response = executeRpc(method, params);
        JSONObject result = new JSONObject(response);
        checkError(result);
        return result;
    }

    @SneakyThrows
    private String executeRpc(String method, JSONObject params) {
        try {
            JSONObject data = buildRequest(method, params);
            // A fresh request per call unless sharing is on. The entity is replaced each time, so
            // a shared request carries only the current call's body.
            org.apache.http.client.methods.HttpPost rpcRequest = createRequestPerCall ? createRequest() : request;
            rpcRequest.setEntity(new JsonEntity(data));
            return httpClient.execute(rpcRequest, new ResponseStringHandler());
        } catch (HttpResponseException e) {
            // A 401 becomes AuthenticationException, which LifecycleTask.showError recognises.
            // @SneakyThrows lets it out undeclared.
            if (e.getStatusCode() == 401) {
                throw new AuthenticationException(e.getMessage());
            } else {
                throw e;
            }
        }

    }

    /**
     * Sends the same request as a call but discards the reply body; transport and HTTP errors
     * still propagate.
     */
    public void sendNotification(String method, JSONObject params) {
        executeRpc(method, params);
    }

    public JSONArray invokeForArray(String method, JSONObject params)
        throws JsonException, JSONException {
        JSONObject result = invoke(method, params);
        return result.getJSONArray("result");
    }

    public JSONObject invokeForObject(String method, JSONObject params)
        throws JsonException, JSONException {
        JSONObject result = invoke(method, params);
        return result.getJSONObject("result");
    }

    public static JsonRpcClient create(ConnectionProfile settings, int timeout) {
        return new JsonRpcClient(settings, timeout);
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * The id is the hash of a random UUID, an int that may be negative; the reply's id is not
     * checked against it. put's checked JSONException is rethrown unchecked.
     */
    private static JSONObject buildRequest(String method, JSONObject params) {
        try {
            JSONObject result = new JSONObject();
            result.put("id", UUID.randomUUID().hashCode());
            result.put("method", method);
            result.put("params", params);
            result.put("jsonrpc", "2.0");
            return result;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Only a present, non-null "error" fails. Example: {"error":null,"result":1} passes, while
     * {"error":{"code":1}} throws JsonException carrying that object's text.
     */
    private static void checkError(JSONObject result) throws JsonException {
        if (result.has("error")) {
            try {
                Object error = result.get("error");
                if (error != null && !JSONObject.NULL.equals(error)) {
                    throw new JsonException(result.get("error").toString());
                }
            } catch (JSONException e) {
                throw new JsonException("Invalid JSON response", e);
            }
        }
    }

    /**
     * Keyed by host name only, so two ports on one host share a scheme. It is synchronized because
     * instances on different threads use it.
     */
    private static class AuthCache {
        private Map<String, org.apache.http.impl.auth.DigestScheme> cache = new HashMap<>();

        public synchronized void storeAuth(URL url, org.apache.http.impl.auth.DigestScheme authScheme) {
            cache.put(url.getHost(), authScheme);
        }

        public synchronized org.apache.http.impl.auth.DigestScheme loadAuth(URL url) {
            return cache.get(url.getHost());
        }
    }

    /**
     * Hooks HttpClient's challenge handling. A challenge marks the profile active, success caches
     * the scheme for the URL's host, and failure stores null for it.
     */
    private class AuthResponseHandler extends org.apache.http.impl.client.TargetAuthenticationStrategy {
        @Override
        public boolean isAuthenticationRequested(HttpHost host, HttpResponse response, HttpContext context) {
            boolean result = super.isAuthenticationRequested(host, response, context);
            if (result) {
                settings.setActive(true);
            }
            return result;
        }

        @Override
        public void authSucceeded(HttpHost host, AuthScheme scheme, HttpContext context) {
            super.authSucceeded(host, scheme, context);
            cacheAuth((org.apache.http.impl.auth.DigestScheme) scheme);
        }

        @Override
        public void authFailed(HttpHost host, AuthScheme scheme, HttpContext context) {
            super.authFailed(host, scheme, context);
            cacheAuth(null);
        }
    }

    /**
     * Runs on every outgoing request, after the built-in interceptors.
     */
    private class CredentialsInterceptor implements HttpRequestInterceptor {
        @Override
        public void process(HttpRequest request, HttpContext context) {
            CredentialsProvider credsProvider =
                (CredentialsProvider) context.getAttribute("http.auth.credentials-provider");
            try {
                // Registers the profile's credentials for its ip and port. A JsonRuntimeException
                // here is ignored, and the request goes out without them.
                applyCredentials(credsProvider);
            } catch (JsonRuntimeException ignored) {
            }

            org.apache.http.auth.AuthState targetScope =
                (org.apache.http.auth.AuthState) context.getAttribute("http.auth.target-scope");

            // When HttpClient has not yet chosen a scheme, installs the cached Digest scheme with
            // the profile's credentials so the request is authenticated preemptively.
            if ((org.apache.http.impl.auth.DigestScheme) targetScope.getAuthScheme() == null && getCachedAuth() != null) {
                targetScope.update(getCachedAuth(), settings.getCredentials());
                settings.setActive(true);
            }

        }

        private void applyCredentials(CredentialsProvider credsProvider) {
            credsProvider.setCredentials(new AuthScope(settings.getIp(), settings.getPort()),
                                         settings.getCredentials());
        }
    }
}
