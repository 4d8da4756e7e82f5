/*
 * Thin static wrapper that forwards an info-level message to Log.i and returns its result.
 */
package com.garrobex.ddt;

import android.util.Log;

/**
 * This class implements Android framework API logging in DDT.
 *
 * @see android.util.Log
 *
 * @hide
 */
public class DiagLog {

    public static int info(String tag,String msg){
        return Log.i(tag,msg);
     }

}
