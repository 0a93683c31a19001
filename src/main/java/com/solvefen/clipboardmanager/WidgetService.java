/*
 * Service that returns null from onBind, so it cannot be bound, and declares no other behavior.
 */
package com.solvefen.clipboardmanager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WidgetService extends Service {

                @Override
                  public IBinder onBind(Intent intent) {
                  return null;
                  }
}
