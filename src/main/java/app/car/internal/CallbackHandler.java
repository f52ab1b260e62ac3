/*
 * An android.os.Handler whose mode decides both what target is and how messages on its looper are
 * handled. Mode 0 tells a still-connected client it is disconnected and removes it from the
 * registry. Mode 1 handles a compat session's pending event with the message's caller set as
 * current. Mode 2 applies DRM provisioning (what 1) and key (what 2) responses that arrive as
 * token/response pairs, while mode 3 refreshes license sessions and re-licenses the one a session
 * id names. Any other mode drives a MediaCodec input queue and keeps only the first failure in the
 * enqueuer's pending-error slot.
 */
package app.car.internal;

import android.media.MediaCodec;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Pair;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import codec.BufferEnqueuer;
import codec.BufferParams;
import collect.FrozenList;
import collect.FrozenListIterator;
import compat.CallerInfo;
import compat.CompatCallback;
import compat.CompatSessionImpl;
import drm.DrmEventListener;
import drm.LicenseSession;
import drm.SessionManager;
import provision.ProvisionManager;
import registry.ClientRegistry;
import util.Checks;
import util.ListenerCollection;
import util.ObjectUtil;

public final class CallbackHandler extends android.os.Handler {
    public final int mode;
    /**
     * Its type follows mode: ClientRegistry, CompatCallback, LicenseSession or SessionManager for
     * modes 0 to 3, and BufferEnqueuer otherwise.
     */
    public final Object target;

    public CallbackHandler(android.os.Looper looper, ClientRegistry controller) {
        super(looper);
        this.mode = 0;
        this.target = controller;
    }

