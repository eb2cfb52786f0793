/*
 * Calls several ads-library helpers the way their callers do and checks the JSON, callbacks, key
 * factories and Binder transactions that result. The Binder test runs both ends of a transaction
 * in one process. A Binder subclass unpacks the request parcel, records what it read and writes
 * back a chosen binder, and the proxy under test writes the request and reads that answer. Each
 * test builds its own objects, so the tests share no state.
 */
package com.google.android.gms.internal.ads;

import static org.junit.Assert.*;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/** Job 17: the ads-library pieces, called as their users call them. */
@RunWith(RobolectricTestRunner.class)
public class AdsPiecesTest {

    @Test
    public void attestationTokenGoesUnderPiiAttok() throws Exception {
        JSONObject fresh = new JSONObject();
        // A request with no pii object gets a new one holding only attok.
        new AttestationTokenPutter("tok1").apply(fresh);
        assertEquals("tok1", fresh.getJSONObject("pii").getString("attok"));

        JSONObject withPii = new JSONObject("{\"pii\":{\"x\":1},\"y\":2}");
        new AttestationTokenPutter("tok2").apply(withPii);
        // An existing pii object gains attok beside its keys, and other top-level keys are
        // untouched. The exact string match relies on Android's JSONObject keeping keys in
        // insertion order.
        assertEquals("{\"pii\":{\"x\":1,\"attok\":\"tok2\"},\"y\":2}", withPii.toString());

        // A null or empty token leaves the request exactly as it was.
        for (String none : new String[] {null, ""}) {
            JSONObject req = new JSONObject("{\"pii\":{\"x\":1}}");
            new AttestationTokenPutter(none).apply(req);
            assertEquals("{\"pii\":{\"x\":1}}", req.toString());
        }
    }

    @Test
    public void imageWebViewListenerReportsLoadedOrFailed() {
        List<Object> got = new ArrayList<>();
        LoadCallback cb = new LoadCallback() {
            @Override public void onLoaded() { got.add("loaded"); }
            // The failure entry joins the error code and message with a colon so both can be
            // checked in a single string.
            @Override public void onLoadFailed(LoadError e) { got.add(e.code + ":" + e.message); }
        };
        ImageWebViewListener listener = new ImageWebViewListener(cb);
        listener.onLoadResult(true);
        listener.onLoadResult(false);
        // true leads to onLoaded, and false to onLoadFailed with code 1 and the fixed message.
        assertEquals(Arrays.asList("loaded", "1:Image Web View failed to load."), got);
    }

    @Test
    public void integerProviderHandsOutCurrentValueEachCall() {
        Iterator<Integer> values = Arrays.asList(3, 7, null).iterator();
        // Each get() takes the next value from the iterator, so the third call returns null rather
        // than reusing the last value.
        IntegerProvider provider = new IntegerProvider(values::next);
        assertEquals(3, provider.get().intValue());
        assertEquals(7, provider.get().intValue());
        assertNull(provider.get());
    }

    @Test
    public void keyFactoryProviderWithAndWithoutProvider() throws Exception {
        KeyFactoryProvider f = new KeyFactoryProvider();
        // With a null provider the platform's default lookup is used.
        KeyFactory plain = (KeyFactory) f.getKeyFactory("RSA", null);
        assertEquals("RSA", plain.getAlgorithm());
        java.security.Provider bc = new BouncyCastleProvider(); // a fresh instance, never the platform's pick
        KeyFactory given = (KeyFactory) f.getKeyFactory("RSA", bc);
        assertEquals("RSA", given.getAlgorithm());
        // A given provider is the one the factory comes from.
        assertSame(bc, given.getProvider());
        // An unknown algorithm throws whether or not a provider is given.
        assertThrows(NoSuchAlgorithmException.class, () -> f.getKeyFactory("NoSuchAlg", null));
        assertThrows(NoSuchAlgorithmException.class, () -> f.getKeyFactory("NoSuchAlg", bc));
    }

    /** The remote side: checks the call as the service reads it and answers with the given binder. */
    private static final class Creator extends Binder {
        final IBinder answer;
        /**
         * The values read from the request are stored here so the test can check their order and
         * content afterwards.
         */
        final List<Object> read = new ArrayList<>();

        Creator(IBinder answer_) {
            answer = answer_;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // enforceInterface throws a SecurityException if the descriptor the proxy wrote first
            // does not match.
            data.enforceInterface("com.google.android.gms.ads.internal.offline.IOfflineUtilsCreator");
            // Reads must follow the proxy's write order: the transaction code, two binders, then
            // the int.
            read.addAll(Arrays.asList(code, data.readStrongBinder(), data.readStrongBinder(), data.readInt()));
            // The reply layout the proxy expects is an exception header followed by the answering
            // binder.
            reply.writeNoException();
            reply.writeStrongBinder(answer);
            return true;
        }
    }

    private static final class Local extends Binder implements OfflineUtils {
        Local() {
            // Attaching the IOfflineUtils descriptor lets queryLocalInterface find this object, so
            // the proxy can return it instead of wrapping it.
            attachInterface(this, "com.google.android.gms.ads.internal.offline.IOfflineUtils");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    @Test
    public void offlineUtilsCreatorProxyOverBinder() {
        Binder context = new Binder();
        Binder gInfo = new Binder();
        wrapper.ObjectHandle handle = () -> context;
        BinderArgument arg = () -> gInfo;

        Local local = new Local();
        Creator inProcess = new Creator(local);
        // A local interface is returned as the same object.
        assertSame(local, new OfflineUtilsCreatorProxy(inProcess).getOfflineUtils(handle, arg, 231700000));
        // The read log holds transaction code 1, the binders behind both arguments, and the int,
        // in that order.
        assertEquals(Arrays.asList(1, context, gInfo, 231700000), inProcess.read);

        Binder other = new Binder();
        // A plain Binder with no attached interface comes back wrapped in an OfflineUtilsProxy
        // around that binder.
        OfflineUtils proxy = new OfflineUtilsCreatorProxy(new Creator(other)).getOfflineUtils(handle, null, 231700000);
        assertTrue(proxy instanceof OfflineUtilsProxy);
        assertSame(other, proxy.asBinder());

        Creator none = new Creator(null);
        // A null answering binder gives null, and a null argument is written as a null binder.
        assertNull(new OfflineUtilsCreatorProxy(none).getOfflineUtils(handle, null, 231700000));
        assertEquals(Arrays.asList(1, context, null, 231700000), none.read);
    }

    @Test
    public void callbackAdapterTurnsEventsIntoResultsAndErrors() {
        List<Object> got = new ArrayList<>();
        requests.ResultCallback cb = new requests.ResultCallback() {
            @Override public void onResult(requests.RequestResult r) {
                got.addAll(Arrays.asList(r.payload.path, r.payload.values, r.payload.data));
            }
            @Override public void onError(String message) { got.add("error " + message); }
        };
        CallbackAdapter adapter = new CallbackAdapter(null, cb);
        Bundle values = new Bundle();
        // onDataEvent takes its arguments as path, data and values, while the payload is read here
        // as path, values and data, which is why the expected list reorders them.
        adapter.onDataEvent("/p", "body", values);
        // onMessage reaches the callback as onError with the message text.
        adapter.onMessage("boom");
        assertEquals(Arrays.asList("/p", values, "body", "error boom"), got);
    }
}
