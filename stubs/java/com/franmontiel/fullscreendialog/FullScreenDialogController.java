// Stand-in for the unavailable FullScreenDialog library: lets the content close its dialog.
package com.franmontiel.fullscreendialog;

public interface FullScreenDialogController {
    void discard();
}
