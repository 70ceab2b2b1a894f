/*
 * Wraps a Java-WebSocket client whose draft offers exactly one subprotocol and no extensions. The
 * library fires its callbacks on its own thread, and each one is reposted through mHandler, so
 * Listener calls keep their arrival order. A send that throws becomes an onError on the same queue
 * instead of reaching the caller.
 */
package com.pelranor.common;

import android.os.Handler;
import android.os.Looper;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;

/**
 * A WebSocket connection that asks for one subprotocol; Java-WebSocket does the protocol. The
 * Listener is called on the main looper, where the web view it drives must be used.
 */
public class WebSocketClient {
	public interface Listener {
		void onConnect();

		void onMessage(String message);

		void onMessage(byte[] data);

		void onDisconnect(int code, String reason);

		void onError(Exception error);
	}

	private final Listener mListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final org.java_websocket.client.WebSocketClient mSocket;

	public WebSocketClient(URI uri, String strProtocol, Listener listener, Map<String, String> extraHeaders) {
		mListener = listener;
		Draft_6455 draft = new Draft_6455(Collections.<IExtension>emptyList(),
				Collections.<IProtocol>singletonList(new Protocol(strProtocol)));
		mSocket = new org.java_websocket.client.WebSocketClient(uri, draft, extraHeaders) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				mHandler.post(() -> mListener.onConnect());
			}

			@Override
			public void onMessage(String message) {
				mHandler.post(() -> mListener.onMessage(message));
			}

			@Override
			public void onMessage(ByteBuffer bytes) {
				// The bytes are copied out before posting, because the post runs later and the
				// listener should not depend on the library's buffer.
				byte[] data = new byte[bytes.remaining()];
				bytes.get(data);
				mHandler.post(() -> mListener.onMessage(data));
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				// Whether the server or this side closed is not passed on.
				mHandler.post(() -> mListener.onDisconnect(code, reason));
			}

			@Override
			public void onError(Exception ex) {
				mHandler.post(() -> mListener.onError(ex));
			}
		};
	}

	public void connect() {
		// Returns at once; the library opens the socket on its own thread, and the outcome arrives
		// through the posted callbacks.
		mSocket.connect();
	}

	public void send(String str) {
		try {
			mSocket.send(str);
		} catch (Exception e) {
			mHandler.post(() -> mListener.onError(e));
		}
	}

	public void disconnect() {
		mSocket.close();
	}

	/** The open connection, or null when not connected. */
	public WebSocket GetSocket() {
		// isOpen is false both before the handshake finishes and after close.
		return mSocket.isOpen() ? mSocket : null;
	}
}
