/*
 * Subtype of DaemonListener that adds no members of its own.
 */
package com.yy.ent.clients.daemon.listener;

public interface ServerRemoveListener extends DaemonListener{
}
