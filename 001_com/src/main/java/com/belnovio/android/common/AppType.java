/*
 * Identifies which app build the shared code runs in; Unknown comes first.
 */
package com.belnovio.android.common;

public enum AppType {
	Unknown, BelnoVio, MoliVideo, JalroNor, BelnoVioTV, MoliNetTest, MoliTVHD, JalroNorBaby, JalroNorBabyHD, MoliExercise
}
