/*
 * Marker interface that extends Component and declares no members of its own.
 */
package io.tormera.sdk;

public interface ListenerContract extends Component {
}
