/*
 * Moves a destination entry's state counter and client connection between a live
 * Context.DestinationEntry and a storable form. update() copies the counter from the entry and
 * snapshots its connection into a nested ClientConnectionState. restore() writes the counter back
 * and rebuilds a new connection from that nested state.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.session.JCoConnectionState;

/**
 * Connection state of a destination, holding the state counter and the client connection state.
 */
public class ClientDestinationState implements JCoConnectionState {

    static final long serialVersionUID = 210317032004L;

    private int stateCounter = 0;

    /**
     * Null means the entry had no connection at the last update, so restore clears the entry's
     * connection.
     */
    private ClientConnectionState clientConnectionState = null;


    public ClientDestinationState() {
        // do nothing
    }

    protected final int getStateCounter() {
        return stateCounter;
    }

    protected final void setStateCounter(int stateCounter) {
        this.stateCounter = stateCounter;
    }

    protected final ClientConnectionState getClientConnectionState() {
        return clientConnectionState;
    }

    protected final void setclientConnectionState(ClientConnectionState clientConnectionState) {
        this.clientConnectionState = clientConnectionState;
    }

    /**
     * Overwrites whatever connection the entry currently holds; the rebuilt connection is a new
     * object, not the one that was snapshotted.
     */
    protected final void restore(Context.DestinationEntry destEntry) throws JCoException {

        destEntry.stateCounter = this.stateCounter;

        if (clientConnectionState != null) {
            destEntry.conn = clientConnectionState.restore();
        } else {
            destEntry.conn = null;
        }
    }

    /**
     * An existing nested snapshot is reused and refilled rather than replaced, so fields that the
     * refill does not write keep their earlier values.
     */
    protected final void update(Context.DestinationEntry destEntry) throws JCoException {

        this.stateCounter = destEntry.stateCounter;

        if (destEntry.conn != null) {

            if (clientConnectionState == null) {
                clientConnectionState = new ClientConnectionState();
            }

            clientConnectionState.update(destEntry.conn);

        } else {
            // Dropping the snapshot here makes a later restore set the entry's connection to null.
            clientConnectionState = null;
        }
    }


}
