/*
 * A callback that, depending on the mode fixed at construction, either resolves a link against a
 * base URL or tests whether a link lies strictly below that base.
 */
package app.car.ui;

import app.func.Callback1;
import app.lang.Checks;
import app.lang.LambdaBase;
import app.match.StringUtils;

import java.net.URL;

public final class UrlMapper extends LambdaBase implements Callback1 {
    public final int mode;
    public final URL baseUrl;

    public UrlMapper(URL url, int mode) {
        super(1);
        this.mode = mode;
        this.baseUrl = url;
    }

    // Mode 0 resolves a link against the base URL; otherwise it tells whether a link lies below the base URL.
    @Override // app.func.Callback1
    public final Object invoke(Object obj) {
        switch (mode) {
            case 0:
                String str = (String) obj;
                Checks.checkParameter(str, "n");
                try {
                    // java.net.URL resolves relative input against the base. Any exception, such
                    // as a malformed result, is swallowed and returned as null instead of being
                    // thrown.
                    return new URL(this.baseUrl, str).toString();
                } catch (Exception unused) {
                    return null;
                }
            default:
                String str2 = (String) obj;
                Checks.checkParameter(str2, "it");
                URL url = this.baseUrl;
                String url2 = url.toString();
                Checks.checkResult(url2, "toString(...)");
                // A prefix test alone would also accept the base itself, so an exact match is
                // excluded: with the base string "p/", the input "p/q" gives true and "p/" gives
                // false.
                return Boolean.valueOf(StringUtils.startsWith(str2, url2) && !str2.equals(url.toString()));
        }
    }
}
