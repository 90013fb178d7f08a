/*
 * Opens and drives WebSocket connections for native code over one lazily built OkHttp client.
 * `createWebsocket` builds that client on first use, optionally with a certificate loaded from the
 * app's assets or a file path. It then connects and forwards each open, message, error and close
 * event, tagged with the native `cppPtr`, to the GL thread through `nativeOnEvents`. `send` and
 * `close` act on the WebSocket handle returned to native code.
 */
package org.cocos2dx.lib;

import android.os.Build;
import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.cocos2dx.lib.websocket.CocosDelegatingSSLSocketFactory;
import org.cocos2dx.lib.websocket.CocosGzipRequestInterceptor;
import org.cocos2dx.lib.websocket.CocosWebSocketUtils;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class Cocos2dxOkHttpWebSocket {
    private static String TAG = "Cocos2dxOkHttpWebSocket";
    private static OkHttpClient client;
    private static Dispatcher dispatcher ;

    /**
     * Native code receives each event as its ordinal: ON_OPEN 0, ON_ERROR 1, ON_CLOSE 2 and
     * ON_MESSAGE 3. Reordering these constants changes the numbers it sees.
     */
    enum EventType
    {
        ON_OPEN, ON_ERROR, ON_CLOSE, ON_MESSAGE
    }

    private native static void nativeOnEvents(int eventType,int cppPtr,String msg);

    /**
     * Posts to the GL thread so the native handler runs there rather than on OkHttp's listener
     * thread.
     */
    public static void callNativeEvents(final EventType eventType, final int cppPtr, final String msg){
        Cocos2dxHelper.runOnGLThread(
                new Runnable() {
                    @Override
                    public void run() {
                        nativeOnEvents(eventType.ordinal(), cppPtr, msg);
                    }
                }
        );
    }

    public static void close(WebSocket webSocket){
        if ( webSocket != null ){
            // Code 1000 is the normal-closure status in the WebSocket protocol.
            webSocket.close(1000,"Client closing connection");
        }
    }

    public static void send(WebSocket webSocket, String msg){
        if ( webSocket != null ){
            webSocket.send(msg);
        }
    }

    /**
     * Returns null when the client is ready, or an error text when the certificate cannot be
     * loaded or the SSL setup fails. In that case `client` stays null and the next call tries
     * again. Once a client exists, the `ca` argument of later calls is ignored.
     */
    private static String createClient(String ca){
        if (client == null) {
            if(dispatcher == null){
                dispatcher = new Dispatcher();
            }

            OkHttpClient.Builder builder = new OkHttpClient.Builder().dispatcher(dispatcher)
                    .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                    .readTimeout(25, TimeUnit.SECONDS)
                    .writeTimeout(25, TimeUnit.SECONDS)
                    .connectTimeout(25, TimeUnit.SECONDS)
                    .addInterceptor(new CocosGzipRequestInterceptor());

            KeyStore keystore = null;
            if(!ca.isEmpty()){
                try {
                    InputStream stream ;
                    // A path such as @assets/certs/server.pem is read from the APK's assets as
                    // certs/server.pem; any other path is opened as a file.
                    if(ca.startsWith("@assets/")){
                        String fileName = ca.replace("@assets/", "");
                        stream = Cocos2dxHelper.getActivity().getResources().getAssets().open(fileName);
                    }
                    else{
                        stream = new FileInputStream(ca);
                    }

                    // The extension picks the parser, ignoring case: .pem goes to the PEM reader
                    // and anything else, such as .cer or .crt, goes to the CER reader.
                    if (ca.toLowerCase().endsWith(".pem")) {
                        keystore = CocosWebSocketUtils.GetPEMKeyStore(stream);
                    }else{
                        keystore = CocosWebSocketUtils.GetCERKeyStore(stream);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return e.getMessage()!= null ? e.getMessage() :"unknown error";
                }

                // The verifier only logs the host name and returns the platform default verifier's
                // verdict.
                builder.hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        Log.d(TAG,"ca hostname: " + hostname);
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                });
            }

            if(keystore != null){
                try {
                    // Put the keystore to the trust manager
                    X509TrustManager x509TrustManager = CocosWebSocketUtils.GetTrustManager(keystore);

                    // Setup the SSL socket factory
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    // Android O and later use the platform's strong random source, while older
                    // versions use SHA1PRNG.
                    SecureRandom random ;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        random = SecureRandom.getInstanceStrong();
                    } else{
                        random = SecureRandom.getInstance("SHA1PRNG");
                    }
                    // Passing null key managers means no client certificate is offered; the trust
                    // manager built from the keystore decides which server certificate chains are
                    // accepted.
                    sslContext.init(null, new TrustManager[]{x509TrustManager}, random);
                    // With `tcpNoDelay` set to true, Nagle's algorithm is turned off on each TLS
                    // socket, so small WebSocket frames go out without waiting to be batched.
                    builder.sslSocketFactory( getSslSocketFactory(sslContext,true), x509TrustManager);
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                    return e.getMessage()!= null ? e.getMessage() :"unknown error";
                }
            }

            client = builder.build();
        }
        
        return null;
    }

    private static SSLSocketFactory getSslSocketFactory(SSLContext sslContext, boolean tcpNoDelay) {
        final SSLSocketFactory delegate = sslContext.getSocketFactory();

        return new CocosDelegatingSSLSocketFactory(delegate) {
            @Override protected SSLSocket configureSocket(SSLSocket socket) throws SocketException {
                socket.setTcpNoDelay(tcpNoDelay);
                return socket;
            }
        };
    }

    public static WebSocket createWebsocket(final int cppPtr,String url, String ca){
        Log.d(TAG,"connect ws url: '" + url + "' ,ca: '" + ca + "'");

        Request request = new Request.Builder().url(url).build();
        String err = createClient(ca);
        // On setup failure native code gets an ON_ERROR event with the message and a null handle,
        // and no connection is attempted.
        if(err != null){
            Cocos2dxOkHttpWebSocket.callNativeEvents(EventType.ON_ERROR,cppPtr, err);
            return null;
        }

        return client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                Cocos2dxOkHttpWebSocket.callNativeEvents(EventType.ON_CLOSE,cppPtr, reason);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Echoing the peer's close code and reason completes the closing handshake;
                // ON_CLOSE is sent only later, from `onClosed`.
                if(webSocket != null){
                    webSocket.close(code, reason);
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                String msg = "";
                if (t != null) {
                    // A throwable without a message is reported by its class name, so a bare
                    // EOFException arrives as "EOFException"; a null throwable gives an empty
                    // message.
                    msg = t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
                }
                Cocos2dxOkHttpWebSocket.callNativeEvents(EventType.ON_ERROR, cppPtr, msg);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                Cocos2dxOkHttpWebSocket.callNativeEvents(EventType.ON_MESSAGE,cppPtr, text);
            }

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                Cocos2dxOkHttpWebSocket.callNativeEvents(EventType.ON_OPEN,cppPtr, "");
            }
        });


    }
}
