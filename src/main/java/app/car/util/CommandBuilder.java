/*
 * Fills the JSON body of a music command sent to the phone (ScreenService.handleCommand), with the
 * kind choosing what it adds. Kind 5 is "seek": it puts the seek bar's position as positionMs,
 * the bar counting seconds. Any other kind puts its argument as "value".
 */
package app.car.util;

import android.widget.SeekBar;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class CommandBuilder extends Lambda implements Function1 {
    public final int kind;
    public final Object argument;

    public CommandBuilder(int kind, Object argument) {
        super(1);
        this.kind = kind;
        this.argument = argument;
    }

    @Override
    public Object invoke(Object body) {
        JSONObject json = (JSONObject) body;
        try {
            switch (kind) {
                case 5:
                    json.put("positionMs", ((SeekBar) argument).getProgress() * 1000L);
                    break;
                default:
                    json.put("value", argument);
                    break;
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return Unit.INSTANCE;
    }
}
