package com.dalredor.happyasmaramp3offlinefullalbum;

/**
 * Fallback that shows the info dialog with only the item's title and description. Artist, album,
 * year and comment stay empty.
 */
final class Audioplayer_1608817715_f0bfb467ae$18
    implements Runnable
{

    Audioplayer_1608817715_f0bfb467ae$18(Audioplayer_1608817715_f0bfb467ae player, AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Audioplayer_1608817715_f0bfb467ae.finishTrackInfoRequest(player);
        Audioplayer_1608817715_f0bfb467ae.trackServiceConnectionState(player);
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoYear = "";
        player.infoComment = "";
        player.infoDescription = item.description;
        Audioplayer_1608817715_f0bfb467ae.updateTrackInfo(player);
        player.trackInfoShown = true;
        player.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer_1608817715_f0bfb467ae player;
}
