package com.dalredor.happyasmaramp3offlinefullalbum;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast instead; 1 is Toast.LENGTH_LONG.
 */
final class Audioplayer_1608817715_f0bfb467ae$19
    implements Runnable
{

    Audioplayer_1608817715_f0bfb467ae$19(Audioplayer_1608817715_f0bfb467ae player)
    {
        this.player = player;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1608817715_f0bfb467ae player;
}
