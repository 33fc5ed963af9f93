// Stand-in for the unavailable FullScreenDialog library: what a fragment shown in a FullScreenDialogFragment implements.
package com.franmontiel.fullscreendialog;

public interface FullScreenDialogContent {
    void onDialogCreated(FullScreenDialogController dialogController);

    /** Returns true to keep the dialog open. */
    boolean onConfirmClick(FullScreenDialogController dialogController);

    /** Returns true to keep the dialog open. */
    boolean onDiscardClick(FullScreenDialogController dialogController);
}
