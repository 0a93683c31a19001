package com.solvefen.cloudengine;

import android.app.Activity;

// SKELETON: to be written (cloud issue).
public class CloudExport extends Activity {
}
