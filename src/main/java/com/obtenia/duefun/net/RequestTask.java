/*
 * Background form POST to the single API endpoint, wrapped in an AsyncTask. onPreExecute may show
 * a progress dialog. doInBackground adds the command and session fields from DueFunCache to the
 * caller's pairs and returns the body text, a NetException or null. onPostExecute dismisses the
 * dialog and routes the result to the RequestListener. All tasks share one lazily built
 * thread-safe HTTP client, and a task needs a cached user: with userId -1 it broadcasts a timeout
 * instead of sending.
 */
package com.obtenia.duefun.net;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.obtenia.duefun.BuildConfig;
import com.obtenia.duefun.db.DueFunCache;
import com.obtenia.duefun.utils.PubConstant;
import com.obtenia.duefun.view.widget.ProgressDialog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Params are extra form fields; the result is Object because doInBackground returns a body String,
 * a NetException or null.
 */
public class RequestTask extends AsyncTask<NameValuePair, Integer, Object> {

    /**
     * Shared by all tasks and created on first use in getHttpClient.
     */
    private static HttpClient mHttpClient;
    public static final String HOST = "https://api.duefun.example/";
    public static final String REQ_PATH = HOST + "mobile/login.php";

    /**
     * Connect timeout of 10 s and read timeout of 45 s, both in milliseconds.
     */
    private static int CONNECTION_TIME_OUT = 10000; // 连接超时
    private static int SO_TIME_OUT = 45000;
    /**
     * Per-route and total pool limits passed to the connection manager.
     */
    private static int DEFAULT_HOST_CONNECTIONS = 300;
    private static int DEFAULT_MAX_CONNECTIONS = 600;
    private boolean isShowProgressDialog = true;

    private Context ct;
    private ProgressDialog progressDialog;
    private RequestListener listener;
    /**
     * Sent as the cmd form field of every request made by this task.
     */
    private int cmd;
    /**
     * Start time of the task, used to keep the dialog up for at least one second.
     */
    private long showTick;
    private String dlgNote;

