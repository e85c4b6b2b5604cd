/*
 * Input to a video parse: the source and requested resolution.
 */
package com.belnovio.android.plugin;

import com.belnovio.android.model.VideoDefinition;

public interface IParseSource {
	String getParseSource();
	VideoDefinition getParseResolution();
}
