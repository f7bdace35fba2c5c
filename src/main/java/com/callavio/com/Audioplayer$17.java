package com.callavio.com;

final class Audioplayer$17 implements TrackInfoListener
{
    final Audioplayer this$0;
    final AudioItem item;

    Audioplayer$17(final Audioplayer this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer.access$4500(this.this$0);
        this.this$0.editItemName = this.item.name;
        // With no track info, the title, artist and album become empty strings, so dialog 2 never
        // gets null fields.
        if (trackInfo != null) {
            this.this$0.editTitle = trackInfo.title;
            this.this$0.editArtist = trackInfo.artist;
            this.this$0.editAlbum = trackInfo.album;
        }
        else {
            this.this$0.editTitle = "";
            this.this$0.editArtist = "";
            this.this$0.editAlbum = "";
        }
        this.this$0.editComment = "";
        this.this$0.editItemSource = this.item.source;
        Audioplayer.access$4300(this.this$0);
        // trackInfoLoaded is set before dialog 2 opens.
        this.this$0.trackInfoLoaded = true;
        Audioplayer.access$4700(this.this$0);
        this.this$0.showDialog(2);
    }
}
