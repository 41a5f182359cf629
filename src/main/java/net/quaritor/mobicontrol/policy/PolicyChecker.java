/*
 * Contract for each policy check: acceptance and pending state, requesting user action, and its
 * alarm action.
 */
package net.quaritor.mobicontrol.policy;

import android.content.Context;

public interface PolicyChecker
{
    public boolean isPolicyAccepted();

    public boolean isUserActionPending();

    public void addPendingAction(final Context context) throws PolicyCheckerException;

    public String getAction();
}
