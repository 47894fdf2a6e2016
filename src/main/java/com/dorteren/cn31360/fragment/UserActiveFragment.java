/*
 * An empty fragment with no layout or behaviour of its own.
 */
package com.dorteren.cn31360.fragment;

import android.support.v4.app.Fragment;

public class UserActiveFragment extends Fragment{

}
