/*
 * BaseActivity subclass whose static start helper launches it with an explicit intent from any
 * Context.
 */
package com.caldetec.android.sportshappy;

import android.content.Context;
import android.content.Intent;

public class SendSMSActivity extends BaseActivity {

    public static void start(Context context, String phone) {
        context.startActivity(new Intent(context, SendSMSActivity.class));
    }
}
