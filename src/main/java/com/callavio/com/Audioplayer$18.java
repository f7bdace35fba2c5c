package com.callavio.com;

final class Audioplayer$18 implements Runnable
{
    final Audioplayer this$0;
    final AudioItem item;

    Audioplayer$18(final Audioplayer this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Same as the null-track-info path in Audioplayer$17, except access$4700 runs before the
        // fields are set, not after.
        this.this$0.removeDialog(3);
        Audioplayer.access$4500(this.this$0);
        Audioplayer.access$4700(this.this$0);
        this.this$0.editItemName = this.item.name;
        this.this$0.editTitle = "";
        this.this$0.editArtist = "";
        this.this$0.editAlbum = "";
        this.this$0.editComment = "";
        this.this$0.editItemSource = this.item.source;
        Audioplayer.access$4300(this.this$0);
        this.this$0.trackInfoLoaded = true;
        this.this$0.showDialog(2);
    }
}
