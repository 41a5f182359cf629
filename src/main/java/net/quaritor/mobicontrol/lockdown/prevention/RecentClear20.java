/*
 * Activity that only defers to the inherited create behaviour and adds nothing of its own.
 */
package net.quaritor.mobicontrol.lockdown.prevention;

import android.os.Bundle;

@SuppressWarnings("deprecation")
public class RecentClear20 extends RecentClearBase
{
  @Override
  protected void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }
}
