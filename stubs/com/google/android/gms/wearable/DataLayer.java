// Stand-in for Google Play services' Wearable data layer, used because no registry serves Play services.
package com.google.android.gms.wearable;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One in-process network, shared by every client. Its nodes are the manifest's processes that
 * declare a WearableListenerService; a client's node is the process of the component that built
 * it. Messages, channel events and node events are delivered on the main thread.
 */
final class DataLayer {
    private static final Object LOCK = new Object();
    private static final Status SUCCESS = new Status(0, "OK");

    /**
     * Node id -> listener service class, read from the manifest on first use.
     */
    private static Map<String, String> sServiceClasses;
    private static final Map<String, WearableListenerService> sServices = new HashMap<>();
    private static final Set<String> sOutOfRange = new HashSet<>();
    private static final List<Registration> sListeners = new ArrayList<>();
    private static final List<Channel.Link> sLinks = new ArrayList<>();

    private record Registration(String node, GoogleApiClient client, Object listener) {
    }

    /*
     * The events and results are records whose components are their getters.
     */
    private record Message(String getSourceNodeId, String getPath, byte[] getData)
            implements MessageEvent {
    }

    private record NodesResult(Status getStatus, List<Node> getNodes)
            implements NodeApi.GetConnectedNodesResult {
    }

    private record OpenResult(Status getStatus, Channel getChannel)
            implements ChannelApi.OpenChannelResult {
    }

    /**
     * A node; its display name is the process name after the ':'.
     */
    private record NodeImpl(String getId) implements Node {
        @Override
        public String getDisplayName() {
            return getId.substring(getId.indexOf(':') + 1);
        }
    }

    private DataLayer() {
    }

    static NodeApi.GetConnectedNodesResult getConnectedNodes(GoogleApiClient client) {
        final Status status;
        final List<Node> nodes = new ArrayList<>();
        synchronized (LOCK) {
            status = clientStatus(client);
            if (status.isSuccess()) {
                String own = ownNode(client);
                if (!sOutOfRange.contains(own)) {
                    for (String id : sServiceClasses.keySet()) {
                        if (!id.equals(own) && !sOutOfRange.contains(id)) {
                            nodes.add(new NodeImpl(id));
                        }
                    }
                }
            }
        }
        return new NodesResult(status, Collections.unmodifiableList(nodes));
    }

    static MessageApi.SendMessageResult sendMessage(GoogleApiClient client, final String nodeId,
                                                    final String path, byte[] data) {
        final Status status;
        final String from;
        final String serviceClass;
        synchronized (LOCK) {
            status = reach(client, nodeId);
            from = status.isSuccess() ? ownNode(client) : null;
            serviceClass = status.isSuccess() ? sServiceClasses.get(nodeId) : null;
        }
        if (status.isSuccess()) {
            final Context application = client.getContext().getApplicationContext();
            final byte[] payload = data == null ? null : data.clone();
            final MessageEvent event = new Message(from, path, payload);
            // Messages go only to the target node's listener service, created inside this process
            // with the sender's application context, and never to listeners registered through
            // addListener; on the platform a message reaches the declared service in its own
            // process and also any MessageApi listeners the target has added.
            post(() -> service(nodeId, serviceClass, application).onMessageReceived(event));
        }
        return () -> status;
    }

    static ChannelApi.OpenChannelResult openChannel(GoogleApiClient client, String nodeId,
                                                    String path) {
        final Status status;
        final Channel channel;
        synchronized (LOCK) {
            status = reach(client, nodeId);
            if (status.isSuccess()) {
                Channel.Link link = new Channel.Link(path, ownNode(client), nodeId);
                sLinks.add(link);
                channel = link.ends[0];
                for (final ChannelApi.ChannelListener listener
                        : listenersOn(nodeId, ChannelApi.ChannelListener.class)) {
                    post(() -> listener.onChannelOpened(link.ends[1]));
                }
            } else {
                channel = null;
            }
        }
        return new OpenResult(status, channel);
    }

    static Status channelStatus(GoogleApiClient client, Channel.Link link) {
        synchronized (LOCK) {
            Status status = clientStatus(client);
            return status.isSuccess() && link.closed ? new Status(8, "Channel is closed") : status;
        }
    }

    static Status closeChannel(GoogleApiClient client, Channel.Link link) {
        synchronized (LOCK) {
            Status status = clientStatus(client);
            if (status.isSuccess()) {
                closeLink(link, 0);
            }
            return status;
        }
    }

    static Status addListener(GoogleApiClient client, Object listener) {
        synchronized (LOCK) {
            Status status = clientStatus(client);
            if (status.isSuccess()) {
                Registration registration = new Registration(ownNode(client), client, listener);
                if (!sListeners.contains(registration)) {
                    sListeners.add(registration);
                }
            }
            return status;
        }
    }

    static Status removeListener(GoogleApiClient client, Object listener) {
        synchronized (LOCK) {
            sListeners.removeIf(r -> r.client() == client && r.listener() == listener);
            return SUCCESS;
        }
    }

