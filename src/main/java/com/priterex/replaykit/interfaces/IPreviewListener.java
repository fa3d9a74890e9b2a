/*
 * Callbacks for a preview being opened, closed or shared, with sharing reporting success.
 */
package com.priterex.replaykit.interfaces;

public interface IPreviewListener {
    public void onPreviewOpened();
    public void onPreviewClosed();
    public void onPreviewShared(boolean success);
}
