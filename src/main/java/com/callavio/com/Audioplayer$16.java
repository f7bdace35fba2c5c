package com.callavio.com;

/**
 * Download listener tied to one item; passes the finished result with that item to access$2900.
 */
final class Audioplayer$16 implements AudioDownload.DownloadListener
{
    final Audioplayer this$0;
    final AudioItem item;

    Audioplayer$16(final Audioplayer this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void onFinished(final DownloadResult downloadResult) {
        Audioplayer.access$2900(this.this$0, this.item, downloadResult);
    }
    
    @Override
    public final void onStatus(final String message, final int code) {
        // Only status codes -3 and -1 store the message in downloadError; all other codes are
        // ignored.
        if (code == -3 || code == -1) {
            this.this$0.downloadError = message;
        }
    }
}
