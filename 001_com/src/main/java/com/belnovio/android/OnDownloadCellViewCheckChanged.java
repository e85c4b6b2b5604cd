/*
 * Callback type whose single method receives the affected DownloadCellView.
 */
package com.belnovio.android;

import com.belnovio.android.view.DownloadCellView;

public abstract class OnDownloadCellViewCheckChanged
{

	public abstract void onChanged(DownloadCellView dcView);

}
