// Stand-in for the game's server, which can't be had here: MockWebServer on localhost answering
// every HTTP request with 200 and "METHOD PATH BODY", a path /status/N with code N and the path as body, and a
// WebSocket upgrade with a socket that echoes each text message and answers a close.
package club777.server;

import java.io.IOException;
import java.net.InetAddress;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class GameServer extends Dispatcher {
    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
            return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    webSocket.send(text);
                }

                @Override
                public void onClosing(WebSocket webSocket, int code, String reason) {
                    webSocket.close(code, reason);
                }
            });
        }
        String path = request.getPath();
        if (path.startsWith("/status/")) {
            return new MockResponse().setResponseCode(Integer.parseInt(path.substring("/status/".length()))).setBody(path);
        }
        return new MockResponse().setBody((request.getMethod() + " " + path + " " + request.getBody().readUtf8()).trim());
    }

    /** Listens on localhost at the port given as the first argument until the process ends. */
    public static void main(String[] args) throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new GameServer());
        server.start(InetAddress.getByName("localhost"), Integer.parseInt(args[0]));
        System.out.println("Game server stand-in listening at " + server.url("/"));
    }
}
