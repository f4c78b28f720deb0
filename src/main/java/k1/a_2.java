package k1;

import android.annotation.SuppressLint;
import android.net.http.X509TrustManagerExtensions;
import android.os.Build;
import android.security.NetworkSecurityPolicy;

import c1.s_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

import l1.i_2;

public final class a_2 extends h_2 {
    public static final a_3 f = new a_3();

    public static final boolean e;

    public final ArrayList d;

    static {
        h_2.c.getClass();
        boolean supported = false;
        if ("Dalvik".equals(System.getProperty("java.vm.name")) && Build.VERSION.SDK_INT >= 29) {
            supported = true;
        }
        e = supported;
    }

    public a_2() {
        l1.a_2.a.getClass();
        h_2.c.getClass();

        ArrayList candidates = A0.e_2.h(new i_2[]{("Dalvik".equals(System.getProperty("java.vm.name")) && Build.VERSION.SDK_INT >= 29) ? new l1.a_2() : null,
                new l1.h_2(l1.e_2.f), new l1.h_2(l1.g_2.a), new l1.h_2(l1.f_2.a)});
        ArrayList arrayList = new ArrayList();
        Iterator it = candidates.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            if (((i_2) next).c()) {
                arrayList.add(next);
            }
        }
        this.d = arrayList;
    }

    @Override
    public final V.i_2 b(X509TrustManager x509TrustManager) {
        V.i_2 cleaner;
        X509TrustManagerExtensions x509TrustManagerExtensions = null;
        try {
            x509TrustManagerExtensions = new X509TrustManagerExtensions(x509TrustManager);
        } catch (IllegalArgumentException ignored) {
        }
        cleaner = x509TrustManagerExtensions != null ? new l1.b_2(x509TrustManager, x509TrustManagerExtensions) : null;
        return cleaner == null ? new n1.a_2(c(x509TrustManager)) : cleaner;
    }

    @Override
    public final void d(SSLSocket socket, String hostname, List<? extends s_2> protocols) {
        Object candidate;
        L0.h_2.g(protocols, "protocols");
        Iterator it = this.d.iterator();
        do {
            if (!it.hasNext()) {
                candidate = null;
                break;
            }
            candidate = it.next();
        } while (!((i_2) candidate).a(socket));
        i_2 adapter = (i_2) candidate;
        if (adapter != null) {
            adapter.d(socket, hostname, protocols);
        }
    }

    @Override
    public final String f(SSLSocket socket) {
        Object candidate;
        Iterator it = this.d.iterator();
        do {
            if (!it.hasNext()) {
                candidate = null;
                break;
            }
            candidate = it.next();
        } while (!((i_2) candidate).a(socket));
        i_2 adapter = (i_2) candidate;
        if (adapter != null) {
            return adapter.b(socket);
        }
        return null;
    }

    @Override
    @SuppressLint("NewApi")
    public final boolean h(String hostname) {
        L0.h_2.g(hostname, "hostname");
        return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(hostname);
    }

    public static final class a_3 {
    }
}
