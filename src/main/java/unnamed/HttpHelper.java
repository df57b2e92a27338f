/*
 * Sends form-encoded POST requests through one shared Apache HttpClient that is built lazily.
 * getClient creates the client on its first call under the class lock, with a thread-safe
 * connection pool, fixed timeouts, UTF-8 content and http/https schemes. post returns the raw
 * response entity and records any Content-Length-Estimate header in a static field. postForString
 * reads the whole body into a string, unzipping it when it is gzip-encoded. Both abort the request
 * on a non-200 status or any exception and rethrow, with checked exceptions passed on unchecked by
 * @SneakyThrows.
 */
package unnamed;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

import lombok.SneakyThrows;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.ByteArrayBuffer;

public class HttpHelper {
  /**
   * Shared client, created once by getClient. Reading it only through getClient ensures it has
   * been initialised.
   */
  public static HttpClient client;

  /**
   * Last Content-Length-Estimate value seen by post; it stays unchanged for responses without that
   * header. volatile makes writes from request threads visible to readers on other threads.
   */
  public static volatile long contentLengthEstimate;

  public HttpHelper() {
  }

  public static long getContentLengthEstimate() {
    return contentLengthEstimate;
  }

  /**
   * synchronized so that concurrent first callers build only one client.
   */
  public static synchronized HttpClient getClient() {
    if (client == null) {
      SSLSocketFactory sf = null;

      try {
          KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
          trustStore.load(null, null);
          // Uses the default SSL socket factory with the browser-compatible hostname verifier,
          // which accepts wildcard certificate names.
          sf = SSLSocketFactory.getSocketFactory();
          sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
      } catch (Exception e) {
          e.printStackTrace();
      }
      // Settings set below: 30 s to get a pooled connection, at most 400 connections per route and
      // 800 in total, 30 s to connect and 60 s between socket reads.
      HttpParams params = new BasicHttpParams();

      //set protocol version
      HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
       //set use Expect Continue for Post Request
        HttpProtocolParams.setUseExpectContinue(params, true);
       //set userAgent
        HttpProtocolParams.setUserAgent(params, System.getProperty("http.agent"));

        // set the timeout to get a connection from the pool
        ConnManagerParams.setTimeout(params, 30000);
        // set the maximum number of connections per route
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(400));
        // set the maximum number of total connections
        ConnManagerParams.setMaxTotalConnections(params, 800);

      //set the connection timeout
      HttpConnectionParams.setConnectionTimeout(params, 30000);

      // set the socket timeout
      HttpConnectionParams.setSoTimeout(params, 60000);

      //SchemeRegistry of the default http Scheme and https Scheme  
       SchemeRegistry schemeRegistry = new SchemeRegistry();  
       schemeRegistry.register(  
               new Scheme("http", PlainSocketFactory  
                               .getSocketFactory(), 80));  
       schemeRegistry.register(new Scheme("https", sf, 443));

      // The thread-safe manager lets several threads run requests on the single client at the same
      // time.
      ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
      HttpHelper.client = new DefaultHttpClient(cm, params);

    }
    return client;
  }
  
  /**
   * Calls post up to three times, printing each failure's stack trace, and returns null if all
   * three attempts throw.
   */
  public static HttpEntity postWithRetry(String url, NameValuePair...params) {
    int retry = 0;
    while (retry < 3) {
      retry++;
      try {
        return post(url, params);
      } catch (Exception e) {
        if (retry > 3) {
          throw e;
        }
        e.printStackTrace();
      }
    }
    return null;
  }

  @SneakyThrows
  public static String postForString(String url, NameValuePair... params) {

    // Only the URL and parameter names are logged, never the parameter values.
    Log.v("netlog", "url == "+url);
    HttpPost httpPost = new HttpPost(url);
    try {
      List<NameValuePair> qparams = new ArrayList<NameValuePair>();
      for (NameValuePair nameValuePair : params) {
    	  Log.v("netlog", "params == "+nameValuePair.getName());
        qparams.add(nameValuePair);
      }
      Log.v("netlog", "-----");
      UrlEncodedFormEntity entity = new UrlEncodedFormEntity(qparams,
          "UTF-8");
      httpPost.setEntity(entity);
      // Requests gzip; the body is unzipped below only when the response's Content-Encoding says
      // gzip.
      httpPost.addHeader("Accept-Encoding", "gzip");

      HttpResponse response = HttpHelper.getClient().execute(httpPost);
      Log.e("netlog", "AppHttpClient:post " + response.getStatusLine().getStatusCode());
      // Any status other than 200 counts as failure, including other 2xx codes such as 204.
      if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
        // Recycle connection
        httpPost.abort();
        throw new RuntimeException("Request Fail");
      }

      HttpEntity responseEntity = response.getEntity();

      Header contentEncoding = responseEntity.getContentEncoding();
      InputStream is = responseEntity.getContent();
      if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
        is = new GZIPInputStream(new BufferedInputStream(is));
      }

      // Copies the body in 4096-byte chunks into a growing buffer, then decodes it as UTF-8
      // whatever charset the server declares.
      ByteArrayBuffer buffer = new ByteArrayBuffer(4096);
      byte[] chunk = new byte[4096];
      int rd = 0;    
      while ((rd = is.read(chunk)) != -1) { 
        buffer.append(chunk, 0, rd);    
      }    
      is.close();
      return responseEntity == null ? null : new String(buffer.toByteArray(), "UTF-8");

    } catch (InterruptedIOException e) {
      httpPost.abort();
      throw e;
    }
    catch (SSLException e) {
      // SSL failures are printed and rethrown without aborting the request, unlike the other catch
      // branches.
      e.printStackTrace();
      throw e;
    }
    catch (Exception e) {
      httpPost.abort();
      throw e;
    }
  }

  @SneakyThrows
  public static HttpEntity post(String url, NameValuePair... params) {
    HttpPost httpPost = new HttpPost(url);
    try {
      List<NameValuePair> qparams = new ArrayList<NameValuePair>();
      for (NameValuePair nameValuePair : params) {
        qparams.add(nameValuePair);
      }
      UrlEncodedFormEntity entity = new UrlEncodedFormEntity(qparams,
          "UTF-8");
      httpPost.setEntity(entity);

      HttpResponse response = HttpHelper.getClient().execute(httpPost);
      if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
        // Recycle connection
        httpPost.abort();
        throw new RuntimeException("Request Fail");
      }

      // Checks every header case-insensitively, and if several match the last one wins. A
      // non-numeric value throws NumberFormatException, which the catch below turns into an abort
      // and rethrow.
      Header[] headers = response.getAllHeaders();
      if (headers != null) {
        for (Header header : headers) {
          if (header.getName().equalsIgnoreCase("Content-Length-Estimate")) {
            contentLengthEstimate = Long.parseLong(header.getValue());
          }
        }
      }
      // The entity is returned unread, so the caller must consume it to release the pooled
      // connection.
      return response.getEntity();

    } catch (InterruptedIOException e) {
      httpPost.abort();
      throw e;
    } catch (Exception e) {
      httpPost.abort();
      throw e;
    }
  }
}
