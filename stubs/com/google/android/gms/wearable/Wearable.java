/*
 * Stand-in for Google Play services wearable (a device service, not served here). One process
 * plays both the phone and the watch: see GoogleApiClient.
 */
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The link between this device and its one peer. Every client sees the peer as its only connected
 * node; a message sent through one client reaches the listeners added through every other
 * connected client, and starts the app's WearableListenerService.
 */
public class Wearable {
    public static final String PEER_NODE_ID = "peer-device";
    static final String EXTRA_PATH = "wearable.path";
    static final String EXTRA_DATA = "wearable.data";

    public static final Api API = new Api();

    private static final Map<MessageApi.MessageListener, GoogleApiClient> LISTENERS = new LinkedHashMap<>();

    public static final NodeApi NodeApi = new NodeApi() {
        @Override
        public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
            final List<Node> nodes = new ArrayList<>();
            if (client.isConnected()) {
                // Whenever the client is connected, this stub reports one fixed node. Play
                // services instead lists the nodes actually reachable.
                nodes.add(node(PEER_NODE_ID));
            }
            return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
                @Override
                public List<Node> getNodes() {
                    return Collections.unmodifiableList(nodes);
                }
            });
        }
    };

    public static final MessageApi MessageApi = new MessageApi() {
        @Override
        public PendingResult<SendMessageResult> sendMessage(final GoogleApiClient client, String nodeId,
                                                           final String path, final byte[] data) {
            // The nodeId argument is ignored here: delivery goes to the listeners of every other
            // connected client in this process and to the app's listener services. Play services
            // sends only to the named node.
            if (client.isConnected()) {
                deliver(client, path, data);
            }
            return new PendingResult<SendMessageResult>(new SendMessageResult() {
            });
        }

        @Override
        public void addListener(GoogleApiClient client, MessageListener listener) {
            synchronized (LISTENERS) {
                LISTENERS.put(listener, client);
            }
        }
    };

    private static void deliver(final GoogleApiClient sender, final String path, final byte[] data) {
        final MessageEvent event = event(path, data);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<Map.Entry<MessageApi.MessageListener, GoogleApiClient>> entries;
                synchronized (LISTENERS) {
                    entries = new ArrayList<>(LISTENERS.entrySet());
                }
                for (Map.Entry<MessageApi.MessageListener, GoogleApiClient> entry : entries) {
                    if (entry.getValue() != sender && entry.getValue().isConnected()) {
                        entry.getKey().onMessageReceived(event);
                    }
                }
            }
        });
        Context context = sender.getContext().getApplicationContext();
        Intent query = new Intent(WearableListenerService.BIND_LISTENER).setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(query, 0)) {
            Intent start = new Intent(query).setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
            start.putExtra(EXTRA_PATH, path).putExtra(EXTRA_DATA, data);
            context.startService(start);
        }
    }

    static MessageEvent event(final String path, final byte[] data) {
        return new MessageEvent() {
            @Override
            public String getPath() {
                return path;
            }

            @Override
            public byte[] getData() {
                return data;
            }
        };
    }

    private static Node node(final String id) {
        return new Node() {
            @Override
            public String getId() {
                return id;
            }
        };
    }
}
