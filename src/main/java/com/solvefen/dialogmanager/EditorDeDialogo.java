package com.solvefen.dialogmanager;

import android.app.Activity;

// SKELETON: to be written (scene editor issue).
public class EditorDeDialogo extends Activity {
}
