package com.selvero.xyxpos.sync.core;

import androidx.tracing.Trace;

import com.elvishew.xlog.Logger;
import com.selvero.xyxpos.core.log.CoreLogger;
import com.selvero.xyxpos.core.media.CoreAdVideoPlayer$$ExternalSyntheticLambda2;
import com.selvero.xyxpos.setting.SettingActivity$$ExternalSyntheticLambda13;
import com.selvero.xyxpos.setting.SettingScreenKt$$ExternalSyntheticLambda31;
import com.selvero.xyxpos.sync.model.LanSyncConfig;
import com.selvero.xyxpos.sync.model.SyncDeviceLocation;
import com.selvero.xyxpos.sync.model.SyncDeviceProfile;
import com.selvero.xyxpos.sync.pickup.PickupSync$$ExternalSyntheticLambda1;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.AppExceptionsKt;
import kotlin.Pair;
import kotlin.collections.ArraysKt;

/**
 * Standalone UDP listener on the configured broadcast port. It holds the local profile and
 * location, and one executor thread serves the channel.
 */
public final class LanDiscoveryResponder {
    public final LanSyncConfig config;
    public volatile SyncDeviceLocation localLocation;
    public volatile SyncDeviceProfile localProfile;
    public final AtomicBoolean running = new AtomicBoolean(false);
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Logger discoveryDecodeFailureLog = new Logger(new LanSyncLocator$$ExternalSyntheticLambda0(11));
    public final Object socketIoLock = new Object();
    public DatagramChannel channel;
    public Selector selector;
    public DatagramSocket socket;

    public LanDiscoveryResponder(LanSyncConfig config) {
        this.config = config;
    }

    /**
     * Stops the responder and releases the selector, socket, channel and executor. Calling it when
     * not open still runs every step.
     */
    public final void close() {
        this.running.set(false);
        SyncDeviceProfile profile = this.localProfile;
        // Built before the profile is cleared, so the serial number is still available to the step
        // callback.
        final String detail = "sn=" + (profile != null ? profile.sn : null) + " broadcastPort=" + this.config.broadcastPort;
        final DatagramSocket datagramSocket = this.socket;
        final DatagramChannel datagramChannel = this.channel;
        final Selector selector = this.selector;
        // Profile and location are cleared before the resources are released.
        this.localProfile = null;
        this.localLocation = null;
        // Each resource is released as its own step so one failing close does not skip the others.
        Pair[] steps = new Pair[]{
            new Pair("selector", new SettingActivity$$ExternalSyntheticLambda13(selector, 29, this)),
            new Pair("socket", new PickupSync$$ExternalSyntheticLambda1(this, 1, datagramSocket)),
            new Pair("channel", new PickupSync$$ExternalSyntheticLambda1(this, 2, datagramChannel)),
            new Pair("executor", new LanSyncLocator$$ExternalSyntheticLambda2(this, 3))
        };
        Trace.runIndependentSyncSteps(ArraysKt.asList(steps), new SettingScreenKt$$ExternalSyntheticLambda31(15, detail));
        CoreLogger.i("DeviceDiscoveryTrace", "standalone_listener_close");
    }

    /**
     * Returns true when listening or already running, and false if setup failed. The profile and
     * location are stored even when already running, so a repeat call only replaces them.
     */
    public final boolean open(SyncDeviceProfile profile, SyncDeviceLocation location) {
        this.localProfile = profile;
        this.localLocation = location;
        // Only the caller that flips false to true creates the channel. Concurrent or repeated
        // calls return at once.
        if (!this.running.compareAndSet(false, true)) {
            return true;
        }
        try {
            DatagramChannel open = DatagramChannel.open();
            this.channel = open;
            // Non-blocking mode is required before registering with a selector. Otherwise register
            // throws IllegalBlockingModeException.
            open.configureBlocking(false);
            DatagramSocket socket = open.socket();
            // Address reuse must be set before bind to take effect. It lets the port be rebound
            // soon after a previous close.
            socket.setReuseAddress(true);
            socket.setBroadcast(true);
            // Binds the wildcard address on the broadcast port so broadcast datagrams to that port
            // are received.
            socket.bind(new InetSocketAddress(this.config.broadcastPort));
            this.socket = socket;
            Selector selector = Selector.open();
            this.selector = selector;
            open.register(selector, SelectionKey.OP_READ);
            // The channel and selector are passed directly to the executor task, so it does not
            // read the fields.
            this.executor.execute(new CoreAdVideoPlayer$$ExternalSyntheticLambda2(this, open, selector, 15));
            CoreLogger.i("DeviceDiscoveryTrace", "standalone_listener_open sn=" + profile.sn + " shop=" + profile.shopId + " isHost=" + profile.isHost + " type=" + profile.deviceType + " address=" + location.address + ":" + this.config.tcpPort + " broadcastPort=" + this.config.broadcastPort);
            return true;
        } catch (Throwable error) {
            // Cleared before close() so a later open() can try again.
            this.running.set(false);
            try {
                close();
            } catch (Throwable closeError) {
                // Throwable.addSuppressed rejects suppressing an exception into itself, hence the
                // identity check.
                if (closeError != error) {
                    AppExceptionsKt.addSuppressed(error, closeError);
                }
            }
            CoreLogger.e("LanDiscoveryResponder", "open standalone UDP discovery responder failed profile=" + profile + " location=" + location + " config=" + this.config, error);
            return false;
        }
    }
}
