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
    public final Object invoke(Object arg) {
        switch (mode) {
            case 0:
                String relative = (String) arg;
                Checks.checkParameter(relative, "n");
                try {
                    // java.net.URL resolves relative input against the base. Any exception, such
                    // as a malformed result, is swallowed and returned as null instead of being
                    // thrown.
                    return new URL(this.baseUrl, relative).toString();
                } catch (Exception unused) {
                    return null;
                }
            default:
                String link = (String) arg;
                Checks.checkParameter(link, "it");
                URL base = this.baseUrl;
                String baseText = base.toString();
                Checks.checkResult(baseText, "toString(...)");
                // A prefix test alone would also accept the base itself, so an exact match is
                // excluded: with the base string "p/", the input "p/q" gives true and "p/" gives
                // false.
                return Boolean.valueOf(StringUtils.startsWith(link, baseText) && !link.equals(base.toString()));
        }
    }
}
