/*
 * App-side name (R8) for androidx.core's ContextCompat.getColor: a(context, id) (stubs/).
 */
package f;

import android.content.Context;

import androidx.core.content.ContextCompat;

public final class a_2 {
    private a_2() {
    }

    public static int a(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }
}
