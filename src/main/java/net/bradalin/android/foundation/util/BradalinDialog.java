/*
 * Dialog base that must be built with an IBradalinActivity that is also an Activity, and takes its
 * application object from that parent.
 */
package net.bradalin.android.foundation.util;

import android.app.Activity;
import android.app.Dialog;

import net.bradalin.android.foundation.app.ABradalinApp;

public class BradalinDialog<A extends ABradalinApp> extends Dialog {

	protected A app;

	public BradalinDialog(IBradalinActivity parent) {
		super((Activity) parent);
		this.app = (A) parent.app();
	}

	public A app() {
		return app;
	}

}
