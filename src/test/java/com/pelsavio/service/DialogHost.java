package com.pelsavio.service;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * An activity's managed dialogs, played as Android plays them: showDialog(id, args) creates the
 * dialog once through onCreateDialog(id, args) (whose default asks onCreateDialog(id)), prepares it
 * through onPrepareDialog(id, dialog, args) and shows it. Robolectric's own showDialog asks only
 * onCreateDialog(id). Add it with @Config(shadows = DialogHost.class).
 */
@Implements(Activity.class)
public class DialogHost extends ShadowActivity {
    @RealObject
    private Activity mActivity;

    @Override
    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        Dialog dialog = getDialogById(id);
        if (dialog == null) {
            dialog = ReflectionHelpers.callInstanceMethod(mActivity, "onCreateDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
            if (dialog == null) {
                return false;
            }
            ReflectionHelpers.<Map<Integer, Dialog>>getField(this, "dialogForId").put(id, dialog);
        }
        ReflectionHelpers.callInstanceMethod(mActivity, "onPrepareDialog", ClassParameter.from(int.class, id),
                ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
        // Robolectric's own: it notes the id and shows the dialog it now finds.
        return super.showDialog(id, args);
    }
}
