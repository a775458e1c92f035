/*
 * Callback contract for being told whether a connection is now up or down.
 */
package org.sydetro.lib.bookshelf.network;

public interface IConnectionHandler
{
	public void handleConnectionChanged(boolean isConnected);
}
