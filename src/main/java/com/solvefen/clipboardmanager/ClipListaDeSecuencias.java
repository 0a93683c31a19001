package com.solvefen.clipboardmanager;

import android.app.ListActivity;

// SKELETON: to be written (clipboard issue).
public class ClipListaDeSecuencias extends ListActivity {
}