    public CallbackHandler(Object target, Looper looper, int mode) {
        super(looper);
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void handleMessage(Message message) {
        switch (this.mode) {
            case 0: {
                final ClientInfo ev = (ClientInfo) message.obj;
                final ClientRegistry controller = (ClientRegistry) this.target;
                // A client that is no longer connected is ignored, so a repeated message does
                // nothing.
                if (controller.isConnected(ev)) {
                    try {
                        final ClientCallback listener = ev.callback;
                        Checks.checkNotNull(listener);
                        // A RemoteException from the remote callback is swallowed so the client is
                        // still removed below.
                        listener.onDisconnected();
                    } catch (RemoteException ex) {}
                    controller.removeClient(ev);
                    return;
                }
                return;
            }
            case 1: {
                if (message.what != 1) {
                    return;
                }
                final CompatSessionImpl impl;
                final CompatCallback callback;
                final CallbackHandler handler;
                // The session, callback and handler are read together under the callback's lock;
                // the event itself is handled outside it.
                synchronized (((CompatCallback) this.target).lock) {
                    impl = (CompatSessionImpl) ((CompatCallback) this.target).sessionRef.get();
                    callback = (CompatCallback) this.target;
                    handler = callback.handler;
                }
                // The message is dropped when the session is gone or no longer uses this callback,
                // so a stale callback does nothing.
                final boolean stale = impl == null || callback != impl.getCallback();
                if (stale || handler == null) {
                    return;
                }
                // The caller counts as current only while the pending event is handled and is
                // cleared right after.
                impl.setCurrentCaller((CallerInfo) message.obj);
                ((CompatCallback) this.target).handlePendingEvent(impl, handler);
                impl.setCurrentCaller(null);
                return;
            }
            case 2: {
                final Pair pair = (Pair) message.obj;
                final Object token = pair.first;
                final Object response = pair.second;
                final int what = message.what;
                if (what != 1) {
                    if (what == 2) {
                        final LicenseSession request = (LicenseSession) this.target;
                        // Only the response to the current key request counts; older or repeated
                        // ones are dropped, as are responses for a session that is not opened.
                        if (token != request.keyRequest) {
                            return;
                        }
                        if (!request.isOpened()) {
                            return;
                        }
                        // Cleared before processing so a second delivery of the same token is
                        // ignored.
                        request.keyRequest = null;
                        // A response that is itself an Exception or NoSuchMethodError means the
                        // request failed and goes to onError with false; errors thrown while
                        // applying a byte response use true.
                        if (!(response instanceof Exception)) {
                            if (!(response instanceof NoSuchMethodError)) {
                                try {
                                    final byte[] array = (byte[]) response;
                                    final byte[] keySetId = request.mediaDrm.provideKeyResponse(request.sessionId, array);
                                    // The offline key set id is replaced only when one is already
                                    // held and the new id is non-empty.
                                    if (request.offlineKeySetId != null && keySetId != null && keySetId.length != 0) {
                                        request.offlineKeySetId = keySetId;
                                    }
                                    // Case 3 re-licenses only sessions in state 4.
                                    request.state = 4;
                                    final ListenerCollection listeners = request.listeners;
                                    final Set snapshot;
                                    // The listener set is read under the collection's lock and
                                    // iterated outside it, telling each listener the keys are
                                    // loaded.
                                    synchronized (listeners.lock) {
                                        snapshot = listeners.listeners;
                                    }
                                    for (final DrmEventListener listener : (Set<DrmEventListener>) snapshot) {
                                        listener.onKeysLoaded();
                                    }
                                    return;
                                }
                                catch (NoSuchMethodError noSuchMethodError) {
                                    request.onError(noSuchMethodError, true);
                                    return;
                                }
                                catch (Exception ex) {
                                    request.onError(ex, true);
                                    return;
                                }
                            }
                        }
                        request.onError((Throwable) response, false);
                        return;
                    }
                    return;
                }
                final LicenseSession request = (LicenseSession) this.target;
                // A provisioning response counts only for the current request while the session is
                // in state 2 or opened.
                if (token == request.provisionRequest && (request.state == 2 || request.isOpened())) {
                    request.provisionRequest = null;
                    final ProvisionManager provisioning = request.provisionManager;
                    if (!(response instanceof Exception)) {
                        try {
                            // As with key responses, a failure while applying the bytes reports
                            // true, while an error response reports false.
                            request.mediaDrm.provideProvisionResponse((byte[]) response);
                        }
                        catch (Exception ex) {
                            provisioning.onProvisionError(ex, true);
                            return;
                        }
                        // The pending sessions are copied and the set cleared before any is
                        // opened; each one whose open() returns true then licenses with true.
                        provisioning.provisioningSession = null;
                        final HashSet set = (HashSet) provisioning.pendingSessions;
                        final FrozenList snapshot = FrozenList.copyOf(set);
                        set.clear();
                        final FrozenListIterator iterator = snapshot.listIterator(0);
                        while (iterator.hasNext()) {
                            final LicenseSession pending = (LicenseSession) iterator.next();
                            if (pending.open()) {
                                pending.doLicense(true);
                            }
                        }
                        return;
                    }
                    provisioning.onProvisionError((Exception) response, false);
                    return;
                }
                return;
            }
            case 3: {
                final byte[] sessionId = (byte[]) message.obj;
                // A null session id is ignored.
                if (sessionId == null) {
                    return;
                }
                // Every session up to and including the match is refreshed; the loop stops at the
                // first match, so later sessions are not refreshed.
                final Iterator iterator = ((SessionManager) this.target).sessions.iterator();
                while (iterator.hasNext()) {
                    final LicenseSession session = (LicenseSession) iterator.next();
                    session.refresh();
                    if (Arrays.equals(session.sessionId, sessionId)) {
                        // Only a what of 2 on a matched session in state 4 re-licenses it with
                        // false.
                        if (message.what == 2 && session.state == 4) {
                            final int sdkInt = ObjectUtil.sdkInt;
                            session.doLicense(false);
                            return;
                        }
                        return;
                    }
                }
                return;
            }
            default: {
                // message.what picks the codec step: 1 queues a plain buffer, 2 a secure one, 3
                // opens the enqueuer's condition, 4 sets parameters, and any other value records
                // an IllegalStateException whose message is that value, for example "7".
                final BufferEnqueuer enqueuer = (BufferEnqueuer) this.target;
                BufferParams info = null;
                switch (message.what) {
                    default: {
                        AtomicReference pendingError = enqueuer.pendingError;
                        final Object error = new IllegalStateException(String.valueOf(message.what));
                        // The loop ends once any error is stored, so only the first recorded
                        // failure is kept and later ones are discarded.
                        while (!pendingError.compareAndSet(null, (RuntimeException) error) && pendingError.get() == null) {}
                        break;
                    }
                    case 4: {
                        final Bundle parameters = (Bundle) message.obj;
                        try {
                            enqueuer.codec.setParameters(parameters);
                        }
                        catch (RuntimeException error) {
                            AtomicReference pendingError = enqueuer.pendingError;
                            while (!pendingError.compareAndSet(null, error) && pendingError.get() == null) {}
                        }
                        break;
                    }
                    case 3: {
                        enqueuer.condition.open();
                        break;
                    }
                    case 2: {
                        info = (BufferParams) message.obj;
                        final int index = info.index;
                        final MediaCodec.CryptoInfo cryptoInfo = info.cryptoInfo;
                        final long timeUs = info.presentationTimeUs;
                        final int flags = info.flags;
                        try {
                            final Object cryptoLock = BufferEnqueuer.CRYPTO_LOCK;
                            // Secure queueing is serialized across all enqueuers by one static
                            // lock.
                            synchronized (cryptoLock) {
                                enqueuer.codec.queueSecureInputBuffer(index, 0, cryptoInfo, timeUs, flags);
                            }
                            break;
                        }
                        catch (RuntimeException error) {
                            AtomicReference pendingError = enqueuer.pendingError;
                            while (!pendingError.compareAndSet(null, error) && pendingError.get() == null) {}
                            break;
                        }
                    }
                    case 1: {
                        info = (BufferParams) message.obj;
                        final int index = info.index;
                        final int size = info.size;
                        final long timeUs = info.presentationTimeUs;
                        final int flags = info.flags;
                        try {
                            enqueuer.codec.queueInputBuffer(index, 0, size, timeUs, flags);
                        }
                        catch (RuntimeException error) {
                            AtomicReference pendingError = enqueuer.pendingError;
                            while (!pendingError.compareAndSet(null, error) && pendingError.get() == null) {}
                        }
                        break;
                    }
                }
                // used buffer parameters go back to the shared pool
                if (info != null) {
                    // info is non-null only for what 1 and 2; the pool is shared, so the return
                    // happens under its lock.
                    final ArrayDeque pool = BufferEnqueuer.PARAMS_POOL;
                    synchronized (pool) {
                        pool.add(info);
                    }
                }
            }
        }
    }
}
