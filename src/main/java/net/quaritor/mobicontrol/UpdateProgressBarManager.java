/*
 * Drives one progress dialog on the activity given to onCreate while an update downloads and the
 * device enrols. resumeProgress shows a horizontal bar once, sized from the total block count.
 * updateProgress moves it and, when the count reaches the total, replaces it with a finalizing
 * spinner; the enrolling and finalizing spinners also replace whatever dialog is shown. Cancelling
 * a spinner posts DISCONNECT_SILENT on the message bus. The single field downloadProgressDialog
 * holds whichever dialog is current, and each new dialog closes the previous one first.
 */
package net.quaritor.mobicontrol;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.admin.DeviceAdministrationManager;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.service.ServiceCommand;
import net.quaritor.mobicontrol.ui.DownloadProgressDialog;
import net.quaritor.mobicontrol.util.Assert;

import org.jetbrains.annotations.NotNull;

public class UpdateProgressBarManager {

    public static final String BLOCK_NUMBER = "blocknumber";
    private final MessageBus messageBus;
    private final DeviceAdministrationManager administrationManager;
    /**
     * Set by onCreate; each method that builds a dialog asserts it is non-null, so onCreate must
     * be called first.
     */
    private Activity context;
    /**
     * 0 means no bar has been started, which is the case resumeProgress checks for.
     */
    private int totalNumberOfBlocks;
    private DownloadProgressDialog downloadProgressDialog;

    @Inject
    public UpdateProgressBarManager(MessageBus messageBus, DeviceAdministrationManager administrationManager) {
        this.messageBus = messageBus;
        this.administrationManager = administrationManager;
    }

    public synchronized void startEnrollingSpinner() {
        Assert.state(context != null, "context can't be null.");
        closeDownloadProgressDialog();
        showSpinnerDialog(context.getString(R.string.installer_enrolling));
    }

    public synchronized void showFinalizingSpinner() {
        Assert.state(context != null, "context can't be null.");
        closeDownloadProgressDialog();
        showSpinnerDialog(context.getString(R.string.final_message));
    }

    public synchronized void updateProgress(int blocks) {
        // The bar's maximum is total × 8, so with 10 blocks the max is 80 and block 4 shows 32.
        // Reaching the total, for example block 10, hides the bar and shows the finalizing spinner
        // instead.
        if (blocks < totalNumberOfBlocks) {
            if (downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
                downloadProgressDialog.setProgress(blocks * 8);
            }
        } else {
            hideDownloadProgressDialog();
            showFinalizingSpinner();
        }
    }

    public void resumeProgress(final int totalBlocks) {
        // Acts only while the total is still 0, so repeated calls do not rebuild the bar. With
        // totalBlocks 0, updateProgress(0) goes straight to the finalizing spinner and the total
        // stays 0.
        if (totalNumberOfBlocks == 0) {
            totalNumberOfBlocks = totalBlocks;
            showProgressDialog(totalBlocks);
            updateProgress(0);
        }
    }

    public void closeDownloadProgressDialog() {
        // Dismisses the dialog and drops the reference, so later updateProgress calls skip the
        // progress update.
        if (downloadProgressDialog != null) {
            downloadProgressDialog.dismiss();

            downloadProgressDialog = null;
        }
    }

    public void onCreate(@NotNull final Activity context) {
        this.context = context;
    }

    private void showProgressDialog(int endValue) {
        Assert.state(context != null, "context can't be null.");
        closeDownloadProgressDialog();

        this.totalNumberOfBlocks = endValue;
        downloadProgressDialog = new DownloadProgressDialog(context);
        downloadProgressDialog.setMax(totalNumberOfBlocks * 8);
        downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The message shown depends on whether device admin is already active.
        int r = administrationManager.isAdminActive() ? R.string.installer_download_silent : R.string.installer_download_enable_device_admin;
        downloadProgressDialog.setMessage(context.getString(r));
        // The bar cannot be cancelled, unlike the spinners, which send a disconnect when
        // cancelled.
        downloadProgressDialog.setCancelable(false);
        downloadProgressDialog.show();
    }

    private synchronized void showSpinnerDialog(String message) {
        Assert.state(context != null, "context can't be null.");
        closeDownloadProgressDialog();
        downloadProgressDialog = new DownloadProgressDialog(context);
        downloadProgressDialog.setProgress(0);
        downloadProgressDialog.setMessage(message);
        downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        downloadProgressDialog.setIndeterminate(true);
        // A cancelled spinner, from the back key since touching outside is disabled below, posts
        // DISCONNECT_SILENT on the bus.
        downloadProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                messageBus.sendMessageSilently(ServiceCommand.DISCONNECT_SILENT.asMessage());
            }
        });
        downloadProgressDialog.setCanceledOnTouchOutside(false);
        // The dialog is kept in the field even when the activity is finishing, so a later close
        // still dismisses it.
        if (!context.isFinishing()) {
            downloadProgressDialog.show();
        }
    }

    private void hideDownloadProgressDialog() {
        // Hiding keeps the reference, unlike closeDownloadProgressDialog; showFinalizingSpinner,
        // which follows it, then dismisses and replaces it.
        if (downloadProgressDialog != null) {
            downloadProgressDialog.hide();
        }
    }

}
