/*
 * Function objects whose kind picks the body: kinds 0 and 1 build beep sample arrays in a(), kinds
 * 2 to 4 return null or I0.f_2.c, kind 6 maps a DiscoveredService to its name in b(), and any
 * other kind's b() takes a JSONObject and returns I0.f_2.c.
 */
package app.car.ui;

import org.json.JSONObject;

public final class BeepTone extends S0.b_2 implements R0.a_2, R0.b_2 {

    public static final BeepTone ALERT_BEEP = new BeepTone(0,0);

    public static final BeepTone WARNING_BEEP = new BeepTone(0,1);

    public static final BeepTone NULL_RESULT = new BeepTone(0,2);

    public static final BeepTone SILENT_RESULT = new BeepTone(0,3);

    public static final BeepTone UNIT_RESULT = new BeepTone(0,4);

    public static final BeepTone DEFAULT_RESULT = new BeepTone(0,5);

    public static final BeepTone SERVICE_NAME = new BeepTone(1,6);

    public static final BeepTone NO_EXTRA_FIELDS = new BeepTone(1,7);

    public final int kind; public BeepTone(int arity, int kind) { super(arity); this.kind = kind; }@Override public Object b(Object p) { switch(kind){case 6: {
		
		DiscoveredService it = (DiscoveredService)p;
        S0.a_2.f((Object) it, "it");
        return it.name;

	}default: {

		S0.a_2.f((JSONObject)p, "$this$null");
			return I0.f_2.c;

	}}}
@Override public Object a() { switch(kind){case 2: {

		return null;

	}case 3: {
            
        return I0.f_2.c;

	}case 4: {

        return I0.f_2.c;

	}case 0: {return J0.h_2.c0(J0.h_2.c0(Beeper.synthesizeTone(1400.0, 0.09),new short[(int)(0.07*22050)]),Beeper.synthesizeTone(1400.0, 0.09));}case 1: {return J0.h_2.c0(J0.h_2.c0(Beeper.synthesizeTone(660.0, 0.12),new short[(int)(0.03*22050)]),Beeper.synthesizeTone(880.0, 0.18));}default: {return null;}}}}
