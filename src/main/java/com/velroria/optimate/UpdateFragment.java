package com.velroria.optimate;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wait overlay shown while the player initializes; it covers the screen with a spinner and takes
 * the touches until the activity removes it.
 */
public class UpdateFragment extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bk) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.update, container, false) ;
	}
}
