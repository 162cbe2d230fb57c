/*
 * Checks the dialog shown when the connection is lost, in two cases: the player shuts down, or the
 * server stops. Finish ends the main activity. Reconnect succeeds once a new StandInPlayer listens
 * on the old port. awaitDialog finds the dialog through its fragment tag, and tearDown stops the
 * second player if one was started.
 */
package com.pelmeren.aimp.rc.main;

import static org.junit.Assert.assertEquals;

import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.pelmeren.aimp.rc.Connected;
import com.pelmeren.aimp.rc.GeneralActivity;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.fragments.dialogs.NoConnectionDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.player.Player;
import standin.player.RpcException;
import standin.player.StandInPlayer;

/** Job 3: the player closes or the server goes away; Reconnect and Finish. */
@RunWith(RobolectricTestRunner.class)
public class NoConnectionTest {
    private Connected app;
    /**
     * Set only by the reconnect test; holds the player started on the old port so that tearDown
     * can stop it.
     */
    private StandInPlayer back;

    @After
    public void tearDown() {
        if (app != null) app.close();
        if (back != null) back.stop();
    }

    @Test
    public void playerClosedThenFinishEndsTheApp() {
        app = Connected.start();
        GeneralActivity main = app.main();
        app.player().shutDown();
        AlertDialog dialog = awaitDialog(main);
        assertEquals(main.getString(R.string.no_connection_msg_aimp_closed),
                ((TextView) dialog.findViewById(R.id.disc_text)).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        app.waitFor(main::isFinishing);
    }

    @Test
    public void serverGoneThenReconnectsWhenItIsBack() throws Exception {
        app = Connected.start();
        GeneralActivity main = app.main();
        // The port is read before stop() so the replacement can listen on the same one.
        int port = app.server().getPort();
        app.server().stop();
        AlertDialog dialog = awaitDialog(main);

        back = StandInPlayer.start(port);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Reconnect counts as done when the dialog fragment is gone and the new player has at
        // least one subscriber waiting on PANEL_EVENT.
        app.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(NoConnectionDialog.class.getName()) == null
                && waiting(back) > 0);
    }

    /**
     * Wraps the RpcException as an AssertionError so the call can be used inside the waitFor
     * lambda.
     */
    private static int waiting(StandInPlayer player) {
        try {
            return player.player().waitingSubscribers(Player.PANEL_EVENT);
        } catch (RpcException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits for the fragment tagged with NoConnectionDialog's class name. It then idles so the
     * fragment's dialog is created before it is read and cast.
     */
    private AlertDialog awaitDialog(GeneralActivity main) {
        app.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(NoConnectionDialog.class.getName()) != null);
        app.idle();
        return (AlertDialog) ((NoConnectionDialog) main.getSupportFragmentManager()
                .findFragmentByTag(NoConnectionDialog.class.getName())).getDialog();
    }
}
