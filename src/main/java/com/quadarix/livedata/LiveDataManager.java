/*
 * Keeps one shared manager that connects to an MQTT broker, subscribes live data topics, and turns
 * incoming JSON messages into LiveUpdate objects. initialize must run before getInstance returns
 * anything but null. Topics live in an insertion-ordered map guarded by one lock, together with
 * the client and the connecting flag. subscribeTopics subscribes new filters on a live connection
 * or starts a connect, and connectComplete subscribes every kept topic on the first connect and on
 * each automatic reconnect. The application state switches between connect and disconnect, and an
 * OkHttp call fetches the active live data model separately.
 */
package com.quadarix.livedata;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.quadarix.core.BuildConfig;
import com.quadarix.core.MPDebugLog;
import com.quadarix.core.MPLocation;
import com.quadarix.core.QuadaRix;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Process-wide live data client: the subscribed topics on the MQTT broker at
 * {@link BuildConfig#liveDataMqtt}, and the active live data model from the live data API at
 * {@link BuildConfig#liveDataApi}. Each update received is applied to its location before the
 * received-update listener is told.
 */
public class LiveDataManager {

    private static final String TAG = "LiveDataManager";
    /**
     * Quality of service 0 (at most once) is requested for every filter, so the broker does not
     * resend updates lost in transit.
     */
    private static final int QOS = 0;

    /**
     * Created by initialize and not cleared again by this class.
     */
    private static LiveDataManager instance;

    /**
     * Guards topics, client, connecting and httpClient; broker calls are made after the lock is
     * released.
     */
    private final Object lock = new Object();
    private final Gson gson = new Gson();
    /** Subscribed topics, kept while disconnected so a (re)connect subscribes them again. */
    private final Map<MPLiveTopic, String> topics = new LinkedHashMap<>();
    private OkHttpClient httpClient;
    private MqttAsyncClient client;
    private boolean connecting = false;
    private String apiKey;
    /**
     * volatile so the MQTT callback thread sees the latest listener without taking the lock.
     */
    private volatile OnReceivedLiveUpdateListener receivedLiveUpdateListener;

    public interface OnReceivedLiveUpdateListener {
        void onReceivedLiveUpdate(MPLiveTopic topic, LiveUpdate liveUpdate);
    }

    public interface OnActiveLiveDataModelListener {
        void onResult(ActiveLiveDataModel model);
    }

    private LiveDataManager() {
    }

    /**
     * Repeated calls keep the same instance and only replace the API key that later active model
     * requests use.
     */
    public static synchronized void initialize(Context context, String apiKey) {
        if (instance == null) {
            instance = new LiveDataManager();
        }
        instance.apiKey = apiKey;
    }

    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    public static synchronized LiveDataManager getInstance() {
        return instance;
    }

    /**
     * Active: connect (if not connected) and subscribe the kept topics. Inactive: disconnect,
     * keeping the topics.
     */
    public void onApplicationStateChanged(boolean active) {
        if (active) {
            connect();
        } else {
            disconnect();
        }
    }

    public void setOnReceivedLiveUpdateListener(OnReceivedLiveUpdateListener listener) {
        this.receivedLiveUpdateListener = listener;
    }

    /**
     * Only topics not yet kept are added and subscribed. For example, with A kept, a call with [A,
     * B] subscribes only B's filter.
     */
    public void subscribeTopics(List<MPLiveTopic> liveTopics) {
        List<String> added = new ArrayList<>();
        boolean connected;
        synchronized (lock) {
            for (MPLiveTopic topic : liveTopics) {
                if (!topics.containsKey(topic)) {
                    String filter = topic.toTopicString();
                    topics.put(topic, filter);
                    added.add(filter);
                }
            }
            // The connection state is read under the lock, but subscribing or connecting happens
            // after it is released.
            connected = client != null && client.isConnected();
        }
        if (connected) {
            subscribe(added);
        } else {
            // The connection subscribes every kept topic once it is up.
            connect();
        }
    }

    /**
     * The topic leaves the kept map first, so later reconnects do not subscribe it again, even
     * when no unsubscribe reaches the broker.
     */
    public void unsubscribeTopic(MPLiveTopic topic) {
        String filter;
        MqttAsyncClient mqtt;
        synchronized (lock) {
            filter = topics.remove(topic);
            mqtt = client;
        }
        // Nothing is sent when the topic was not kept or there is no live connection; with clean
        // sessions, a new connection starts without it.
        if (filter == null || mqtt == null || !mqtt.isConnected()) {
            return;
        }
        try {
            mqtt.unsubscribe(filter);
        } catch (MqttException e) {
            MPDebugLog.LogE(TAG, "Unsubscribing " + filter + " failed: " + e.getMessage());
        }
    }

    /**
     * GET {liveDataApi}/{apiKey}/activemodel. The listener is called only with a model the API
     * answered; a failed request does not call it.
     */
    public void getActiveLiveData(OnActiveLiveDataModelListener listener) {
        // The URL is built on each call from the API key given to initialize.
        Request request = new Request.Builder().url(BuildConfig.liveDataApi + "/" + apiKey + "/activemodel").get().build();
        getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MPDebugLog.LogE(TAG, "Active live data model request failed: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // try-with-resources closes the body on every path, including the early return.
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        MPDebugLog.LogE(TAG, "Active live data model request answered " + response.code());
                        return;
                    }
                    // Gson returns null for an empty body, and the null check below keeps that
                    // from reaching the listener.
                    ActiveLiveDataModel model = gson.fromJson(body.string(), ActiveLiveDataModel.class);
                    if (model != null && listener != null) {
                        listener.onResult(model);
                    }
                } catch (JsonParseException e) {
                    MPDebugLog.LogE(TAG, "Active live data model unreadable: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Created lazily once and reused; the 30-second limit covers the whole call, not just the
     * connect.
     */
    private OkHttpClient getHttpClient() {
        synchronized (lock) {
            if (httpClient == null) {
                httpClient = new OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build();
            }
            return httpClient;
        }
    }

    /**
     * Returns early while an attempt is running or the client is connected, so repeated calls
     * start at most one attempt. The client object is reused until disconnect drops it.
     */
    private void connect() {
        synchronized (lock) {
            if (connecting || (client != null && client.isConnected())) {
                return;
            }
            try {
                if (client == null) {
                    // The random client id and in-memory persistence mean nothing carries over
                    // from one process run to the next.
                    client = new MqttAsyncClient(BuildConfig.liveDataMqtt, MqttAsyncClient.generateClientId(), new MemoryPersistence());
                    // The callback is set before connecting so that the first connectComplete
                    // already subscribes the kept topics.
                    client.setCallback(mqttCallback);
                }
                MqttConnectOptions options = new MqttConnectOptions();
                // With a clean session the broker forgets subscriptions between connections, which
                // is why connectComplete subscribes every kept topic each time.
                options.setCleanSession(true);
                // The library retries after a lost connection, and each success calls
                // connectComplete again with reconnect true.
                options.setAutomaticReconnect(true);
                // Set before the call so a concurrent connect returns early; both callbacks and
                // the catch below clear it.
                connecting = true;
                client.connect(options, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        synchronized (lock) {
                            connecting = false;
                        }
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        synchronized (lock) {
                            connecting = false;
                        }
                        MPDebugLog.LogE(TAG, "Connecting to " + BuildConfig.liveDataMqtt + " failed: " + exception.getMessage());
                    }
                });
            } catch (MqttException e) {
                // The attempt failed before it started, so clearing the flag lets the next connect
                // try again.
                connecting = false;
                MPDebugLog.LogE(TAG, "Connecting to " + BuildConfig.liveDataMqtt + " failed: " + e.getMessage());
            }
        }
    }

    /**
     * The client and flag are swapped out under the lock, so a later connect builds a new client;
     * kept topics stay for that reconnect.
     */
    private void disconnect() {
        MqttAsyncClient mqtt;
        boolean wasConnecting;
        synchronized (lock) {
            mqtt = client;
            wasConnecting = connecting;
            client = null;
            connecting = false;
        }
        if (mqtt == null) {
            return;
        }
        try {
            // A forced disconnect runs only if there is a connection or an attempt in progress;
            // close then releases the client for good.
            if (mqtt.isConnected() || wasConnecting) {
                mqtt.disconnectForcibly(2000);
            }
            mqtt.close();
        } catch (MqttException e) {
            MPDebugLog.LogE(TAG, "Disconnecting failed: " + e.getMessage());
        }
    }

    private void subscribe(List<String> filters) {
        MqttAsyncClient mqtt;
        synchronized (lock) {
            mqtt = client;
        }
        // Nothing happens when there is nothing to subscribe or no client, for example after
        // disconnect.
        if (filters.isEmpty() || mqtt == null) {
            return;
        }
        // The subscribe call takes one QoS per filter, so three filters give {0, 0, 0}.
        int[] qos = new int[filters.size()];
        Arrays.fill(qos, QOS);
        try {
            mqtt.subscribe(filters.toArray(new String[0]), qos);
        } catch (MqttException e) {
            MPDebugLog.LogE(TAG, "Subscribing failed: " + e.getMessage());
        }
    }

    /**
     * Applies the update to its location, then tells the listener.
     */
    private void onMessage(String topicString, byte[] payload) {
        // Messages on topics that MPLiveTopic cannot parse are dropped silently.
        MPLiveTopic topic = MPLiveTopic.fromTopicString(topicString);
        if (topic == null) {
            return;
        }
        // The payload is read as UTF-8 JSON; malformed JSON throws, and messageArrived catches the
        // error.
        LiveUpdate liveUpdate = gson.fromJson(new String(payload, StandardCharsets.UTF_8), LiveUpdate.class);
        // An update without an id cannot be matched to a location, so it is dropped without
        // telling the listener.
        if (liveUpdate == null || liveUpdate.getId() == null) {
            return;
        }
        // When the location is found, it gets the update before the listener runs; when it is not
        // found, the listener is still told.
        MPLocation location = QuadaRix.getLocationById(liveUpdate.getId());
        if (location != null) {
            location.setLiveUpdate(liveUpdate);
        }
        // A local copy keeps a concurrent listener change from causing a null call between the
        // check and the call.
        OnReceivedLiveUpdateListener listener = receivedLiveUpdateListener;
        if (listener != null) {
            listener.onReceivedLiveUpdate(topic, liveUpdate);
        }
    }

    private final MqttCallbackExtended mqttCallback = new MqttCallbackExtended() {
        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            List<String> filters;
            synchronized (lock) {
                // The filters are copied under the lock so that subscribing can run outside it
                // while topics change.
                filters = new ArrayList<>(topics.values());
            }
            subscribe(filters);
        }

        @Override
        public void connectionLost(Throwable cause) {
            // Nothing is resubscribed here; automatic reconnect calls connectComplete, which does
            // that.
            MPDebugLog.LogW(TAG, "Connection lost: " + (cause != null ? cause.getMessage() : ""));
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            // An exception thrown here would make the client drop the connection.
            try {
                onMessage(topic, message.getPayload());
            } catch (RuntimeException e) {
                MPDebugLog.LogE(TAG, "Live update on " + topic + " not applied: " + e.getMessage());
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    };
}