    /**
     * Has no public counterpart: it moves a node in or out of range, and the early return makes a
     * repeated call with the same state send no events.
     */
    static void setNodeInRange(String nodeId, boolean inRange) {
        synchronized (LOCK) {
            if (inRange != sOutOfRange.contains(nodeId)) {
                return;
            }
            if (inRange) {
                sOutOfRange.remove(nodeId);
            } else {
                sOutOfRange.add(nodeId);
                for (Channel.Link link : new ArrayList<>(sLinks)) {
                    if (link.nodes[0].equals(nodeId) || link.nodes[1].equals(nodeId)) {
                        closeLink(link, 1);
                    }
                }
            }
            if (sServiceClasses == null) {
                return;
            }
            for (String other : sServiceClasses.keySet()) {
                if (other.equals(nodeId) || sOutOfRange.contains(other)) {
                    continue;
                }
                for (NodeApi.NodeListener listener : listenersOn(other, NodeApi.NodeListener.class)) {
                    postPeerChange(listener, nodeId, inRange);
                }
                for (NodeApi.NodeListener listener : listenersOn(nodeId, NodeApi.NodeListener.class)) {
                    postPeerChange(listener, other, inRange);
                }
            }
        }
    }

    /**
     * Also has no public counterpart; it forgets the manifest nodes, created services, listeners
     * and range state, and ends every open stream without telling any listener.
     */
    static void reset() {
        synchronized (LOCK) {
            for (Channel.Link link : sLinks) {
                link.closed = true;
                link.endStreams();
            }
            sLinks.clear();
            sServiceClasses = null;
            sServices.clear();
            sOutOfRange.clear();
            sListeners.clear();
        }
    }

    private static void postPeerChange(final NodeApi.NodeListener listener, String nodeId,
                                       final boolean connected) {
        final Node node = new NodeImpl(nodeId);
        post(() -> {
            if (connected) {
                listener.onPeerConnected(node);
            } else {
                listener.onPeerDisconnected(node);
            }
        });
    }

    /**
     * Ends both directions and tells both nodes' channel listeners, each with its own end.
     */
    private static void closeLink(final Channel.Link link, final int reason) {
        if (link.closed) {
            return;
        }
        link.closed = true;
        link.endStreams();
        sLinks.remove(link);
        for (int side = 0; side < 2; side++) {
            final Channel end = link.ends[side];
            for (final ChannelApi.ChannelListener listener
                    : listenersOn(link.nodes[side], ChannelApi.ChannelListener.class)) {
                post(() -> listener.onChannelClosed(end, reason, 0));
            }
        }
    }

    /**
     * Whether the client may reach the node: it is connected, the node is known, and both ends are
     * in range.
     */
    private static Status reach(GoogleApiClient client, String nodeId) {
        Status status = clientStatus(client);
        if (!status.isSuccess()) {
            return status;
        }
        if (nodeId == null || !sServiceClasses.containsKey(nodeId)) {
            return new Status(4000, "Target node not found: " + nodeId);
        }
        if (sOutOfRange.contains(nodeId) || sOutOfRange.contains(ownNode(client))) {
            return new Status(4000, "Target node not in range: " + nodeId);
        }
        return SUCCESS;
    }

    /**
     * Success when the client is connected; also reads the nodes from its manifest on first use.
     */
    private static Status clientStatus(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            return new Status(4, "GoogleApiClient is not connected");
        }
        if (sServiceClasses == null) {
            sServiceClasses = readNodes(client.getContext());
        }
        return SUCCESS;
    }

    private static Map<String, String> readNodes(Context context) {
        Map<String, String> nodes = new LinkedHashMap<>();
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            if (info.services != null) {
                for (ServiceInfo service : info.services) {
                    // Any declared subclass of WearableListenerService counts, with no check of
                    // its intent filters, whereas the platform delivers only to services whose
                    // intent filters match; putIfAbsent keeps just the first such service per
                    // process, so later ones in the same process never receive anything.
                    if (isListenerService(service.name)) {
                        nodes.putIfAbsent(processName(service.processName, context), service.name);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("No package info for " + context.getPackageName(), e);
        }
        return nodes;
    }

    private static boolean isListenerService(String className) {
        try {
            Class<?> cls = Class.forName(className, false, DataLayer.class.getClassLoader());
            return WearableListenerService.class.isAssignableFrom(cls);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * The process of the Activity or Service that built the client, else the application's.
     */
    private static String ownNode(GoogleApiClient client) {
        Context context = client.getContext();
        String process = null;
        try {
            ComponentName component = new ComponentName(context, context.getClass());
            PackageManager pm = context.getPackageManager();
            if (context instanceof Activity) {
                process = pm.getActivityInfo(component, 0).processName;
            } else if (context instanceof Service) {
                process = pm.getServiceInfo(component, 0).processName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            process = null;
        }
        return processName(process, context);
    }

    private static String processName(String process, Context context) {
        if (process == null) {
            process = context.getApplicationInfo().processName;
        }
        if (process == null) {
            return context.getPackageName();
        }
        return process.startsWith(":") ? context.getPackageName() + process : process;
    }

    private static <T> List<T> listenersOn(String node, Class<T> type) {
        List<T> listeners = new ArrayList<>();
        for (Registration r : sListeners) {
            if (r.node().equals(node) && r.client().isConnected() && type.isInstance(r.listener())) {
                listeners.add(type.cast(r.listener()));
            }
        }
        return listeners;
    }

    /**
     * The node's listener service, made on first use; runs on the main thread, since services make
     * Handlers as they are constructed.
     */
    private static WearableListenerService service(String nodeId, String className,
                                                   Context application) {
        WearableListenerService service;
        synchronized (LOCK) {
            service = sServices.get(nodeId);
        }
        if (service == null) {
            try {
                // The service is built with its no-argument constructor and kept in sServices
                // until reset, never started or bound through the system, whereas the platform
                // runs a declared listener service under Android's service lifecycle.
                service = Class.forName(className, true, DataLayer.class.getClassLoader())
                        .asSubclass(WearableListenerService.class)
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + className, e);
            }
            service.attachToDataLayer(application);
            synchronized (LOCK) {
                sServices.put(nodeId, service);
            }
        }
        return service;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
