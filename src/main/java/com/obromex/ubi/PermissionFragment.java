package com.obromex.ubi;

import android.support.v4.app.Fragment;

/**
 * Base of the fragments that take runtime-permission results: SettingsActivity forwards its
 * onRequestPermissionsResult only to fragments of this type.
 */
public class PermissionFragment extends Fragment {
}
