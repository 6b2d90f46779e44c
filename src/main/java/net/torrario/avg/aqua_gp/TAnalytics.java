/*
 * Tracking hook whose static method has an empty body, so calls have no effect.
 */
package net.torrario.avg.aqua_gp;

import android.content.Context;

public class TAnalytics {
	public static void tracking(String str, Context context){
	}
	
}
