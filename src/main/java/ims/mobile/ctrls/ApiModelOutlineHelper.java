/*
 * Static helpers that each forward one call, with its arguments unchanged, to the given
 * TextInputLayout or CadasActivity and return that call's result, if any. They keep no state, so
 * they can be called in any order.
 */
package ims.mobile.ctrls;

import android.view.ViewStructure;
import android.view.autofill.AutofillId;

import com.google.android.material.textfield.TextInputLayout;

import ims.mobile.main.CadasActivity;

public final class ApiModelOutlineHelper {

    public static AutofillId autofillIdOf(TextInputLayout object) {
        return object.getAutofillId();
    }

    /**
     * The Class goes straight to getSystemService, and the result comes back as a plain Object, so
     * the caller must cast it to the service type it asked for.
     */
    public static Object getSystemServiceOf(CadasActivity object, Class clazz) {
        return object.getSystemService(clazz);
    }

    public static void provideAutofillStructure(TextInputLayout object, ViewStructure viewStructure, int n) {
        object.onProvideAutofillStructure(viewStructure, n);
    }

    public static void provideAutofillVirtualStructure(TextInputLayout object, ViewStructure viewStructure, int n) {
        object.onProvideAutofillVirtualStructure(viewStructure, n);
    }
}