    public RequestTask(Context ct, int cmd, RequestListener listener, boolean isShowProgressDialog, String note) {
        this.ct = ct;
        this.cmd = cmd;
        this.listener = listener;
        this.isShowProgressDialog = isShowProgressDialog;
        this.dlgNote = note;
    }


    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showTick = System.currentTimeMillis();
        if (isShowProgressDialog) {
            progressDialog = ProgressDialog.createDialog(ct, this, false);
            if (TextUtils.isEmpty(dlgNote)) {
                progressDialog.setMessage("请稍候...");
            } else {
                progressDialog.setMessage(dlgNote);
            }
            if (progressDialog != null)
                progressDialog.show();
        }
    }

    @Override
    protected Object doInBackground(NameValuePair... params) {
        Object retObj = null;

        // A userId of -1 means no user is cached, for example after DueFunCache.clear(). The task
        // then broadcasts BC_LOG_TIMEOUT, sends nothing and returns null, which onPostExecute
        // reports as a network error.
        if (-1 == DueFunCache.getInstance().userId) {
            ct.sendBroadcast(new Intent(PubConstant.BC_LOG_TIMEOUT));
            retObj = null;
        } else {
            StringBuffer log = new StringBuffer();
            log.append("Req:  ").append("cmd=").append(cmd).append(";");
            List<NameValuePair> postParams = new ArrayList<NameValuePair>();
            // Fixed fields go first and the caller's pairs follow, so a caller pair with the same
            // name is sent as a second value rather than replacing it.
            postParams.add(new BasicNameValuePair("cmd", "" + cmd));
            postParams.add(new BasicNameValuePair("platform", "android"));
            postParams.add(new BasicNameValuePair("apiVersion", "1.0.0"));
            postParams.add(new BasicNameValuePair("session", DueFunCache.getInstance().session));
            postParams.add(new BasicNameValuePair("userType", "" + DueFunCache.getInstance().userType));
            postParams.add(new BasicNameValuePair("userId", "" + DueFunCache.getInstance().userId));
            // The log text collects every pair with its value but is printed only when DEBUG is
            // true.
            try {
                for (NameValuePair element : params) {
                    postParams.add(element);
                    log.append(element.getName()).append("=").append(element.getValue()).append(";");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (BuildConfig.DEBUG) {
                Log.e("HTTP_DATA", log.toString());
            }
            try {
                HttpClient client = getHttpClient();
                HttpPost post = new HttpPost(REQ_PATH);
                HttpEntity data = null;
                try {
                    data = new UrlEncodedFormEntity(postParams, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                post.setEntity(data);
                HttpResponse response = client.execute(post);
                int code = response.getStatusLine().getStatusCode();
                // Only a 200 reply yields a body. Any other status consumes the entity to release
                // the connection and leaves retObj null.
                if (code == HttpStatus.SC_OK) {
                    retObj = EntityUtils.toString(response.getEntity(), "UTF-8");
                } else if (response.getEntity() != null) {
                    response.getEntity().consumeContent(); // frees the pooled connection
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure in the request, including a timeout, becomes a NetException, which
                // maps the cause to a user message.
                retObj = new NetException(e, e.getMessage());
            }
            if (BuildConfig.DEBUG) {
                Log.e("HTTP_DATA", "Res:  " + String.valueOf(retObj));
            }
            //need to show at least 1s
            long delta = System.currentTimeMillis() - showTick;
            // Pads the task to at least 1 s even when no dialog is shown: a reply after 300 ms
            // sleeps 700 ms, while one after 1.2 s does not sleep.
            if (delta < 1000) {
                try {
                    Thread.sleep(1000 - delta);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }


        return retObj;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        // The dialog is dismissed first, on every outcome.
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // null comes from a missing login or a non-200 status, and both reach the listener as the
        // same generic network error.
        if (result == null) {
            listener.responseException("请求网络异常");
        } else {
            if (result instanceof NetException) {
                listener.responseException(((NetException) result).getMessage());
            } else {
                try {
                    // The body must be a JSON object with a state field. "1" passes the whole
                    // object to responseResult, and any other state passes its msg text to
                    // responseException. A missing field or a non-JSON body yields the generic
                    // data-error message.
                    JSONObject res = new JSONObject((String) result);
                    String state = res.getString("state");
                    if ("1".equals(state)) {
                        listener.responseResult(res);
                    } else {
                        listener.responseException(res.getString("msg"));
                    }
                } catch (JSONException e) {
                    listener.responseException("返回数据异常");
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * 10 * 1024 bytes, used as the socket buffer size of the shared client.
     */
    private static final int BUFFER_SIZE = 10 * 1024;

    /**
     * Synchronized so concurrent tasks build the client only once; later calls return the same
     * instance and its pool.
     */
    private static synchronized HttpClient getHttpClient() {
        if (mHttpClient == null) {
            HttpParams httpParams = new BasicHttpParams();
            // Waits at most 1 s for a free pooled connection before failing.
            ConnManagerParams.setTimeout(httpParams, 1000);
            HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIME_OUT);
            HttpConnectionParams.setSoTimeout(httpParams, SO_TIME_OUT);
            ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(
                    DEFAULT_HOST_CONNECTIONS));
            ConnManagerParams.setMaxTotalConnections(httpParams, DEFAULT_MAX_CONNECTIONS);
            HttpProtocolParams.setUseExpectContinue(httpParams, true);
            HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
            // Redirects are not followed, so a 3xx reply counts as a non-200 status and leaves the
            // result null.
            HttpClientParams.setRedirecting(httpParams, false);
            String userAgent = "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2) Gecko/20100115 Firefox/3.6";
            HttpProtocolParams.setUserAgent(httpParams, userAgent);
            HttpConnectionParams.setTcpNoDelay(httpParams, true);
            HttpConnectionParams.setSocketBufferSize(httpParams, BUFFER_SIZE);
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            // Thread-safe pooling lets several tasks run requests at the same time through this
            // one client.
            ClientConnectionManager manager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
            mHttpClient = new DefaultHttpClient(manager, httpParams);
        }
        return mHttpClient;
    }
}
