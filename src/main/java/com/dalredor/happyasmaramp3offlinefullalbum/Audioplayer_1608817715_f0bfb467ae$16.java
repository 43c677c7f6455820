package com.dalredor.happyasmaramp3offlinefullalbum;

/**
 * Listener for one item's media resolution. A resolved result is passed on with the item this
 * listener was created for.
 */
final class Audioplayer_1608817715_f0bfb467ae$16
    implements MediaResolver.Listener
{

    Audioplayer_1608817715_f0bfb467ae$16(Audioplayer_1608817715_f0bfb467ae player, AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResolved(ResolvedMedia media)
    {
        Audioplayer_1608817715_f0bfb467ae.handleResolvedMedia(player, item, media);
    }

    /**
     * Other error codes are ignored and leave lastErrorMessage as it was.
     */
    @Override
    public final void onError(String message, int code)
    {
        // Only these error codes keep their message.
        if(code == -3 || code == -1)
        {
            player.lastErrorMessage = message;
        }
    }

    final AudioItem item;
    final Audioplayer_1608817715_f0bfb467ae player;
}
