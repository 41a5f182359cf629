/*
 * Activity base that sends its own task to the back as soon as it is created. It can also launch a
 * given activity class in a separate new task and then always finishes itself.
 */
package net.quaritor.mobicontrol.lockdown.prevention;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class RecentClearBase extends Activity
{
  @Override
  protected void onCreate(final Bundle savedInstanceState)
  {
    // This runs before super.onCreate, so the task is pushed back before any setup. The true
    // argument lets it work even when this activity is not the task's root.
    moveTaskToBack(true);
    super.onCreate(savedInstanceState);
  }

  /**
   * A null class skips the launch. A class that cannot be found is only logged.
   */
  protected void startNext(final Class<?> className)
  {
    Log.d("soti", "Starting clear recent activity "+getClass().getSimpleName());
    if(className != null)
    {
      try
      {
        final Intent intent = new Intent(this, className);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags( Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.addFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );
        startActivityForResult(intent, 123);
      }
      catch(final ActivityNotFoundException e)
      {
        Log.e("soti", "unable to launch activity:" + e.getLocalizedMessage()+" not found");
      }
    }
    // This is reached on every path, including a null class or a failed launch, so the activity
    // never stays open after startNext.
    finish();
  }
}
