/*
 * Function objects whose kind picks the body: kinds 0 and 1 build beep sample arrays in a(), kinds
 * 2 to 4 return null or Unit.INSTANCE, kind 6 maps a DiscoveredService to its name in b(), and any
 * other kind's b() takes a JSONObject and returns Unit.INSTANCE.
 */
package app.car.ui;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class BeepTone extends Lambda implements Function0, Function1 {

    public static final BeepTone ALERT_BEEP = new BeepTone(0,0);

    public static final BeepTone WARNING_BEEP = new BeepTone(0,1);

    public static final BeepTone NULL_RESULT = new BeepTone(0,2);

    public static final BeepTone SILENT_RESULT = new BeepTone(0,3);

    public static final BeepTone UNIT_RESULT = new BeepTone(0,4);

    public static final BeepTone DEFAULT_RESULT = new BeepTone(0,5);

    public static final BeepTone SERVICE_NAME = new BeepTone(1,6);

    public static final BeepTone NO_EXTRA_FIELDS = new BeepTone(1,7);

    public final int kind; public BeepTone(int arity, int kind) { super(arity); this.kind = kind; }@Override public Object invoke(Object p) { switch(kind){case 6: {
		
		DiscoveredService it = (DiscoveredService)p;
        Intrinsics.checkNotNullParameter(it, "it");
        return it.name;

	}default: {

		Intrinsics.checkNotNullParameter((JSONObject)p, "$this$null");
			return Unit.INSTANCE;

	}}}
@Override public Object invoke() { switch(kind){case 2: {

		return null;

	}case 3: {
            
        return Unit.INSTANCE;

	}case 4: {

        return Unit.INSTANCE;

	}case 0: {return ArraysKt.plus(ArraysKt.plus(Beeper.synthesizeTone(1400.0, 0.09),new short[(int)(0.07*22050)]),Beeper.synthesizeTone(1400.0, 0.09));}case 1: {return ArraysKt.plus(ArraysKt.plus(Beeper.synthesizeTone(660.0, 0.12),new short[(int)(0.03*22050)]),Beeper.synthesizeTone(880.0, 0.18));}default: {return null;}}}}
