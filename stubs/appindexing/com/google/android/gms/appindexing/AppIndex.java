/*
 * A plain stand-in for Google App Indexing's entry point, which no registry serves.
 * APP_INDEX_API can be added to a GoogleApiClient: its client never connects (there is no
 * indexing service here), so the GoogleApiClient stays connecting until it is disconnected.
 * AppIndexApi records nothing.
 */
package com.google.android.gms.appindexing;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Set;

public final class AppIndex {
    public static final Api<Api.ApiOptions.NoOptions> APP_INDEX_API = new Api<Api.ApiOptions.NoOptions>(
            "AppIndex.API", new ClientBuilder(), new Api.ClientKey<Api.Client>());

    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    private AppIndex() {
    }

    // Builds a client that answers every call with false, 0 or null (empty for sets and
    // arrays) and so never reports a connection.
    private static final class ClientBuilder extends Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions> {
        @Override
        public Api.Client buildClient(Context context, Looper looper, ClientSettings settings,
                Api.ApiOptions.NoOptions options, ConnectionCallbacks callbacks,
                OnConnectionFailedListener failedListener) {
            return (Api.Client) Proxy.newProxyInstance(Api.Client.class.getClassLoader(),
                    new Class<?>[] { Api.Client.class }, new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            if (method.getDeclaringClass() == Object.class) {
                                if (method.getName().equals("equals")) {
                                    return proxy == args[0];
                                }
                                return method.getName().equals("hashCode")
                                        ? (Object) System.identityHashCode(proxy) : "AppIndex stand-in client";
                            }
                            Class<?> type = method.getReturnType();
                            if (type == boolean.class) {
                                return false;
                            }
                            if (type == int.class) {
                                return 0;
                            }
                            if (type == Set.class) {
                                return Collections.emptySet();
                            }
                            if (type.isArray()) {
                                return Array.newInstance(type.getComponentType(), 0);
                            }
                            return null;
                        }
                    });
        }
    }
}
