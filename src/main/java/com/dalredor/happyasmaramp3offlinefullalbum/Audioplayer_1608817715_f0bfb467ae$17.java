package com.dalredor.happyasmaramp3offlinefullalbum;

/**
 * Callback for one item's track info. It replaces dialog 3 with dialog 2 after filling in the info
 * fields.
 */
final class Audioplayer_1608817715_f0bfb467ae$17
    implements com.dalredor.happyasmaramp3offlinefullalbum.TrackInfoCallback
{

    Audioplayer_1608817715_f0bfb467ae$17(Audioplayer_1608817715_f0bfb467ae player, AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Every field is set before updateTrackInfo and showDialog(2), so the dialog never shows
        // values from an earlier track.
        player.removeDialog(3);
        Audioplayer_1608817715_f0bfb467ae.finishTrackInfoRequest(player);
        player.infoTitle = item.title;
        // Without track info the dialog shows empty values.
        if(info != null)
        {
            player.infoArtist = info.artist;
            player.infoAlbum = info.album;
            player.infoYear = info.year;
        } else
        {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoYear = "";
        }
        // The comment is always cleared, even when info is present.
        player.infoComment = "";
        player.infoDescription = item.description;
        Audioplayer_1608817715_f0bfb467ae.updateTrackInfo(player);
        player.trackInfoShown = true;
        Audioplayer_1608817715_f0bfb467ae.trackServiceConnectionState(player);
        player.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer_1608817715_f0bfb467ae player;
}
