/*
 * Stores OkHttp cookies in an MMKV store for a persistent cookie jar, each under a key built from
 * scheme, domain, path and name. loadAll and clear only touch keys beginning with http, so the
 * same store can hold other entries. Saving a cookie whose key already exists replaces the earlier
 * entry.
 */
package app.config;

import com.franmontiel.persistentcookiejar.persistence.CookiePersistor;
import com.franmontiel.persistentcookiejar.persistence.SerializableCookie;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;

public class MmkvCookiePersistor implements CookiePersistor {
    private final MMKV store;

    public MmkvCookiePersistor(MMKV store) {
        this.store = store;
    }

    private static String cookieKey(Cookie c) {
        return (c.secure() ? "https" : "http") + "://" + c.domain() + c.path() + "|" + c.name();
    }

    @Override
    public List<Cookie> loadAll() {
        String[] keys = store.allKeys();
        if (keys == null) return new ArrayList<>();
        List<Cookie> list = new ArrayList<>(keys.length);
        for (String k : keys) {
            if (k == null || !k.startsWith("http")) continue;
            String encoded = store.h(k);
            Cookie c = new SerializableCookie().decode(encoded);
            if (c != null) list.add(c);
        }
        return list;
    }

    @Override
    public void saveAll(Collection<Cookie> cookies) {
        for (Cookie c : cookies) {
            String key = cookieKey(c);
            store.r(key, new SerializableCookie().encode(c));
        }
    }

    @Override
    public void removeAll(Collection<Cookie> cookies) {
        for (Cookie c : cookies) {
            store.x(cookieKey(c));
        }
    }

    @Override
    public void clear() {
        String[] keys = store.allKeys();
        if (keys == null) return;
        for (String k : keys) {
            if (k != null && k.startsWith("http")) store.x(k);
        }
    }

}
